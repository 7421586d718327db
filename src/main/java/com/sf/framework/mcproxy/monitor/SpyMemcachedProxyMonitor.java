/*
 * getStats asks the spymemcached client for every server's stats on each call and turns the
 * per-server map into MCStats through toStats. toStats is static and package-visible, so
 * XMemcachedProxyMonitor converts its own map with it.
 */
package com.sf.framework.mcproxy.monitor;

import com.sf.framework.mcproxy.domain.MCStats;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.spy.memcached.MemcachedClient;

/**
 * Asks every memcached server for its stats on each call.
 */
public class SpyMemcachedProxyMonitor implements MCProxyMonitor {

	private MemcachedClient client;

	public SpyMemcachedProxyMonitor(MemcachedClient client) {
		this.client = client;
	}

	@Override
	public List<MCStats> getStats() {
		return toStats(client.getStats());
	}

	/**
	 * One MCStats per server, read from its "bytes" and "curr_items" stats.
	 */
	static List<MCStats> toStats(Map<? extends SocketAddress, Map<String, String>> serverStats) {
		List<MCStats> stats = new ArrayList<MCStats>();
		for (Map.Entry<? extends SocketAddress, Map<String, String>> entry : serverStats.entrySet()) {
			InetSocketAddress address = (InetSocketAddress) entry.getKey();
			MCStats stats_r = new MCStats();
			stats_r.setAddress(address.getHostString() + ":" + address.getPort());
			// A missing stat makes Long.parseLong throw NumberFormatException.
			stats_r.setBytes(Long.parseLong(entry.getValue().get("bytes")));
			stats_r.setCurr_items(Long.parseLong(entry.getValue().get("curr_items")));
			stats.add(stats_r);
		}
		return stats;
	}
}
