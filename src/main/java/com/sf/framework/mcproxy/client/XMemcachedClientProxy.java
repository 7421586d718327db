/*
 * Wraps an xmemcached client behind MCClient. Each operation takes the client from getMClient,
 * passes the key through encodeKey and wraps any library exception in MCProxyException. With a
 * config the client is built in the constructor; with the no-arg constructor it is built on first
 * use, after servers are set through getMemcachedConfig(). Every build replaces the monitor, sets
 * enable and, when daemon is on, registers this object with MCProxyDaemon. shutdown() and a failed
 * testing() clear the client, and the next operation builds a new one.
 */
package com.sf.framework.mcproxy.client;

import com.sf.framework.mcproxy.domain.MCProxyException;
import com.sf.framework.mcproxy.monitor.MCProxyDaemon;
import com.sf.framework.mcproxy.monitor.XMemcachedProxyMonitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The xmemcached twin of SpyMemcachedClientProxy; xmemcached's exceptions become MCProxyException.
 */
public class XMemcachedClientProxy implements MCClient {
	private static final Logger log = LoggerFactory.getLogger(XMemcachedClientProxy.class);
	/**
	 * volatile, so the unlocked read in getMClient sees a client that another thread finished
	 * building under the lock.
	 */
	private volatile MemcachedClient memcachedClient; // XMemcachedClient
	/**
	 * Set to true by each successful build and to false when a build throws; isEnable reports it,
	 * and the tests show disabled clients being skipped by RetryUtil.retryAllProxy.
	 */
	private boolean enable = true;
	/**
	 * The default lets the no-arg constructor be configured through getMemcachedConfig() before
	 * the first call builds the client.
	 */
	private XMemcachedConfig config = new XMemcachedConfig();
	/**
	 * Null until the first build; each rebuild replaces it with a monitor bound to the new client.
	 */
	private XMemcachedProxyMonitor monitor;

	public XMemcachedProxyMonitor getMonitor() {
		return monitor;
	}

	/**
	 * Builds the client if none exists yet, which also creates the monitor that getMonitor
	 * returns.
	 */
	public Object getMemcachedClient() {
		return getMClient();
	}

	/**
	 * Builds the client on first use and again after _shutdown() has cleared the field. The field
	 * is read once outside the lock, so a concurrent shutdown cannot make this return null.
	 */
	private MemcachedClient getMClient() {
		MemcachedClient client = memcachedClient;
		if (client == null) {
			synchronized (this) {
				if (memcachedClient == null) {
					memcachedClient = initMemcachedClient();
				}
				client = memcachedClient;
			}
		}
		return client;
	}

	/**
	 * Nothing is built here; the server list is read at the first operation.
	 */
	public XMemcachedClientProxy() {
	}

	public XMemcachedClientProxy(XMemcachedConfig config) {
		this.config = config;
		// Builds eagerly, so an unusable server list fails in the constructor as an
		// MCProxyException.
		memcachedClient = initMemcachedClient();
	}

	private MemcachedClient initMemcachedClient() {
		try {
			// The builder gets the addresses parsed from the configured server string; the same
			// parse is counted again in testing().
			MemcachedClientBuilder builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(config.getServers()));
			if (config.getCommandFactory() != null) {
				builder.setCommandFactory(config.getCommandFactory());
			}
			builder.setFailureMode(config.isFailureMode());
			if (config.getOpTimeout() > 0) {
				builder.setOpTimeout(config.getOpTimeout());
			}
			MemcachedClient client = builder.build();
			// Only the monitor of the latest build is kept; after a rebuild, callers must call
			// getMonitor again.
			monitor = new XMemcachedProxyMonitor(client);
			if (config.isDaemon()) {
				// The daemon keeps its clients in a set, so registering again on every rebuild
				// holds this proxy only once.
				MCProxyDaemon.register(this);
			}
			enable = true;
			return client;
		} catch (Exception e) {
			enable = false;
			throw new MCProxyException(e);
		}
	}

	private String encodeKey(String key) {
		// With base64 on, the key's default-charset bytes are encoded; for example "a b" becomes
		// "YSBi", which drops the space.
		if (false == config.isConvertToBase64()) {
			return key;
		}
		return new String(Base64.encodeBase64(key.getBytes()));
	}

	@Override
	public boolean set(String key, int exp, Serializable value) throws MCProxyException {
		try {
			return getMClient().set(encodeKey(key), exp, value);
		} catch (TimeoutException e) {
			// The message carries the caller's key and value, not the encoded key.
			String errormsg = MCProxyException.format(MCProxyException.TIME_OUT_ERROR, XMemcachedClientProxy.class.getSimpleName(), "set()", key, value);
			log.error(errormsg, e);
			throw new MCProxyException(errormsg, e);
		} catch (Exception e) {
			throw new MCProxyException(e);
		}
	}

	@Override
	public void set(Map<String, ? extends Serializable> map, int exp) {
		// Entries are written one at a time; a failure stops the loop and leaves the earlier
		// entries stored.
		for (Map.Entry<String, ? extends Serializable> entry : map.entrySet()) {
			set(entry.getKey(), exp, entry.getValue());
		}
	}

	@Override
	public void setWithNoReply(String key, int exp, Serializable value) throws MCProxyException {
		try {
			// No reply is awaited, so a failure on the server side is not reported here.
			getMClient().setWithNoReply(encodeKey(key), exp, value);
		} catch (Exception e) {
			throw new MCProxyException(e);
		}
	}

	@Override
	public <T> T get(String key) throws MCProxyException {
		try {
			return getMClient().get(encodeKey(key));
		} catch (Exception e) {
			throw new MCProxyException(e);
		}
	}

	@Override
	public <T> T get(String key, Callable<T> callback) throws MCProxyException {
		// The loader runs only when get returns null; its result is cached with config.getExp()
		// and returned.
		T tOut = get(key);
		if (null == tOut) {
			try {
				tOut = callback.call();
				setWithNoReply(key, config.getExp(), (Serializable) tOut);
			} catch (MCProxyException e) {
				throw e;
			} catch (Exception e) {
				// Any other loader failure, including a result that is not Serializable, is logged
				// and reported with the key in the message.
				String error = String.format("%s.%s error.Key: %s;", XMemcachedClientProxy.class.getSimpleName(),
						"get()", key);
				log.error(error, e);
				throw new MCProxyException(error);
			}
		}
		return tOut;
	}

	@Override
	public <T> Map<String, T> get(Collection<String> keys) throws MCProxyException {
		// -1 makes the bulk get fall back to the client's own opTimeout.
		return get(keys, -1);
	}

	/**
	 * A timeout of zero or less uses the client's opTimeout.
	 */
	@Override
	public <T> Map<String, T> get(Collection<String> keys, long timeout) throws MCProxyException {
		Collection<String> tempKeys = keys;
		// With base64 off, the caller's collection goes to the client as it is.
		if (config.isConvertToBase64()) {
			tempKeys = new ArrayList<String>(keys.size());
			for (String key : keys) {
				tempKeys.add(encodeKey(key));
			}
		}
		Map<String, T> mapOut = null;
		try {
			MemcachedClient client = getMClient();
			// For example, get(keys, 1000) waits up to 1000 ms, and get(keys) passes -1 and uses
			// client.getOpTimeout().
			mapOut = client.get(tempKeys, timeout > 0 ? timeout : client.getOpTimeout());
		} catch (Exception e) {
			throw new MCProxyException(e);
		}
		// Bulk results come back under encoded keys and are mapped back to the caller's keys.
		if (config.isConvertToBase64() && mapOut != null) {
			Map<String, T> mapOut2 = new HashMap<>(mapOut.size());
			// The walk follows the caller's keys, so keys that have no value are left out: three
			// keys with two stored give a map of size 2.
			for (String key : keys) {
				T t = mapOut.get(encodeKey(key));
				if (t != null)
					mapOut2.put(key, t);
			}
			mapOut = mapOut2;
		}
		return mapOut;
	}

	@Override
	public boolean delete(String key) throws MCProxyException {
		try {
			return getMClient().delete(encodeKey(key));
		} catch (Exception e) {
			throw new MCProxyException(e);
		}
	}

	@Override
	public void delete(Collection<String> keys) throws MCProxyException {
		// Each key is deleted in turn; the boolean results are dropped and the first exception
		// stops the loop.
		for (String key : keys) {
			delete(key);
		}
	}

	@Override
	public void deleteWithNoReply(String key) throws MCProxyException {
		try {
			getMClient().deleteWithNoReply(encodeKey(key));
		} catch (Exception e) {
			throw new MCProxyException(e);
		}
	}

	@Override
	public boolean existKey(String key) throws MCProxyException {
		// A full get, so the value is fetched and deserialized just to test for presence.
		return get(key) != null;
	}

	@Override
	public Collection<String> getKeys() throws MCProxyException {
		throw new MCProxyException("Unsupport method getKeys()");
	}

	@Override
	public Collection<String> getKeys(String pattern) throws MCProxyException {
		throw new MCProxyException("Unsupport method getKeys(pattern)");
	}

	@Override
	public MemcachedConfig getMemcachedConfig() {
		return config;
	}

	@Override
	public void shutdown() {
		// true also removes this proxy from the daemon.
		_shutdown(true);
	}

	/**
	 * Concurrent shutdowns close a given client at most once, and the next getMClient() builds a
	 * fresh one.
	 */
	private void _shutdown(boolean deregister) {
		// The swap under the lock hands each client to one caller only; the close happens outside
		// the lock so getMClient can build a replacement meanwhile.
		MemcachedClient memcachedClient = null;
		synchronized (this) {
			memcachedClient = this.memcachedClient;
			this.memcachedClient = null;
		}
		try {
			if (memcachedClient != null) {
				memcachedClient.shutdown();
			}
		} catch (Exception e) {
			log.error("shutdown memcachedClient error.", e);
		}
		// Deregisters only when daemon is on, the same condition under which initMemcachedClient
		// registered.
		if (deregister && config.isDaemon()) {
			MCProxyDaemon.deRegister(this);
		}
	}

	public void commit() {
		// transaction not support
	}

	@Override
	public Collection<String> getSubscribeKeys() {
		// subscibe not support
		return null;
	}

	/**
	 * The heartbeat set waits for its reply, then every configured server must be connected. On
	 * failure the client is shut down, still registered, and the next call builds it again.
	 */
	@Override
	public boolean testing() {
		boolean testOk = false;
		String key = config.getHeartBeatKey();
		try {
			MemcachedClient memcachedClient = getMClient();
			// The counts must match: with servers "a:1 b:2" and only one connected, 1 != 2 and the
			// test fails.
			testOk = memcachedClient.set(encodeKey(key), 0, key)
					&& memcachedClient.getAvailableServers().size() == AddrUtil.getAddresses(config.getServers()).size();
		} catch (Exception e) {
			log.error("test memcacheClient error, key:" + key, e);
		}
		if (!testOk) {
			// false keeps the registration, so the daemon keeps testing, and each test builds the
			// client again.
			_shutdown(false);
		}
		return testOk;
	}

	@Override
	public void reconnect() {
		// Same as shutdown, including deregistration; the next operation rebuilds the client and
		// registers it again.
		shutdown();
	}

	@Override
	public String pop(String key) {
		return null;
	}

	@Override
	public void push(String key, String msg) {

	}

	/**
	 * Adds 1, and stores 0 if the key is absent.
	 */
	@Override
	public long incr(String key, int exp) {
		try {
			MemcachedClient client = getMClient();
			// Arguments are key, delta 1, initial value 0, timeout and expiry: an absent counter
			// gives 0, then 1, then 2.
			return client.incr(encodeKey(key), 1, 0, client.getOpTimeout(), exp);
		} catch (Exception e) {
			throw new MCProxyException(e);
		}
	}

	@Override
	public long decr(String key, int exp) {
		try {
			MemcachedClient client = getMClient();
			// After the counter reaches 2, decr returns 1; memcached keeps counters at zero or
			// above.
			return client.decr(encodeKey(key), 1, 0, client.getOpTimeout(), exp);
		} catch (Exception e) {
			throw new MCProxyException(e);
		}
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	public String toString() {
		// Daemon log lines show the proxy through this server list.
		return config.getServers();
	}
}
