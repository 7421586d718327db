/*
 * Each maintenance call takes the single permit itself and gives it back in finally, even when the
 * call throws, so it waits for any caller still holding the connection. The connection is created
 * once, through RedisPool.createRedis.
 */
package com.sf.framework.mcproxy.client.redis;

import java.util.Collection;
import java.util.concurrent.Semaphore;

/**
 * One connection that serves every call, the health test included, lent to one caller at a time:
 * getRedis waits until putRedis has it back.
 */
class RedisPoolSingle
	implements IRedisPool
{
	private IRedis redis;

	/**
	 * One permit; putRedis ignores its argument and releases, so each putRedis must follow exactly
	 * one getRedis.
	 */
	private Semaphore lent = new Semaphore(1);

	public RedisPoolSingle(String address, int port, int dbindex, int timeout, boolean isEncodeValue,
		int batchSize, String publishChannel, String subscribeChannel)
	{
		redis = RedisPool.createRedis(address, port, dbindex, timeout, isEncodeValue, batchSize,
			publishChannel, subscribeChannel);
	}

	@Override
	public IRedis getRedis()
	{
		// The wait cannot be cut short by an interrupt.
		lent.acquireUninterruptibly();
		return redis;
	}

	@Override
	public void putRedis(IRedis redis)
	{
		lent.release();
	}

	@Override
	public void closeAll()
	{
		getRedis();
		try
		{
			redis.close();
		}
		finally
		{
			putRedis(redis);
		}
	}

	@Override
	public void commitAll()
	{
		getRedis();
		try
		{
			redis.commit();
		}
		finally
		{
			putRedis(redis);
		}
	}

	@Override
	public boolean testRedis()
	{
		getRedis();
		try
		{
			return redis.testRedis();
		}
		finally
		{
			putRedis(redis);
		}
	}

	@Override
	public void reconnect()
	{
		getRedis();
		try
		{
			redis.reconnect();
		}
		finally
		{
			putRedis(redis);
		}
	}

	@Override
	public Collection<String> getSubscribeKeys()
	{
		getRedis();
		try
		{
			return redis.getSubscribeKeys();
		}
		finally
		{
			putRedis(redis);
		}
	}
}
