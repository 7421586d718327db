/*
 * Settings for a local Ehcache cache: a cache name plus heap and off-heap limits, on top of the
 * shared client settings.
 */
package com.sf.framework.mcproxy.client.ehcache;

import com.sf.framework.mcproxy.client.MemcachedConfig;

/**
 * Local cache settings; sizes are in megabytes.
 */
public class EhCacheConfig extends MemcachedConfig {

	/**
	 * Defaults: cache "mcproxy", 64 MB on heap, 256 MB off heap.
	 */
	private String cacheName = "mcproxy";

	/**
	 * Sizes are whole megabytes.
	 */
	private long maxBytesLocalHeap = 64;

	/**
	 * Ehcache refuses an off-heap size of 0.
	 */
	private long maxBytesLocalOffHeap = 256;

	public String getCacheName() {
		return cacheName;
	}

	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}

	public long getMaxBytesLocalHeap() {
		return maxBytesLocalHeap;
	}

	public void setMaxBytesLocalHeap(long maxBytesLocalHeap) {
		this.maxBytesLocalHeap = maxBytesLocalHeap;
	}

	public long getMaxBytesLocalOffHeap() {
		return maxBytesLocalOffHeap;
	}

	public void setMaxBytesLocalOffHeap(long maxBytesLocalOffHeap) {
		this.maxBytesLocalOffHeap = maxBytesLocalOffHeap;
	}
}
