/*
 * Spreads each call over a fixed group of MCClients with failover. Writes, counters, queue
 * operations, commit and getSubscribeKeys go through RetryUtil.retryAllProxy, and key lookups go
 * through RetryUtil.retryActiveProxy; each is given this object as its RetryProxy and the call
 * wrapped in a ProxyCallable that receives one client. The shared state is activeClient,
 * nextTestTime and each client's enable flag: proxyError clears flags, testing re-checks them at
 * most once a minute while the active client works, and selectActiveProxy re-tests every client.
 * The constructor registers the instance with MCProxyDaemon.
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

class MixBothOperClient implements MCClient, RetryProxy {

	private static final Logger log = LoggerFactory.getLogger(MixBothOperClient.class);
	/**
	 * Order matters: the first client starts active, and on a switch the first enabled one in this
	 * order wins.
	 */
	private MCClient[] clients;
	private MCClient activeClient;
	/**
	 * Epoch milliseconds until which testing() skips the group scan while the active client
	 * passes; proxyError resets it to 0 to force the next scan.
	 */
	private long nextTestTime;
	/**
	 * Flag for this wrapper alone, changed only through setEnable; testing() neither reads nor
	 * sets it.
	 */
	private boolean enable = true;

	/**
	 * At least one client is required, since clients[0] is read at once; the array reference is
	 * stored as passed.
	 */
	MixBothOperClient(MCClient... clients) {
		this.clients = clients;
		this.activeClient = clients[0];
		MCProxyDaemon.register(this);
	}

	@Override
	public void commit() {
		RetryUtil.retryAllProxy(this, new ProxyCallable<Boolean>() {

			@Override
			public Boolean call(MCClient client) throws Exception {
				client.commit();
				// Void operations return null here; the result of the retry call is not used.
				return null;
			}
		});
	}

	@Override
	public long decr(final String key, final int exp) {
		return RetryUtil.retryAllProxy(this, new ProxyCallable<Long>() {

			@Override
			public Long call(MCClient client) throws Exception {
				return client.decr(key, exp);
			}
		});
	}

	@Override
	public boolean delete(final String key) throws MCProxyException {
		return RetryUtil.retryAllProxy(this, new ProxyCallable<Boolean>() {

			@Override
			public Boolean call(MCClient client) throws Exception {
				return client.delete(key);
			}
		});
	}

	@Override
	public void delete(final Collection<String> keys) throws MCProxyException {
		RetryUtil.retryAllProxy(this, new ProxyCallable<Boolean>() {

			@Override
			public Boolean call(MCClient client) throws Exception {
				client.delete(keys);
				return null;
			}
		});

	}

	@Override
	public void deleteWithNoReply(final String key) throws MCProxyException {
		RetryUtil.retryAllProxy(this, new ProxyCallable<Boolean>() {

			@Override
			public Boolean call(MCClient client) throws Exception {
				client.deleteWithNoReply(key);
				return null;
			}
		});
	}

	@Override
	public boolean existKey(final String key) throws MCProxyException {
		// Reads from here down to getKeys use retryActiveProxy rather than the retryAllProxy path
		// taken by writes.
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
	public <T> Map<String, T> get(final Collection<String> keyCollections, final long millis) throws MCProxyException {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<Map<String, T>>() {

			@Override
			public Map<String, T> call(MCClient client) throws Exception {
				return client.get(keyCollections, millis);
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
	public Collection<String> getKeys(final String key) throws MCProxyException {
		return RetryUtil.retryActiveProxy(this, new ProxyCallable<Collection<String>>() {

			@Override
			public Collection<String> call(MCClient client) throws Exception {
				return client.getKeys(key);
			}
		});
	}

	@Override
	public Object getMemcachedClient() {
		// Returns the active MCClient wrapper itself, which changes after selectActiveProxy
		// switches clients.
		return this.activeClient;
	}

	@Override
	public MemcachedConfig getMemcachedConfig() {
		// Config and monitor belong to whichever client is active at call time.
		return this.activeClient.getMemcachedConfig();
	}

	@Override
	public MCProxyMonitor getMonitor() {
		return this.activeClient.getMonitor();
	}

	@Override
	public Collection<String> getSubscribeKeys() {
		return RetryUtil.retryAllProxy(this, new ProxyCallable<Collection<String>>() {

			@Override
			public Collection<String> call(MCClient client) throws Exception {
				return client.getSubscribeKeys();
			}
		});
	}

	@Override
	public long incr(final String key, final int exp) {
		return RetryUtil.retryAllProxy(this, new ProxyCallable<Long>() {

			@Override
			public Long call(MCClient client) throws Exception {
				return client.incr(key, exp);
			}
		});
	}

	@Override
	public String pop(final String queueName) {
		return RetryUtil.retryAllProxy(this, new ProxyCallable<String>() {

			@Override
			public String call(MCClient client) throws Exception {
				return client.pop(queueName);
			}
		});
	}

	@Override
	public void push(final String queueName, final String value) {
		RetryUtil.retryAllProxy(this, new ProxyCallable<Boolean>() {

			@Override
			public Boolean call(MCClient client) throws Exception {
				client.push(queueName, value);
				return null;
			}
		});

	}

	@Override
	public void reconnect() {
		// No retry here: each client is called in order, and an exception from one stops the loop
		// before the rest.
		for (MCClient client : clients) {
			client.reconnect();
		}
	}

	@Override
	public boolean set(final String key, final int exp, final Serializable value) throws MCProxyException {
		return RetryUtil.retryAllProxy(this, new ProxyCallable<Boolean>() {

			@Override
			public Boolean call(MCClient client) throws Exception {
				return client.set(key, exp, value);
			}
		});
	}

	@Override
	public void set(final Map<String, ? extends Serializable> keyvalues, final int exp) {
		RetryUtil.retryAllProxy(this, new ProxyCallable<Boolean>() {

			@Override
			public Boolean call(MCClient client) throws Exception {
				client.set(keyvalues, exp);
				return null;
			}
		});
	}

	@Override
	public void setWithNoReply(final String key, final int exp, final Serializable value) throws MCProxyException {
		RetryUtil.retryAllProxy(this, new ProxyCallable<Boolean>() {

			@Override
			public Boolean call(MCClient client) throws Exception {
				client.setWithNoReply(key, exp, value);
				return null;
			}
		});
	}

	@Override
	public void shutdown() {
		for (MCClient client : clients) {
			client.shutdown();
		}
	}

	@Override
	public boolean testing() {
		// The active client is probed on every call and disabled if it fails; a failure also skips
		// the one-minute throttle below.
		boolean enable = this.activeClient.testing();
		if (!enable) {
			this.activeClient.setEnable(false);
		}

		// Example: if the last scan ran at t and the active client passes at t+30000 ms, the call
		// returns true here without touching the other clients.
		if (enable && System.currentTimeMillis() <= this.nextTestTime) {
			return enable;
		}

		// Any client marked disabled, by proxyError or by a failed probe, triggers a full re-test.
		boolean allEnable = true;
		for (MCClient client : clients) {
			if (!client.isEnable()) {
				allEnable = false;
				break;
			}
		}

		// some client is disabled: re-test all and pick a working one
		if (!allEnable) {
			enable = selectActiveProxy();
			// 1000 * 60 = 60000 ms, so the next scan with a working active client waits a minute;
			// if every flag is set, nextTestTime is left alone and later calls check the flags
			// each time.
			this.nextTestTime = System.currentTimeMillis() + 1000 * 60;
		}
		return enable;
	}

	@Override
	public int retryCount() {
		// Uses the retry count configured on the active client, so it can change when the active
		// client switches.
		return this.activeClient.getMemcachedConfig().getRetryCountWhenFail();
	}

	@Override
	public boolean selectActiveProxy() {
		boolean enable = false;
		boolean findActive = false;
		for (MCClient client : clients) {
			try {
				// Its result is unused; an exception here lands in the catch and disables the
				// client, as a failed probe would.
				client.getMemcachedClient();
				boolean clientEnable = client.testing();
				client.setEnable(clientEnable);
				if (clientEnable) {
					enable = true;
					if (client == this.activeClient) {
						findActive = true;
					}
				}
			} catch (Exception e) {
				log.warn("test mcproxy error", e);
				client.setEnable(false);
			}
		}
		// Switching happens only when some client works and the current active one does not; if
		// none works, activeClient stays and false is returned.
		if (enable && !findActive) {
			for (MCClient client : clients) {
				if (client.isEnable()) {
					this.activeClient = client;
					log.warn("switch next client: " + this.activeClient.getMemcachedConfig().getServers());
					break;
				}
			}
		}
		return enable;
	}

	@Override
	public void proxyError(MCClient proxy) {
		// Zeroing nextTestTime makes the next testing() call scan and re-test the group; a null
		// proxy disables every client.
		nextTestTime = 0;
		if (proxy != null) {
			proxy.setEnable(false);
		} else {
			for (MCClient client : this.clients) {
				client.setEnable(false);
			}
		}
	}

	@Override
	public MCClient getActiveProxy() {
		return this.activeClient;
	}

	@Override
	public MCClient[] getAllProxys() {
		// Returns the internal array, not a copy, so changes to it affect this wrapper.
		return this.clients;
	}

	@Override
	public boolean isEnable() {
		return this.enable;
	}

	@Override
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

}
