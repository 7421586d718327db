/*
 * Implements the MCClient operations on one in-process Ehcache cache. On the first data call,
 * getCache builds a CacheManager whose single cache takes its name and heap and off-heap limits,
 * in megabytes, from EhCacheConfig. Each entry's expiry is set on its own Element, because the
 * cache-wide TTL and TTI are Integer.MAX_VALUE. incr, decr, push, pop, getMonitor and
 * getSubscribeKeys do nothing and return 0 or null, and getKeys(pattern) throws. shutdown releases
 * the manager and clears its reference under the same lock that getCache uses.
 */
package com.sf.framework.mcproxy.client.ehcache;

import com.sf.framework.mcproxy.client.MCClient;
import com.sf.framework.mcproxy.client.MemcachedConfig;
import com.sf.framework.mcproxy.domain.MCProxyException;
import com.sf.framework.mcproxy.monitor.MCProxyMonitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.MemoryUnit;

public class EhCacheProxy implements MCClient {
	private EhCacheConfig config;
	private CacheManager cacheManager;
	private Cache cache;
	/**
	 * Only isEnable and setEnable read or write this flag; none of the cache operations here check
	 * it.
	 */
	private boolean enable;
	
	public EhCacheProxy() {
		this.config = new EhCacheConfig();
		this.enable = true;
		
		License.export();
	}

	public boolean delete(String key) throws MCProxyException {
		// Ehcache's remove returns true only when the key was present.
		return getCache().remove(key);
	}

	public void delete(Collection<String> keys) throws MCProxyException {
		getCache().removeAll(keys);
	}

	public void deleteWithNoReply(String key) throws MCProxyException {
		this.delete(key);
	}

	public boolean existKey(String key) throws MCProxyException {
		return getCache().isKeyInCache(key);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) throws MCProxyException {
		Element element = this.getCache().get(key);
		// A miss returns null rather than throwing. The cast is unchecked, so a wrong T fails with
		// ClassCastException where the caller assigns the result.
		return element == null ? null : (T)element.getObjectValue();
	}

	public <T> T get(String key, Callable<T> callable) throws MCProxyException {
		// The callable is never invoked, so a miss returns null just as get(key) does.
		return get(key);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public <T> Map<String, T> get(Collection<String> keys) throws MCProxyException {
		// getAll maps each requested key to its Element, or to null on a miss.
		Map eMap = this.getCache().getAll(keys);
		Map<String, T> map = new HashMap<String, T>();
		if (eMap != null) {
			for (Object obj: eMap.entrySet()) {
				Map.Entry entry = (Map.Entry)obj;
				String key = entry.getKey().toString();
				Element element = (Element)entry.getValue();
				// Null Elements are skipped, so missing keys are left out of the result instead of
				// mapping to null.
				if (element != null) {
					map.put(key, (T)element.getObjectValue());
				}
			}
		}
		return map;
	}

	public <T> Map<String, T> get(Collection<String> keys, long timeout) throws MCProxyException {
		// The timeout is ignored because the lookup is local.
		return get(keys);
	}

	public Collection<String> getKeys() throws MCProxyException {
		return this.getCache().getKeys();
	}

	public Collection<String> getKeys(String pattern) throws MCProxyException {
		throw new MCProxyException("Unsupport method getKeys(pattern)");
	}

	public Object getMemcachedClient() {
		// Returns the field directly, so it is null until a data call has run getCache.
		return this.cache;
	}

	public MemcachedConfig getMemcachedConfig() {
		return this.config;
	}

	public MCProxyMonitor getMonitor() {
		return null;
	}

	public Collection<String> getSubscribeKeys() {
		return null;
	}

	public long incr(String key, int expire) {
		return 0;
	}

	public long decr(String key, int expire) {
		return 0;
	}

	public String pop(String key) {
		return null;
	}

	public void push(String key, String value) {
	}

	public void reconnect() {
	}
	
	public void commit() {
	}

	public boolean set(String key, int expire, Serializable value) throws MCProxyException {
		Element element = new Element(key, value);
		// expire is in seconds. Zero or a negative value leaves the element on the cache defaults,
		// which are Integer.MAX_VALUE seconds.
		if (expire > 0) {
			element.setTimeToLive(expire);
		}
		getCache().put(element);
		return true;
	}

	public void set(Map<String, ? extends Serializable> map, int expire) {
		Collection<Element> elements = new ArrayList<Element>();
		for (Map.Entry<String, ? extends Serializable> entry: map.entrySet()) {
			Element element = new Element(entry.getKey(), entry.getValue());
			if (expire > 0) {
				element.setTimeToLive(expire);
			}
			elements.add(element);
		}
		// Every element gets the same TTL and is stored in one putAll call.
		this.getCache().putAll(elements);
	}

	public void setWithNoReply(String key, int expire, Serializable value) throws MCProxyException {
		set(key, expire, value);
	}

	public void shutdown() {
		synchronized(this) {
			if (this.cacheManager != null) {
				CacheManager cm = this.cacheManager;
				// The field is cleared before shutdown runs, so a second call finds null and does
				// nothing.
				this.cacheManager = null;
				cm.shutdown();
			}
		}
	}

	public boolean testing() {
		return true;
	}

	
	private Cache getCache() {
		if (this.cache == null) {
			synchronized(this) {
				// Checked again inside the lock, so when two threads race on the first call the
				// cache is looked up only once.
				if (this.cache == null) {
					// The name matches the cache that getCacheManager registered, because both
					// come from config.getCacheName().
					this.cache = this.getCacheManager().getCache(this.config.getCacheName());
				}
			}
		}
		return this.cache;
	}

	private CacheManager getCacheManager() {
		// Only called from getCache while it holds the lock, so the unguarded null check builds at
		// most one manager per instance.
		if (this.cacheManager == null) {
			Configuration cfg = new Configuration();
			cfg.updateCheck(true).monitoring(Configuration.Monitoring.AUTODETECT);
			CacheConfiguration cc = new CacheConfiguration()
					.name(this.config.getCacheName())
					.maxBytesLocalHeap(this.config.getMaxBytesLocalHeap(), MemoryUnit.MEGABYTES)
					.maxBytesLocalOffHeap(this.config.getMaxBytesLocalOffHeap(), MemoryUnit.MEGABYTES)
					.timeToLiveSeconds(Integer.MAX_VALUE)
					.timeToIdleSeconds(Integer.MAX_VALUE);
			cfg.addCache(cc);
			this.cacheManager = CacheManager.create(cfg);
		}
		return this.cacheManager;
	}
	
	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	
}
