/*
 * Spreads keys across several Redis servers, each backed by its own connection pool, by hashing
 * each key into one of totalWeight slots. initRedis must run after the setters and before any
 * operation: it parses the server list, builds one pool per server and maps as many consecutive
 * slots to that pool as the server's weight. Single-key operations borrow a client from the key's
 * pool and return it in a finally block. Batch operations first group keys by slot, and
 * cluster-wide operations such as keys, commit and close visit each distinct pool once.
 */
package com.sf.framework.mcproxy.client.redis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShardedRedis
	implements IRedis
{
	/**
	 * Maps slot number to pool; a server with weight w appears under w keys, all pointing at the
	 * same pool instance.
	 */
	private Map<Integer, IRedisPool> redisPool;

	private String servers;

	private int dbindex;

	/**
	 * Number of slots; every key hash is taken modulo this value.
	 */
	private int totalWeight;

	private int batchSize = 0;

	private int timeout = 2000;

	private boolean encodeValue = true;

	private int poolSize = 10;

	private String publishChannel;

	private String subscribeChannel;

	public void initRedis()
	{
		// Both are rebuilt from scratch, so a second call replaces the whole mapping with new
		// pools.
		totalWeight = 0;
		redisPool = new HashMap<Integer, IRedisPool>();
		List<String[]> servs = parseServers();
		for (String[] serv : servs)
		{
			String address = serv[0];
			int port = Integer.parseInt(serv[1]);
			// Each entry must be host:port:weight. A missing field throws
			// ArrayIndexOutOfBoundsException, and a non-numeric port or weight throws
			// NumberFormatException.
			int weight = Integer.parseInt(serv[2]);
			IRedisPool client = null;
			if (poolSize > 1)
			{
				client = new RedisPool(poolSize, address, port, dbindex, timeout, encodeValue,
					batchSize, publishChannel, subscribeChannel);
			}
			else
			{
				client = new RedisPoolSingle(address, port, dbindex, timeout, encodeValue,
					batchSize, publishChannel, subscribeChannel);
			}
			// a server takes as many hash slots as its weight
			for (int idx = 0; idx < weight; idx++)
			{
				// Slots are numbered consecutively across servers. For "a:6379:2 b:6379:1", slots
				// 0 and 1 map to a's pool, slot 2 maps to b's, and totalWeight ends at 3. A weight
				// of 0 gives that server no slots, so it receives no keys.
				redisPool.put(totalWeight, client);
				totalWeight++;
			}
		}
	}

	public void setServers(String servers)
	{
		this.servers = servers;
	}

	public void setDbindex(int dbindex)
	{
		this.dbindex = dbindex;
	}

	public void setBatchSize(int batchSize)
	{
		this.batchSize = batchSize;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public void setEncodeValue(boolean encodeValue)
	{
		this.encodeValue = encodeValue;
	}

	public void setPublishChannel(String publishChannel)
	{
		this.publishChannel = publishChannel;
	}

	public void setSubscribeChannel(String subscribeChannel)
	{
		this.subscribeChannel = subscribeChannel;
	}

	public void setPoolSize(int poolSize)
	{
		this.poolSize = poolSize;
	}

	private List<String[]> parseServers()
	{
		List<String[]> serverModels = new ArrayList<String[]>();
		// Entries are separated by spaces; empty pieces produced by repeated spaces are skipped.
		String[] servers_r = servers.split(" ");

		for (String server : servers_r)
		{
			if (server.trim().length() > 0)
			{
				serverModels.add(server.trim().split(":"));
			}
		}

		return serverModels;
	}

	public void close()
	{
		// The HashSet removes repeated pool references, so a weighted server is closed once rather
		// than once per slot.
		Set<IRedisPool> clients = new HashSet<IRedisPool>();
		clients.addAll(redisPool.values());
		for (IRedisPool client : clients)
		{
			client.closeAll();
		}
	}

	@Override
	public void commit()
	{
		Set<IRedisPool> clients = new HashSet<IRedisPool>();
		clients.addAll(redisPool.values());
		for (IRedisPool client : clients)
		{
			client.commitAll();
		}
	}

	@Override
	public Serializable get(String key)
	{
		IRedisPool jedisPool = getRedisPoolByKey(key);
		IRedis redis = jedisPool.getRedis();
		try
		{
			return redis.get(key);
		}
		finally
		{
			// The borrowed client is returned even if the call throws, which keeps the pool's
			// count intact; each single-key method below follows the same pattern.
			jedisPool.putRedis(redis);
		}
	}

	@Override
	public Map<String, Serializable> get(Collection<String> keys)
	{
		Map<String, Serializable> retMap = new HashMap<String, Serializable>(keys.size());
		// Keys are grouped by slot, not by server, so a server with several slots can receive
		// several batches in one call.
		Map<Integer, List<String>> sortedKeys = sortKeys(keys);
		for (Map.Entry<Integer, List<String>> entry : sortedKeys.entrySet())
		{
			IRedisPool redisPool_r = redisPool.get(entry.getKey());
			IRedis redis = redisPool_r.getRedis();
			try
			{
				Map<String, Serializable> sedis_r = redis.get(entry.getValue());
				// Results from every slot are merged into one map; an exception from one slot
				// abandons the remaining slots.
				retMap.putAll(sedis_r);
			}
			finally
			{
				redisPool_r.putRedis(redis);
			}
		}
		return retMap;
	}

	@Override
	public boolean existKey(String key)
	{
		IRedisPool jedisPool = getRedisPoolByKey(key);
		IRedis redis = jedisPool.getRedis();
		try
		{
			return redis.existKey(key);
		}
		finally
		{
			jedisPool.putRedis(redis);
		}
	}

	@Override
	public Collection<String> keys()
	{
		// Results from each server are appended in HashSet iteration order, not in server-list
		// order.
		Collection<String> keys = new ArrayList<String>();
		Set<IRedisPool> clients = new HashSet<IRedisPool>();
		clients.addAll(redisPool.values());
		for (IRedisPool client : clients)
		{
			IRedis redis = client.getRedis();
			try
			{
				keys.addAll(redis.keys());
			}
			finally
			{
				client.putRedis(redis);
			}
		}
		return keys;
	}

	@Override
	public Collection<String> keys(String regex)
	{
		Collection<String> keys = new ArrayList<String>();
		Set<IRedisPool> clients = new HashSet<IRedisPool>();
		clients.addAll(redisPool.values());
		for (IRedisPool client : clients)
		{
			IRedis redis = client.getRedis();
			try
			{
				keys.addAll(redis.keys(regex));
			}
			finally
			{
				client.putRedis(redis);
			}
		}
		return keys;
	}

	@Override
	public void remove(String key)
	{
		IRedisPool jedisPool = getRedisPoolByKey(key);
		IRedis redis = jedisPool.getRedis();
		try
		{
			redis.remove(key);
		}
		finally
		{
			jedisPool.putRedis(redis);
		}
	}

	@Override
	public void remove(Collection<String> keys)
	{
		Map<Integer, List<String>> sortedKeys = sortKeys(keys);
		for (Map.Entry<Integer, List<String>> entry : sortedKeys.entrySet())
		{
			IRedisPool redisPool_r = redisPool.get(entry.getKey());
			IRedis redis = redisPool_r.getRedis();
			try
			{
				redis.remove(entry.getValue());
			}
			finally
			{
				redisPool_r.putRedis(redis);
			}
		}
	}

	@Override
	public void set(String key, Serializable value, int expire)
	{
		IRedisPool jedisPool = getRedisPoolByKey(key);
		IRedis redis = jedisPool.getRedis();
		try
		{
			redis.set(key, value, expire);
		}
		finally
		{
			jedisPool.putRedis(redis);
		}
	}

	@Override
	public void set(Map<String, ? extends Serializable> values, int expire)
	{
		// Keys are grouped as in the batch get, and each group's values are copied into a map sent
		// to that slot's client.
		Map<Integer, List<String>> sortedKeys = sortKeys(values.keySet());
		for (Map.Entry<Integer, List<String>> entry : sortedKeys.entrySet())
		{
			List<String> mkeys = entry.getValue();
			Map<String, Serializable> mset = new HashMap<String, Serializable>(mkeys.size());
			for (String key : mkeys)
			{
				mset.put(key, values.get(key));
			}
			IRedisPool redisPool_r = redisPool.get(entry.getKey());
			IRedis redis = redisPool_r.getRedis();
			try
			{
				redis.set(mset, expire);
			}
			finally
			{
				redisPool_r.putRedis(redis);
			}
		}
	}

	private IRedisPool getRedisPoolByKey(String key)
	{
		int mod = keyHash(key);
		return redisPool.get(mod);
	}

	/**
	 * Folds a String hash into [0, totalWeight). For example, hash -7 with totalWeight 3 becomes 7
	 * and then 1. Math.abs(Integer.MIN_VALUE) stays negative, so that case falls back to 0. With
	 * no servers, totalWeight is 0 and the modulo throws ArithmeticException.
	 */
	private int keyHash(String key)
	{
		int hash = key.hashCode();
		if (hash < 0)
		{
			hash = Math.abs(hash);
			if (hash < 0)
			{
				hash = 0;
			}
		}
		return hash % totalWeight;
	}

	private Map<Integer, List<String>> sortKeys(Collection<String> keys)
	{
		Map<Integer, List<String>> sortedKeys = new HashMap<Integer, List<String>>();
		for (String key : keys)
		{
			int mod = keyHash(key);
			List<String> subKeys = sortedKeys.get(mod);
			if (subKeys == null)
			{
				// The capacity is only a sizing hint; lists grow as more keys land on the same
				// slot.
				subKeys = new ArrayList<String>(keys.size() / 2);
				sortedKeys.put(mod, subKeys);
			}
			subKeys.add(key);
		}
		return sortedKeys;
	}

	@Override
	public boolean testRedis()
	{
		boolean test_r = true;
		Set<IRedisPool> clients = new HashSet<IRedisPool>();
		clients.addAll(redisPool.values());
		for (IRedisPool client : clients)
		{
			// && short-circuits, so once one pool fails, no further pools are tested.
			test_r = test_r && client.testRedis();
		}
		return test_r;
	}

	@Override
	public void reconnect()
	{
		Set<IRedisPool> clients = new HashSet<IRedisPool>();
		clients.addAll(redisPool.values());
		for (IRedisPool client : clients)
		{
			client.reconnect();
		}
	}

	@Override
	public Collection<String> getSubscribeKeys()
	{
		// The first non-empty collection is reused as the accumulator; the result is null when no
		// pool reports subscribe keys.
		Collection<String> subkeys = null;
		Set<IRedisPool> clients = new HashSet<IRedisPool>();
		clients.addAll(redisPool.values());
		for (IRedisPool client : clients)
		{
			Collection<String> keys = client.getSubscribeKeys();
			if (keys != null && keys.size() > 0)
			{
				if (subkeys == null)
				{
					subkeys = keys;
				}
				else
				{
					subkeys.addAll(keys);
				}
			}
		}
		return subkeys;
	}

	@Override
	public int ttl(String key)
	{
		IRedisPool jedisPool = getRedisPoolByKey(key);
		IRedis redis = jedisPool.getRedis();
		try
		{
			return redis.ttl(key);
		}
		finally
		{
			jedisPool.putRedis(redis);
		}
	}

	@Override
	public void setTtl(String key, int ttlSec)
	{
		IRedisPool jedisPool = getRedisPoolByKey(key);
		IRedis redis = jedisPool.getRedis();
		try
		{
			redis.setTtl(key, ttlSec);
		}
		finally
		{
			jedisPool.putRedis(redis);
		}
	}

	@Override
	public String pop(String key)
	{
		IRedisPool jedisPool = getRedisPoolByKey(key);
		IRedis redis = jedisPool.getRedis();
		try
		{
			return redis.pop(key);
		}
		finally
		{
			jedisPool.putRedis(redis);
		}
	}

	@Override
	public void push(String key, String data)
	{
		IRedisPool jedisPool = getRedisPoolByKey(key);
		IRedis redis = jedisPool.getRedis();
		try
		{
			redis.push(key, data);
		}
		finally
		{
			jedisPool.putRedis(redis);
		}
	}

	@Override
	public void sadd(String key, String member)
	{
		IRedisPool jedisPool = getRedisPoolByKey(key);
		IRedis redis = jedisPool.getRedis();
		try
		{
			redis.sadd(key, member);
		}
		finally
		{
			jedisPool.putRedis(redis);
		}
	}

	@Override
	public void srem(String key, String member)
	{
		IRedisPool jedisPool = getRedisPoolByKey(key);
		IRedis redis = jedisPool.getRedis();
		try
		{
			redis.srem(key, member);
		}
		finally
		{
			jedisPool.putRedis(redis);
		}
	}

	@Override
	public Set<String> smembers(String key)
	{
		IRedisPool jedisPool = getRedisPoolByKey(key);
		IRedis redis = jedisPool.getRedis();
		try
		{
			return redis.smembers(key);
		}
		finally
		{
			jedisPool.putRedis(redis);
		}
	}

	@Override
	public long incr(String key, int expire)
	{
		IRedisPool jedisPool = getRedisPoolByKey(key);
		IRedis redis = jedisPool.getRedis();
		try
		{
			return redis.incr(key, expire);
		}
		finally
		{
			jedisPool.putRedis(redis);
		}
	}

	@Override
	public long decr(String key, int expire)
	{
		IRedisPool jedisPool = getRedisPoolByKey(key);
		IRedis redis = jedisPool.getRedis();
		try
		{
			return redis.decr(key, expire);
		}
		finally
		{
			jedisPool.putRedis(redis);
		}
	}

}
