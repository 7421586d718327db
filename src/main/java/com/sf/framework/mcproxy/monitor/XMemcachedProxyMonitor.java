/*
 * Converts xmemcached's per-server stats through SpyMemcachedProxyMonitor.toStats and wraps
 * xmemcached's checked exceptions in MCProxyException.
 */
package com.sf.framework.mcproxy.monitor;

import com.sf.framework.mcproxy.domain.MCProxyException;
import com.sf.framework.mcproxy.domain.MCStats;

import java.util.List;

import net.rubyeye.xmemcached.MemcachedClient;

/**
 * The same stats as SpyMemcachedProxyMonitor, from an xmemcached client.
 */
public class XMemcachedProxyMonitor implements MCProxyMonitor {

	/**
	 * The client from one build; a rebuilt proxy creates a new monitor.
	 */
	private MemcachedClient client;

	public XMemcachedProxyMonitor(MemcachedClient client) {
		this.client = client;
	}

	@Override
	public List<MCStats> getStats() {
		try {
			return SpyMemcachedProxyMonitor.toStats(client.getStats());
		} catch (Exception e) {
			throw new MCProxyException(e);
		}
	}
}
