/*
 * Wraps a spymemcached MemcachedClient behind the MCClient interface and builds it from a
 * SpyMemcachedConfig, either in the constructor or lazily on first use. Each key can be
 * Base64-encoded before it reaches the client, and bulk reads map encoded keys back to the
 * caller's keys. Every cache call goes through getMClient(), which rebuilds the client after
 * _shutdown() has cleared the field. testing() checks health with a heartbeat set and a raw socket
 * connect to each server, and shuts the client down if either check fails.
 */
package com.sf.framework.mcproxy.client;

import com.sf.framework.mcproxy.domain.MCProxyException;
import com.sf.framework.mcproxy.monitor.MCProxyDaemon;
import com.sf.framework.mcproxy.monitor.SpyMemcachedProxyMonitor;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.BinaryConnectionFactory;
import net.spy.memcached.ConnectionFactory;
import net.spy.memcached.DefaultConnectionFactory;
import net.spy.memcached.MemcachedClient;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpyMemcachedClientProxy implements MCClient {
	private static final Logger log = LoggerFactory.getLogger(SpyMemcachedClientProxy.class);
	/**
	 * Volatile so that the unlocked read in getMClient() sees a client published by another
	 * thread. Null means the client is not built yet or has been shut down.
	 */
	private volatile MemcachedClient memcachedClient; // SpyMemcachedClient
	/**
	 * Set to true by a successful build and to false when a build throws.
	 */
	private boolean enable = true;
	/**
	 * The no-arg constructor keeps this default config and builds no client until first use.
	 */
	private SpyMemcachedConfig config = new SpyMemcachedConfig();
	/**
	 * Replaced on every successful build and null until the first one.
	 */
	private SpyMemcachedProxyMonitor monitor;

	
	public SpyMemcachedProxyMonitor getMonitor() {
		return monitor;
	}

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
				// Checked again inside the lock so that two threads racing past the first null
				// check build only one client.
				if (memcachedClient == null) {
					memcachedClient = initMemcachedClient();
				}
				client = memcachedClient;
			}
		}
		return client;
	}

	public SpyMemcachedClientProxy() {
	}
	public SpyMemcachedClientProxy(SpyMemcachedConfig config) {
		this.config = config;
		// Builds eagerly, so a bad server list makes the constructor throw MCProxyException.
		memcachedClient = initMemcachedClient();
	}

	private MemcachedClient initMemcachedClient() {
		try {
			ConnectionFactory connectionFactory = getConnectionFactory();
			MemcachedClient client = new MemcachedClient(connectionFactory, AddrUtil.getAddresses(config.getServers()));
			monitor = new SpyMemcachedProxyMonitor(client);
			if (config.isDaemon()) {
				MCProxyDaemon.register(this);
			}
			enable = true;
			return client;
		} catch (Exception e) {
			enable = false;
			// Wraps any build failure, such as an unparsable server list.
			throw new MCProxyException(e);
		}
	}

	private ConnectionFactory getConnectionFactory() {
		// 设置超时时间
		ConnectionFactory connectionFactory = null;
		// Any protocol value other than exactly "binary", including null, selects the
		// text-protocol factory.
		if ("binary".equals(config.getProtocol())) {
			connectionFactory = new BinaryConnectionFactory() {
				@Override
				public long getOperationTimeout() {
					// A timeout of zero or less keeps the library default. For example, 0 uses the
					// default and 500 uses 500.
					return config.getOpTimeout() > 0 ? config.getOpTimeout() : super.getOperationTimeout();
				}
			};
		} else {
			connectionFactory = new DefaultConnectionFactory() {
				@Override
				public long getOperationTimeout() {
					return config.getOpTimeout() > 0 ? config.getOpTimeout() : super.getOperationTimeout();
				}
			};
		}
		return connectionFactory;
	}

	private String encodeKey(String key) {
		if (false == config.isConvertToBase64()) {
			return key;
		}
		// getBytes() uses the platform default charset. Base64 output is about a third longer than
		// the key bytes, so a 3-byte key becomes 4 characters.
		return new String(Base64.encodeBase64(key.getBytes()));
	}

	@Override
	public boolean set(String key, int exp, Serializable value) throws MCProxyException {
		try {
			Future<Boolean> future = getMClient().set(encodeKey(key), exp, value);
			// Blocks the caller until the store reports success or failure.
			return future.get();
		} catch (InterruptedException e) {
			// 中断异常
			String errormsg = MCProxyException.format(MCProxyException.TIME_OUT_ERROR,SpyMemcachedClientProxy.class.getSimpleName(), "set()", key, value);
			log.error(errormsg, e);
			throw new MCProxyException(errormsg);
		} catch (ExecutionException e) {
			// Both catch blocks report TIME_OUT_ERROR. The cause appears only in the log and is
			// not attached to the thrown exception.
			String errormsg = MCProxyException.format(MCProxyException.TIME_OUT_ERROR,SpyMemcachedClientProxy.class.getSimpleName(), "set()", key, value);
			log.error(errormsg, e);
			throw new MCProxyException(errormsg);
		}
	}

	@Override
	public void set(Map<String, ? extends Serializable> map, int exp) {
		// Each entry is a separate blocking set. A failure stops the loop, and entries stored
		// before it stay stored.
		for (Map.Entry<String, ? extends Serializable> entry : map.entrySet()) {
			set(entry.getKey(), exp, entry.getValue());
		}
	}

	@Override
	public void setWithNoReply(String key, int exp, Serializable value) throws MCProxyException {
		// The returned future is dropped, so a failed store is never reported to the caller.
		getMClient().set(encodeKey(key), exp, value);
	}

	@Override
	public <T> T get(String key) throws MCProxyException {
		// Unchecked cast: a wrong type surfaces as a ClassCastException where the caller assigns
		// the result.
		return (T) getMClient().get(encodeKey(key));
	}

	@Override
	public <T> T get(String key, Callable<T> callback) throws MCProxyException {
		T tOut = get(key);
		// A null from the cache counts as a miss. The loaded value is then written with the
		// configured expiry, without waiting for the write.
		if (null == tOut) {
			try {
				tOut = callback.call();
				setWithNoReply(key, config.getExp(), (Serializable) tOut);
			} catch (MCProxyException e) {
				// Rethrown as is, so the generic catch below does not wrap it a second time.
				throw e;
			} catch (Exception e) {
				String error = String.format("%s.%s error.Key: %s;", SpyMemcachedClientProxy.class.getSimpleName(),
						"get()", key);
				log.error(error, e);
				throw new MCProxyException(error);
			}
		}
		return tOut;
	}

	@Override
	public <T> Map<String, T> get(Collection<String> keys) throws MCProxyException {
		Map<String, T> mapOut = null;
		Collection<String> tempKeys = keys;
		if (config.isConvertToBase64()) {
			// Original keys stay in keys so that results can be mapped back to them.
			tempKeys = new ArrayList(keys.size());
			for (String key : keys) {
				tempKeys.add(encodeKey(key));
			}
		}

		mapOut = (Map<String, T>) getMClient().getBulk(tempKeys);
		// Example: caller key k encodes to e, and getBulk returns {e: v]. The loop encodes k
		// again, finds v and puts {k: v}. Keys with no value are left out.
		if (config.isConvertToBase64() && mapOut != null) {
			Map<String, T> mapOut2 = new HashMap<>(mapOut.size());
			for (String key : keys) {
				T t = (T) mapOut.get(encodeKey(key));
				if (t != null)
					mapOut2.put(key, t);
			}
			mapOut = mapOut2;
		}
		return mapOut;
	}

	@Override
	public <T> Map<String, T> get(Collection<String> keys, long timeout) throws MCProxyException {
		// The timeout argument is ignored.
		return get(keys);
	}

	@Override
	public boolean delete(String key) throws MCProxyException {
		try {
			Future<Boolean> future = getMClient().delete(encodeKey(key));
			return future.get();
		} catch (InterruptedException e) {
			String error = String.format(
					"%s.%s error(a thread is waiting, sleeping, or otherwise occupied) when delete key %s.",
					SpyMemcachedClientProxy.class.getSimpleName(), "delete()", key);
			log.error(error, e);
			throw new MCProxyException(error);
		} catch (ExecutionException e) {
			String error = String.format(
					"%s.%s error(a thread is waiting, sleeping, or otherwise occupied) when delete key %s.",
					SpyMemcachedClientProxy.class.getSimpleName(), "delete()", key);
			log.error(error, e);
			throw new MCProxyException(error);
		}
	}

	@Override
	public void delete(Collection<String> keys) throws MCProxyException {
		// Stops at the first failing delete, leaving any later keys in place.
		for (String key : keys) {
			delete(key);
		}
	}

	@Override
	public void deleteWithNoReply(String key) throws MCProxyException {
		getMClient().delete(encodeKey(key));
	}

	@Override
	public boolean existKey(String key) throws MCProxyException {
		try {
			// Performs a full get. A failure of the read is wrapped in MCProxyException.
			return getMClient().get(encodeKey(key)) != null;
		} catch (Exception e) {
			throw new MCProxyException(e);
		}
	}

	/**
	 * Always returns an empty list.
	 */
	@Override
	public Collection<String> getKeys() throws MCProxyException {
		// TODO  getKeys
		return new ArrayList<String>();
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
		_shutdown(true);
	}

	public void shutdown(boolean deregister) {
		_shutdown(deregister);
	}

	private void _shutdown(boolean deregister) {
		// The swap happens under the same lock as getMClient(), so only one caller shuts a given
		// client down. The next cache call builds a new client.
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
		// testing() passes false, so the daemon keeps tracking this proxy after a failed check.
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

	@Override
	public boolean testing() {
		boolean testOk = false;
		// Reads the field once, so a concurrent shutdown cannot null it between the check and its
		// use.
		MemcachedClient memcachedClient = this.memcachedClient;
		// When no client exists, only the sockets are probed and no client is built.
		if (memcachedClient == null) {
			testOk = testServers();
		} else {
			String key = config.getHeartBeatKey();
			int trys = 0;
			// Up to three attempts, with a 200 ms pause after each failure. The set is not
			// awaited, so only an exception thrown while issuing it counts as a failure.
			while ((trys++ < 3) && !testOk) {
				try {
					memcachedClient.set(encodeKey(key), 0, key);
					testOk = true;
				} catch (Exception e) {
					log.error("test memcacheClient error, key:" + key, e);
					sleepTime(200);
				}
			}
			// an accepted set does not prove every server is reachable,
			// so also test the server sockets
			if (testOk) {
				testOk = testServers();
			}
			if (!testOk) {
				// Clears the client but keeps the daemon registration, so the next cache call
				// rebuilds the client.
				_shutdown(false);
			}
		}
		return testOk;
	}

	/**
	 * test connected and then disconnect from memcached servers.
	 */
	public boolean testServers() {
		boolean testOk = false;
		int trys = 0;
		while ((trys++ < 3) && !testOk) {
			try {
				// Servers are space-separated host:port pairs. One failing server retries the
				// whole list, so every server must accept a connection within a single attempt.
				String[] servers = config.getServers().split(" ");
				for (String server : servers) {
					String[] ipPort = server.split(":");
					Socket socket = new Socket();
					socket.connect(new InetSocketAddress(ipPort[0], Integer.parseInt(ipPort[1])));
					socket.close();
				}
				testOk = true;
			} catch (Exception e) {
				log.error("test memcached server error", e);
				sleepTime(200);
			}
		}
		return testOk;
	}

	private void sleepTime(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Swallowing the interrupt ends the sleep early and leaves the thread's interrupt flag
			// cleared.
			log.warn("sleep time error: " + millis, e);
		}
	}

	@Override
	public void reconnect() {
		// Only tears down and deregisters. The next cache call reconnects through getMClient().
		shutdown();
	}

	@Override
	public String pop(String key) {
		// Always returns null.
		return null;
	}

	@Override
	public void push(String key, String msg) {
		
	}

	@Override
	public long incr(String key, int exp) {
		// Adds 1. A missing key is created with value 0, and exp applies to that new key.
		return getMClient().incr(encodeKey(key), 1, 0, exp);
	}

	public long decr(String key, int exp) {
		// Subtracts 1, with the same default and expiry rules as incr.
		return getMClient().decr(encodeKey(key), 1, 0, exp);
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	public String toString() {
		// Returns the configured server list string.
		return config.getServers();
	}
}
