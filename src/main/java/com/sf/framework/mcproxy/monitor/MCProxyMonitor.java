package com.sf.framework.mcproxy.monitor;

import com.sf.framework.mcproxy.domain.MCStats;

import java.util.List;

/**
 * Reports the usage of each server behind a client.
 */
public interface MCProxyMonitor {

	public List<MCStats> getStats();
}
