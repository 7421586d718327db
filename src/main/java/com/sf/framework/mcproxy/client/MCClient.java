/*
 * Contract for the memcached clients here: single and batch set, get and delete, fire-and-forget
 * variants, counters, simple queues, key listing, health checks and lifecycle. MixClientProxy and
 * MixBothOperClient both implement it and pass calls on to other implementations, so one client
 * can stand in for a group.
 */
package com.sf.framework.mcproxy.client;

import com.sf.framework.mcproxy.domain.MCProxyException;
import com.sf.framework.mcproxy.monitor.MCProxyMonitor;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

public interface MCClient {

	public boolean set(String key, int exp, Serializable value) throws MCProxyException;

	public void set(Map<String, ? extends Serializable> keyvalues, int exp);

	public void setWithNoReply(String key, int exp, Serializable value) throws MCProxyException;

	public <T> T get(String key) throws MCProxyException;

	public <T> T get(String key, Callable<T> callable) throws MCProxyException;

	public <T> Map<String, T> get(Collection<String> keyCollections) throws MCProxyException;

	public <T> Map<String, T> get(Collection<String> keyCollections, long millis) throws MCProxyException;

	public boolean delete(String key) throws MCProxyException;

	public void delete(Collection<String> keyCollections) throws MCProxyException;

	public void deleteWithNoReply(String key) throws MCProxyException;

	public boolean existKey(String key) throws MCProxyException;

	public Collection<String> getKeys() throws MCProxyException;

	public Collection<String> getKeys(String key) throws MCProxyException;

	/**
	 * Typed as Object; MixBothOperClient returns its active MCClient here, not a library client.
	 */
	public Object getMemcachedClient();

	public MCProxyMonitor getMonitor();

	public MemcachedConfig getMemcachedConfig();

	public void shutdown();

	public void commit();

	public void reconnect();

	/**
	 * 获取 订阅的某个 key
	 */
	public Collection<String> getSubscribeKeys();

	/**
	 * 测试当前连接mc是否能连接
	 */
	public boolean testing();

	// 队列操作
	public void push(String queueName, String value);
	public String pop(String queueName);
	
	public long incr(String key, int exp);
	public long decr(String key, int exp);
	
	/**
	 * MixBothOperClient uses this flag to mark each wrapped client usable or not when it chooses
	 * which one serves reads.
	 */
	public boolean isEnable();
	public void setEnable(boolean enable);
}
