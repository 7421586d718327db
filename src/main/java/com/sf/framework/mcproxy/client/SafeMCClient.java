/*
 * Wraps one MCClient so that each data call runs through RetryUtil.retryActiveProxy, with this
 * object as the RetryProxy; the callable acts on the client it is handed. The only state is the
 * wrapped client, a retry count and an enable flag. No failover is possible: selectActiveProxy
 * always answers false, and getActiveProxy and getAllProxys expose just the wrapped client.
 * Lifecycle and metadata calls such as shutdown, testing, reconnect and the config and monitor
 * getters go straight to the wrapped client without retries.
 */
package com.sf.framework.mcproxy.client;

import com.sf.framework.mcproxy.domain.MCProxyException;
import com.sf.framework.mcproxy.monitor.MCProxyMonitor;
import com.sf.framework.mcproxy.util.ProxyCallable;
import com.sf.framework.mcproxy.util.RetryProxy;
import com.sf.framework.mcproxy.util.RetryUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 通过RetryUtil执行对被包装MCClient的调用，支持重连策略，
 * 默认重连次数为Integer.MAX_VALUE，如需重置重连次数，请参考{@link #setRetryCount(int)}
 */
public class SafeMCClient implements MCClient, RetryProxy {

	/**
	 * Leaves client null, so setClient must be called before use. The direct-forwarding methods
	 * dereference client, and getActiveProxy would return null.
	 */
	public SafeMCClient() {
	}

	public SafeMCClient(MCClient client) {
		this.client = client;
	}

	/**
	 * The only constructor that sets both fields at once.
	 */
	public SafeMCClient(MCClient client, int retryCount) {
		this.client = client;
		this.retryCount = retryCount;
	}

	/**
	 * Replaceable at any time through setClient. Every method reads the current value, so a swap
	 * affects the next call.
	 */
	private MCClient client;
	/**
	 * Replaced by the three-argument constructor or by setRetryCount; retryCount() returns it as
	 * stored.
	 */
	private int retryCount = Integer.MAX_VALUE;

	@Override
	public void commit() {
		// Calls without a result use ProxyCallable<Boolean> returning null; the value is
		// discarded.
		RetryUtil.retryActiveProxy(this, new ProxyCallable<Boolean>() {
			public Boolean call(MCClient client) throws Exception {
				client.commit();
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

	public Collection<String> getKeys() throws MCProxyException {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<Collection<String>>() {
			public Collection<String> call(MCClient client) throws Exception {
				return client.getKeys();
			}
		});
	}

	@Override
	public Collection<String> getKeys(final String pattern) throws MCProxyException {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<Collection<String>>() {
			public Collection<String> call(MCClient client) throws Exception {
				return client.getKeys(pattern);
			}
		});
	}

	@Override
	public void delete(final Collection<String> keys) throws MCProxyException {
		RetryUtil.retryActiveProxy(this, new ProxyCallable<Boolean>() {
			public Boolean call(MCClient client) throws Exception {
				client.delete(keys);
				return null;
			}
		});
	}

	@Override
	public boolean delete(final String key) throws MCProxyException {
		// The Boolean result is unboxed to boolean, so the wrapped delete must not return null.
		// existKey and set(key, exp, value) share this requirement.
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<Boolean>() {
			public Boolean call(MCClient client) throws Exception {
					return client.delete(key);
			}
		});
	}

	@Override
	public void deleteWithNoReply(final String key) throws MCProxyException {
		RetryUtil.retryActiveProxy(this, new ProxyCallable<Boolean>() {
			public Boolean call(MCClient client) throws Exception {
				client.deleteWithNoReply(key);
				return null;
			}
		});
	}

	@Override
	public <T> Map<String, T> get(final Collection<String> keyCollections, final long timeout)
			throws MCProxyException {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<Map<String, T>>() {
			public Map<String, T> call(MCClient client) throws Exception {
				return client.get(keyCollections, timeout);
			}
		});
	}

	@Override
	public <T> Map<String, T> get(final Collection<String> keyCollections) throws MCProxyException {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<Map<String, T>>() {
			public Map<String, T> call(MCClient client) throws Exception {
				return client.get(keyCollections);
			}
		});
	}

	@Override
	public <T> T get(final String key, final Callable<T> callable) throws MCProxyException {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<T>() {
			public T call(MCClient client) throws Exception {
				return client.get(key, callable);
			}
		});
	}

	@Override
	public <T> T get(final String key) throws MCProxyException {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<T>() {
			public T call(MCClient client) throws Exception {
				return client.get(key);
			}
		});
	}

	@Override
	public Object getMemcachedClient() {
		// Forwards to the wrapped client's getMemcachedClient, returning whatever it reports
		// rather than the wrapped MCClient itself.
		return client.getMemcachedClient();
	}

	@Override
	public MemcachedConfig getMemcachedConfig() {
		return client.getMemcachedConfig();
	}

	@Override
	public MCProxyMonitor getMonitor() {
		return client.getMonitor();
	}

	@Override
	public Collection<String> getSubscribeKeys() {
		return RetryUtil.retryActiveProxy(this,new ProxyCallable<Collection<String>>() {
			@Override
			public Collection<String> call(MCClient client) throws Exception {
				return client.getSubscribeKeys();
			}
		});
	}

	@Override
	public String pop(final String queueName) {
		return RetryUtil.retryActiveProxy(this,new ProxyCallable<String>() {
			@Override
			public String call(MCClient client) throws Exception {
				return client.pop(queueName);
			}
		});
	}

	@Override
	public void push(final String queueName, final String value) {
		RetryUtil.retryActiveProxy(this,new ProxyCallable<Boolean>() {
			@Override
			public Boolean call(MCClient client) throws Exception {
				client.push(queueName,value);
				return null;
			}
		});
	}

	@Override
	public void set(final Map<String, ? extends Serializable> keyvalues, final int exp) {
		RetryUtil.retryActiveProxy(this,new ProxyCallable<Boolean>() {
			@Override
			public Boolean call(MCClient client) throws Exception {
				client.set(keyvalues, exp);
				return null;
			}
		});
	}

	@Override
	public boolean set(final String key, final int exp, final Serializable value) throws MCProxyException {
		return RetryUtil.retryActiveProxy(this,new ProxyCallable<Boolean>() {
			@Override
			public Boolean call(MCClient client) throws Exception {
				return client.set(key,exp,value);
			}
		});
	}

	@Override
	public void setWithNoReply(final String key, final int exp, final Serializable value) throws MCProxyException {
		RetryUtil.retryActiveProxy(this,new ProxyCallable<Boolean>() {
			@Override
			public Boolean call(MCClient client) throws Exception {
				client.setWithNoReply(key,exp,value);
				return null;
			}
		});
	}

	@Override
	public void shutdown() {
		// shutdown, testing and reconnect skip the retry helper, so any failure surfaces at once.
		client.shutdown();
	}

	@Override
	public boolean testing() {
		return client.testing();
	}

	@Override
	public void reconnect() {
		client.reconnect();
	}

	@Override
	public long incr(final String key, final int exp) {
		// The result is unboxed, so the wrapped incr must return a non-null Long.
		return RetryUtil.retryActiveProxy(this,new ProxyCallable<Long>() {
			@Override
			public Long call(MCClient client) throws Exception {
				return client.incr(key, exp);
			}
		});
	}

	@Override
	public long decr(final String key, final int exp) {
		return RetryUtil.retryActiveProxy(this,new ProxyCallable<Long>() {
			@Override
			public Long call(MCClient client) throws Exception {
				return client.decr(key, exp);
			}
		});
	}

	/**
	 * Ignores error reports; with one client there is nothing to mark or switch away from.
	 */
	@Override
	public void proxyError(MCClient client) {
	}

	public void setClient(MCClient client) {
		this.client = client;
	}

	/**
	 * Stored with no range check; zero or a negative value is passed on unchanged by retryCount().
	 */
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	@Override
	public int retryCount() {
		// Independent of the wrapped client's configuration; nothing is read from
		// getMemcachedConfig.
		return retryCount;
	}

	@Override
	public boolean selectActiveProxy() {
		// Always false: there is no other client to switch to, and the wrapped one is not tested
		// here.
		return false;
	}

	@Override
	public MCClient getActiveProxy() {
		return client;
	}

	@Override
	public MCClient[] getAllProxys() {
		// A new one-element array on every call, holding the wrapped client.
		return new MCClient[] { client };
	}
	
	/**
	 * Only read and written through isEnable and setEnable; none of the operations here check it.
	 */
	private boolean enable=true;

	@Override
	public boolean isEnable() {
		return enable;
	}

	@Override
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
