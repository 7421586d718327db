/*
 * Contract for the Redis clients; BaseRedis implements the reads and utilities, and Redis and
 * PipeRedis implement set and remove. In the implementations shown, an expire argument is in
 * seconds and takes effect only when positive.
 */
package com.sf.framework.mcproxy.client.redis;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface IRedis {

	void set(String key, Serializable object, int expire);
	
	void set(Map<String, ? extends Serializable> values, int expire);
	
	Serializable get(String key);

	Map<String, Serializable> get(Collection<String> keys);
	
	void remove(String key);
	
	void remove(Collection<String> keys);
	
	boolean existKey(String key);
	
	Collection<String> keys();
	
	Collection<String> keys(String pattern);
	
	/**
	 * null when this instance did not start a subscriber.
	 */
	Collection<String> getSubscribeKeys();
	
	void close();

	void commit();

	boolean testRedis();
	
	void reconnect();
	
	/**
	 * Redis replies with a negative TTL when a key has no expiry or does not exist.
	 */
	int ttl(String key);
	
	void setTtl(String key, int ttl);
	
	void push(String key, String value);
	
	String pop(String key);
	
	void sadd(String key, String value);
	
	void srem(String key, String value);
	
	Set<String> smembers(String key);
	
	long incr(String key, int expire);
	
	long decr(String key, int expire);
}
