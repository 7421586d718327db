/*
 * Keeps a fixed set of Redis clients for one server in a bounded blocking queue: callers take a
 * client, use it and must put it back. Bulk operations drain the whole queue first, so they wait
 * until every borrowed client has been returned and then have exclusive use of the pool. Health
 * checks go through one extra plain client that never enters the queue, so they do not compete
 * with borrowers.
 */
package com.sf.framework.mcproxy.client.redis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

class RedisPool
	implements IRedisPool
{
	/**
	 * Capacity equals poolSize and the constructor fills it, so a full queue means no client is on
	 * loan.
	 */
	private ArrayBlockingQueue<IRedis> pool;

	private int poolSize;

	private IRedis testRedis;

	public RedisPool(int poolSize, String address, int port, int dbindex, int timeout,
		boolean isEncodeValue, int batchSize, String publishChannel, String subscribeChannel)
	{
		this.poolSize = poolSize;
		pool = new ArrayBlockingQueue<IRedis>(poolSize);
		for (int idx = 0; idx < poolSize; idx++)
		{
			IRedis redis = createRedis(address, port, dbindex, timeout, isEncodeValue, batchSize,
				publishChannel, subscribeChannel);
			pool.add(redis);
		}
		testRedis = new Redis(address, port, dbindex, timeout, isEncodeValue, publishChannel,
			subscribeChannel);
	}

	static IRedis createRedis(String address, int port, int dbindex, int timeout, boolean isEncodeValue,
		int batchSize, String publishChannel, String subscribeChannel)
	{
		// Batch sizes above 1 select the pipelining client; 0 or 1 gives a plain Redis.
		if (batchSize > 1)
		{
			return new PipeRedis(address, port, dbindex, timeout, isEncodeValue, batchSize,
				publishChannel, subscribeChannel);
		}
		else
		{
			return new Redis(address, port, dbindex, timeout, isEncodeValue, publishChannel,
				subscribeChannel);
		}
	}

	@Override
	public IRedis getRedis()
	{
		IRedis redis = null;
		// Waits as long as needed; an interrupted take is printed and retried, so this returns
		// only once it holds a client.
		while (redis == null)
		{
			try
			{
				redis = pool.take();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return redis;
	}

	@Override
	public void putRedis(IRedis redis)
	{
		// add throws IllegalStateException if the queue already holds poolSize clients, so each
		// borrowed client must be put back exactly once.
		pool.add(redis);
	}

	@Override
	public void closeAll()
	{
		Collection<IRedis> reds = getAllRedis();
		try
		{
			for (IRedis redis : reds)
			{
				redis.close();
			}
		}
		finally
		{
			// Clients go back even if one close fails, leaving the pool full for later callers.
			for (IRedis redis : reds)
			{
				pool.add(redis);
			}
		}
	}

	@Override
	public void commitAll()
	{
		Collection<IRedis> reds = getAllRedis();
		try
		{
			for (IRedis redis : reds)
			{
				redis.commit();
			}
		}
		finally
		{
			for (IRedis redis : reds)
			{
				pool.add(redis);
			}
		}
	}

	@Override
	public boolean testRedis()
	{
		return testRedis.testRedis();
	}

	@Override
	public void reconnect()
	{
		List<IRedis> reds = new ArrayList<IRedis>();
		try
		{
			// poll takes only idle clients and does not wait, so clients on loan at this moment
			// are not reconnected.
			IRedis redis = pool.poll();
			while (redis != null)
			{
				reds.add(redis);
				redis = pool.poll();
			}
			for (IRedis redis_r : reds)
			{
				redis_r.reconnect();
			}
		}
		finally
		{
			for (IRedis redis_r : reds)
			{
				pool.add(redis_r);
			}
		}
	}

	@Override
	public Collection<String> getSubscribeKeys()
	{
		Collection<String> subkeys = null;
		Collection<IRedis> reds = getAllRedis();
		try
		{
			for (IRedis redis : reds)
			{
				Collection<String> keys = redis.getSubscribeKeys();
				if (keys != null && keys.size() > 0)
				{
					if (subkeys == null)
					{
						// The first non-empty collection becomes the accumulator and later ones
						// are added to it. The result is null when no client has subscribe keys.
						subkeys = keys;
					}
					else
					{
						subkeys.addAll(keys);
					}
				}
			}
		}
		finally
		{
			for (IRedis redis : reds)
			{
				pool.add(redis);
			}
		}
		return subkeys;
	}

	private Collection<IRedis> getAllRedis()
	{
		Collection<IRedis> reds = new ArrayList<IRedis>();
		// Takes exactly poolSize clients, blocking until borrowers return theirs; an interrupt
		// does not count, and the take is retried.
		int count = poolSize;
		while (count > 0)
		{
			try
			{
				reds.add(pool.take());
				count--;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		return reds;
	}

}
