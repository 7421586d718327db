package com.sf.framework.mcproxy.client.redis;

import java.util.Collection;

/**
 * Connections to one Redis server. Every instance taken with getRedis must be handed back through
 * putRedis.
 */
interface IRedisPool
{
	IRedis getRedis();

	void putRedis(IRedis redis);

	void closeAll();

	void commitAll();

	boolean testRedis();

	void reconnect();

	Collection<String> getSubscribeKeys();
}
