/*
 * Adapts the MCClient cache interface to a sharded Redis client that is built lazily from settings
 * stored on this proxy. The setters only record values, and getRedis reads them when it first
 * builds a ShardedRedis, so they must be called before the first operation (or before the rebuild
 * that follows a shutdown). Every operation goes through getRedis and delegates to the shared
 * client. When operation monitoring is on, single gets, batch gets and single sets also report
 * counts and byte sizes to RedisOperationMonitor. shutdown drops the client, so the next call
 * rebuilds it from the current settings.
 */
package com.sf.framework.mcproxy.client.redis;

import com.sf.framework.mcproxy.client.MCClient;
import com.sf.framework.mcproxy.client.MemcachedConfig;
import com.sf.framework.mcproxy.domain.MCProxyException;
import com.sf.framework.mcproxy.monitor.MCProxyDaemon;
import com.sf.framework.mcproxy.monitor.MCProxyMonitor;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisClientProxy
	implements MCClient
{
	private static final Logger log = LoggerFactory.getLogger(RedisClientProxy.class);

	/**
	 * Shared client: null until the first successful build, and null again after shutdown. It is
	 * volatile so that threads outside the lock see a fully built client.
	 */
	private volatile IRedis redis;

	private MemcachedConfig config;

	/**
	 * Cleared when a build fails and set back to true by the next successful build.
	 */
	private boolean enable = true;

	private int dbindex;

	/**
	 * Passed to each pooled connection; values above 1 make those connections PipeRedis instead of
	 * plain Redis.
	 */
	private int batchSize = 0;

	private int timeout = 2000;

	/**
	 * A value above 1 gives each server a RedisPool of this many connections; otherwise each
	 * server gets a RedisPoolSingle.
	 */
	private int poolSize = 10;

	private String publishChannel;

	private String subscribeChannel;

	private MCProxyMonitor monitor;

	/**
	 * Read at build time and at shutdown to register or deregister with RedisOperationMonitor, and
	 * on each get or set to report sizes. Changing it after the build does not register or
	 * deregister this proxy.
	 */
	private boolean operationMonitored = false;

	public RedisClientProxy()
	{
		config = new MemcachedConfig();
		// Values are Base64-encoded by default; setEncodeValue can change this before the client
		// is built.
		config.setConvertToBase64(true);
		monitor = new RedisMonitor(this);
	}

	/**
	 * Double-checked lazy initialisation; the volatile field is read once outside the lock, so a
	 * concurrent shutdown cannot turn the result into null. On failure, enable is cleared, the
	 * cause is wrapped in MCProxyException and redis stays null, so the next call attempts the
	 * whole build again.
	 */
	private IRedis getRedis()
	{
		IRedis client = redis;
		if (client == null)
		{
			synchronized (this)
			{
				if (redis == null)
				{
					try
					{
						ShardedRedis sedis = new ShardedRedis();
						sedis.setServers(config.getServers());
						sedis.setDbindex(dbindex);
						sedis.setBatchSize(batchSize);
						sedis.setTimeout(timeout);
						sedis.setEncodeValue(config.isConvertToBase64());
						sedis.setPoolSize(poolSize);
						if (publishChannel != null && publishChannel.length() > 0)
						{
							sedis.setPublishChannel(publishChannel);
						}
						if (subscribeChannel != null && subscribeChannel.length() > 0)
						{
							sedis.setSubscribeChannel(subscribeChannel);
						}
						sedis.initRedis();
						// Published only after initRedis succeeds, so a failed build leaves the
						// field null and never exposes a half-initialised client.
						redis = sedis;
						if (config.isDaemon())
						{
							MCProxyDaemon.register(this);
						}
						if (operationMonitored)
						{
							RedisOperationMonitor.getInstance().register(this);
						}
						// Restores enable after an earlier failed build set it to false.
						enable = true;
					}
					catch (Exception e)
					{
						enable = false;
						throw new MCProxyException(e);
					}
				}
				client = redis;
			}
		}
		return client;
	}

	@Override
	public boolean delete(String key)
		throws MCProxyException
	{
		getRedis().remove(key);
		// Always returns true; the outcome of the removal is not inspected.
		return true;
	}

	@Override
	public void delete(Collection<String> keys)
		throws MCProxyException
	{
		getRedis().remove(keys);
	}

	@Override
	public void deleteWithNoReply(String key)
		throws MCProxyException
	{
		delete(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(String key)
		throws MCProxyException
	{
		Serializable value = getRedis().get(key);
		// With monitoring on, only byte[] values count towards the size.
		if (operationMonitored)
		{
			int length = 0;
			if (value instanceof byte[])
			{
				length = ((byte[]) value).length;
			}
			RedisOperationMonitor.getInstance().op(this, OperationType.GET, 1, length);
		}
		return (T) value;
	}

	@Override
	public <T> T get(String key, Callable<T> callable)
		throws MCProxyException
	{
		// callable is not invoked; this is a plain get.
		return get(key);
	}

	public <T> Map<String, T> get(Collection<String> keys)
		throws MCProxyException
	{
		Map<String, Serializable> values = getRedis().get(keys);
		// Sized to the number of requested keys; only entries the client returned are copied
		// across.
		Map<String, T> mvalues = new HashMap<String, T>(keys.size());
		for (Map.Entry<String, Serializable> entry : values.entrySet())
		{
			@SuppressWarnings("unchecked")
			T value = (T) entry.getValue();
			mvalues.put(entry.getKey(), value);
		}
		if (operationMonitored)
		{
			int length = 0;
			for (Serializable value : values.values())
			{
				if (value instanceof byte[])
				{
					length += ((byte[]) value).length;
				}
			}
			// The operation count is the number of keys asked for, not the number found. For
			// example, a 3-key request with two 10-byte hits reports 3 and 20.
			RedisOperationMonitor.getInstance().op(this, OperationType.BATCHGET,
				keys.size(), length);
		}
		return mvalues;
	}

	/**
	 * timeout is ignored; this is a plain batch get.
	 */
	@Override
	public <T> Map<String, T> get(Collection<String> keys, long timeout)
		throws MCProxyException
	{
		return get(keys);
	}

	@Override
	public boolean existKey(String key) throws MCProxyException
	{
		return getRedis().existKey(key);
	}

	@Override
	public Collection<String> getKeys()
		throws MCProxyException
	{
		return getRedis().keys();
	}

	@Override
	public Collection<String> getKeys(String regex)
		throws MCProxyException
	{
		return getRedis().keys(regex);
	}

	@Override
	public Object getMemcachedClient()
	{
		return getRedis();
	}

	@Override
	public MemcachedConfig getMemcachedConfig()
	{
		return config;
	}

	@Override
	public MCProxyMonitor getMonitor()
	{
		return monitor;
	}

	public boolean set(String key, int second, Serializable value)
		throws MCProxyException
	{
		getRedis().set(key, value, second);
		if (operationMonitored)
		{
			int length = 0;
			if (value instanceof byte[])
			{
				length = ((byte[]) value).length;
			}
			RedisOperationMonitor.getInstance().op(this, OperationType.SET, 1, length);
		}
		return true;
	}

	@Override
	public void set(Map<String, ? extends Serializable> values, int expire)
	{
		getRedis().set(values, expire);
	}

	@Override
	public void setWithNoReply(String key, int exp, Serializable value)
		throws MCProxyException
	{
		set(key, exp, value);
	}

	@Override
	public void shutdown()
	{
		// getRedis builds a client if none exists, so shutting down a proxy that was never used
		// first connects to the servers.
		IRedis client = getRedis();
		// Cleared before closing so that later calls build a fresh client instead of reaching the
		// closed one.
		redis = null;
		client.close();
		if (config.isDaemon())
		{
			MCProxyDaemon.deRegister(this);
		}
		if (operationMonitored)
		{
			RedisOperationMonitor.getInstance().deRegister(this);
		}
	}

	@Override
	public void commit()
	{
		getRedis().commit();
	}

	public void reconnect()
	{
		getRedis().reconnect();
	}

	/**
	 * Space-separated host:port:weight entries as parsed by ShardedRedis; read only at the next
	 * build.
	 */
	public void setServers(String servers)
	{
		config.setServers(servers);
	}

	public String getServers()
	{
		return config.getServers();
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

	/**
	 * Stored in the config and read as ShardedRedis's encodeValue at the next build.
	 */
	public void setEncodeValue(boolean isEncodeValue)
	{
		config.setConvertToBase64(isEncodeValue);
	}

	public void setPoolSize(int poolSize)
	{
		this.poolSize = poolSize;
	}

	public void setPublishChannel(String publishChannel)
	{
		this.publishChannel = publishChannel;
	}

	public void setSubscribeChannel(String subscribeChannel)
	{
		this.subscribeChannel = subscribeChannel;
	}

	public boolean testing()
	{
		// Tries up to three times, pausing 200 ms only after an exception; a false result without
		// an exception is retried at once. A build failure inside getRedis also counts as one
		// attempt.
		int count = 0;
		boolean test_r = false;
		while (count++ < 3 && !test_r)
		{
			try
			{
				test_r = getRedis().testRedis();
			}
			catch (Exception e)
			{
				log.error("test redis error", e);
				sleepTime(200);
			}
		}
		return test_r;
	}

	/**
	 * An interruption is logged and swallowed, so the retry loop carries on.
	 */
	private void sleepTime(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			log.warn("sleep time error: " + ms, e);
		}
	}

	@Override
	public Collection<String> getSubscribeKeys()
	{
		return getRedis().getSubscribeKeys();
	}

	public int ttl(String key)
	{
		return getRedis().ttl(key);
	}

	public void setTtl(String key, int ttlSec)
	{
		getRedis().setTtl(key, ttlSec);
	}

	public int getDbindex()
	{
		return dbindex;
	}

	public void setOperationMonitored(boolean operationMonitored)
	{
		this.operationMonitored = operationMonitored;
	}

	@Override
	public String pop(String key)
	{
		return getRedis().pop(key);
	}

	@Override
	public void push(String key, String data)
	{
		getRedis().push(key, data);
	}

	public void sadd(String key, String member)
	{
		getRedis().sadd(key, member);
	}

	public void srem(String key, String member)
	{
		getRedis().srem(key, member);
	}

	public Set<String> smembers(String key)
	{
		return getRedis().smembers(key);
	}

	@Override
	public long incr(String key, int expire)
	{
		return getRedis().incr(key, expire);
	}

	@Override
	public long decr(String key, int expire)
	{
		return getRedis().decr(key, expire);
	}

	public void setDaemon(boolean daemon)
	{
		config.setDaemon(daemon);
	}

	@Override
	public String toString()
	{
		return String.format("servers:%s, db:%d", config.getServers(), dbindex);
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

}
