/*
 * Spreads every cache call over several independent MCClient instances with failover. Each data
 * operation is wrapped in a ProxyCallable and passed to RetryUtil.retryActiveProxy, with this
 * object as the RetryProxy, and the callable acts only on the MCClient it is handed. The shared
 * state is activeClient, which starts at the first client and changes only inside
 * selectActiveProxy, reached directly or through testing(). Config, monitor and retry count are
 * read from whichever client is active at that moment, while reconnect and shutdown go to every
 * client.
 */
package com.sf.framework.mcproxy.client;

import com.sf.framework.mcproxy.domain.MCProxyException;
import com.sf.framework.mcproxy.monitor.MCProxyDaemon;
import com.sf.framework.mcproxy.monitor.MCProxyMonitor;
import com.sf.framework.mcproxy.util.ProxyCallable;
import com.sf.framework.mcproxy.util.RetryProxy;
import com.sf.framework.mcproxy.util.RetryUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 混合单一节点的memcached Client，用于访问多个单一节点。
 * 具有自动故障切换功能，可同时操作多个memcached客户端，当前读写访问节点异常后，会自动切换至下一个memcached节点进行服务。
 */
class MixSingleOperClient implements MCClient, RetryProxy {
	private final static Logger log = LoggerFactory.getLogger(MixSingleOperClient.class);

	/**
	 * The array given to the constructor, kept without copying. Its order sets the scan order in
	 * selectActiveProxy.
	 */
	private MCClient[] clients;
	/**
	 * The client that config, monitor and retry count are read from. It is reassigned only in
	 * selectActiveProxy, and always to an element of clients.
	 */
	private MCClient activeClient;

	/**
	 * Only read and written through isEnable and setEnable; no operation in this class checks it.
	 */
	private boolean enable = true;

	/**
	 * At least one client is required: with none, clients[0] throws
	 * ArrayIndexOutOfBoundsException. Registration happens after both fields are set.
	 */
	MixSingleOperClient(MCClient... clients) {
		this.clients = clients;
		this.activeClient = clients[0]; // 默认第一个
		MCProxyDaemon.register(this); // 注册到MCProxyDaemon
	}

	@Override
	public void commit() {
		// Calls with no result use ProxyCallable<Boolean> and return null; the value is discarded.
		RetryUtil.retryActiveProxy(this, new ProxyCallable<Boolean>() {
			@Override
			public Boolean call(MCClient client) throws Exception {
				client.commit();
				return null;
			}
		});
	}

	@Override
	public long decr(final String key, final int exp) {
		// The result is unboxed, so the wrapped decr must return a non-null Long.
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<Long>() {
			@Override
			public Long call(MCClient client) throws Exception {
				return client.decr(key, exp);
			}
		});
	}

	@Override
	public boolean delete(final String key) throws MCProxyException {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<Boolean>() {
			@Override
			public Boolean call(MCClient client) throws Exception {
				return client.delete(key);
			}
		});
	}

	@Override
	public void delete(final Collection<String> keys) throws MCProxyException {
		RetryUtil.retryActiveProxy(this, new ProxyCallable<Boolean>() {
			@Override
			public Boolean call(MCClient client) throws Exception {
				client.delete(keys);
				return null;
			}
		});
	}

	@Override
	public void deleteWithNoReply(final String key) throws MCProxyException {
		RetryUtil.retryActiveProxy(this, new ProxyCallable<Boolean>() {
			@Override
			public Boolean call(MCClient client) throws Exception {
				client.deleteWithNoReply(key);
				return null;
			}
		});
	}

	@Override
	public boolean existKey(final String key) throws MCProxyException {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<Boolean>() {
			@Override
			public Boolean call(MCClient client) throws Exception {
				return client.existKey(key);
			}
		});
	}

	@Override
	public <T> T get(final String key) throws MCProxyException {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<T>() {
			@Override
			public T call(MCClient client) throws Exception {
				return client.get(key);
			}
		});
	}

	@Override
	public <T> T get(final String key, final Callable<T> callable) throws MCProxyException {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<T>() {
			@Override
			public T call(MCClient client) throws Exception {
				return client.get(key, callable);
			}
		});
	}

	@Override
	public <T> Map<String, T> get(final Collection<String> keyCollections) throws MCProxyException {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<Map<String, T>>() {
			@Override
			public Map<String, T> call(MCClient client) throws Exception {
				return client.get(keyCollections);
			}
		});
	}

	@Override
	public <T> Map<String, T> get(final Collection<String> keyCollections, final long timeout)
			throws MCProxyException {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<Map<String, T>>() {
			@Override
			public Map<String, T> call(MCClient client) throws Exception {
				return client.get(keyCollections, timeout);
			}
		});
	}

	@Override
	public Collection<String> getKeys() throws MCProxyException {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<Collection<String>>() {
			@Override
			public Collection<String> call(MCClient client) throws Exception {
				return client.getKeys();
			}
		});
	}

	@Override
	public Collection<String> getKeys(final String pattern) throws MCProxyException {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<Collection<String>>() {
			@Override
			public Collection<String> call(MCClient client) throws Exception {
				return client.getKeys(pattern);
			}
		});
	}

	@Override
	public Object getMemcachedClient() {
		// Returns the active MCClient itself, not the object from its getMemcachedClient, so the
		// result changes after a switch.
		return activeClient;
	}

	@Override
	public MemcachedConfig getMemcachedConfig() {
		return activeClient.getMemcachedConfig();
	}

	@Override
	public MCProxyMonitor getMonitor() {
		return activeClient.getMonitor();
	}

	@Override
	public Collection<String> getSubscribeKeys() {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<Collection<String>>() {
			@Override
			public Collection<String> call(MCClient client) throws Exception {
				return client.getSubscribeKeys();
			}
		});
	}

	@Override
	public long incr(final String key, final int exp) {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<Long>() {
			@Override
			public Long call(MCClient client) throws Exception {
				return client.incr(key, exp);
			}
		});
	}

	@Override
	public String pop(final String queueName) {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<String>() {
			@Override
			public String call(MCClient client) throws Exception {
				return client.pop(queueName);
			}
		});
	}

	@Override
	public void push(final String queueName, final String value) {
		RetryUtil.retryActiveProxy(this, new ProxyCallable<Boolean>() {
			@Override
			public Boolean call(MCClient client) throws Exception {
				client.push(queueName, value);
				return null;
			}
		});
	}

	@Override
	public void reconnect() {
		// Every client reconnects in array order, bypassing the retry helper; an exception from
		// one leaves the later ones untouched.
		for (MCClient client : clients) {
			client.reconnect();
		}
	}

	@Override
	public boolean set(final String key, final int exp, final Serializable value) throws MCProxyException {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<Boolean>() {
			@Override
			public Boolean call(MCClient client) throws Exception {
				return client.set(key, exp, value);
			}
		});
	}

	@Override
	public void set(final Map<String, ? extends Serializable> keyvalues, final int exp) {
		RetryUtil.retryActiveProxy(this, new ProxyCallable<Boolean>() {
			@Override
			public Boolean call(MCClient client) throws Exception {
				client.set(keyvalues, exp);
				return null;
			}
		});
	}

	@Override
	public void setWithNoReply(final String key, final int exp, final Serializable value) throws MCProxyException {
		RetryUtil.retryActiveProxy(this, new ProxyCallable<Boolean>() {
			@Override
			public Boolean call(MCClient client) throws Exception {
				client.setWithNoReply(key, exp, value);
				return null;
			}
		});
	}

	@Override
	public void shutdown() {
		// Same order and exception behaviour as reconnect; the active client gets no special
		// handling.
		for (MCClient client : clients) {
			client.shutdown();
		}
	}

	/**
	 * 检测当前连接到的memcached是否连接正常，异常时尝试切换到可用节点
	 */
	@Override
	public boolean testing() {
		// Example with clients A and B, A down and B up: A.testing() is false, so
		// selectActiveProxy runs. It tests A again, then scans A (false) and B (true), makes B
		// active and returns true. With A up, true is returned without any switch.
		boolean testing = activeClient.testing();
		if (!testing) {
			testing = selectActiveProxy();
		}
		return testing;
	}

	@Override
	public int retryCount() {
		// Follows the active client, so the retry count can change after a failover.
		return activeClient.getMemcachedConfig().getRetryCountWhenFail();
	}

	/**
	 * 选择一台可靠的memcached服务器，用于提供服务
	 */
	@Override
	public boolean selectActiveProxy() {
		boolean res = false;
		// A single client, or an active client that answers testing, means no switch and a result
		// of false. The active client is tested once more here, even when testing() has just done
		// so.
		if (clients.length > 1 && !activeClient.testing()) {
			// The scan starts at index 0 and includes the current client. So the first healthy
			// client in array order wins, not the one after the failed client.
			for (MCClient client : clients) {
				if (client.testing()) {
					this.activeClient = client;
					res = true;
					log.warn("switch next client: " + activeClient.getMemcachedConfig().getServers());
					break;
				}
			}
		}
		// If no client answers testing, activeClient stays as it was and false is returned.
		return res;
	}

	/**
	 * Error reports are ignored; switching happens only through selectActiveProxy.
	 */
	@Override
	public void proxyError(MCClient client) {
	}

	@Override
	public MCClient getActiveProxy() {
		return activeClient;
	}

	@Override
	public MCClient[] getAllProxys() {
		// The internal array itself, so a caller's changes alter the set scanned by
		// selectActiveProxy and the clients reconnected or shut down.
		return clients;
	}

	@Override
	public boolean isEnable() {
		return enable;
	}

	@Override
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

}
