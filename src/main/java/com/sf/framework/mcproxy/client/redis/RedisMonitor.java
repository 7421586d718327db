/*
 * Collects memory and key-count statistics from each configured Redis server. It opens a
 * short-lived Jedis connection, selects the proxy's database and parses the INFO text. One MCStats
 * is produced per server entry, in the order the entries appear in the proxy's server string; the
 * weight field of each entry is not used here.
 */
package com.sf.framework.mcproxy.client.redis;

import com.sf.framework.mcproxy.domain.MCStats;
import com.sf.framework.mcproxy.monitor.MCProxyMonitor;

import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.Jedis;

public class RedisMonitor
	implements MCProxyMonitor
{

	private RedisClientProxy redisProxy;

	public RedisMonitor(RedisClientProxy redisProxy)
	{
		this.redisProxy = redisProxy;
	}

	@Override
	public List<MCStats> getStats()
	{
		List<MCStats> stats = new ArrayList<MCStats>();
		List<String[]> servers = parseServers();
		for (String[] server : servers)
		{
			MCStats stats_r = statsRedis(server[0], Integer.parseInt(server[1]),
				redisProxy.getDbindex());
			stats.add(stats_r);
		}
		return stats;
	}

	private MCStats statsRedis(String host, int port, int dbindex)
	{
		MCStats stats = new MCStats();
		// The address is host:port:db, for example cachehost:6379:0.
		stats.setAddress(host + ":" + port + ":" + dbindex);
		Jedis client = createJedis(host, port, redisProxy.getDbindex());
		try
		{
			String str = client.info();
			int start = str.indexOf("used_memory");
			int end = str.indexOf("\n", start + 1);
			// start + 12 skips the eleven-character name and its colon, leaving the number that
			// runs up to the line end.
			String used_memory = str.substring(start + 12, end).trim();
			stats.setBytes(Long.parseLong(used_memory));
			int keys_r = statKeys(str);
			stats.setCurr_items(keys_r);
		}
		finally
		{
			// The connection is closed even when INFO or the parsing fails, so each stats call
			// leaves no socket open.
			client.disconnect();
		}
		return stats;
	}

	// sums every "keys=N," entry of the keyspace section
	private int statKeys(String str)
	{
		int keys = 0;
		int key_i = str.indexOf("keys=");
		int start = 0;
		while (key_i > 0)
		{
			start = key_i;
			// Each number runs to the next comma, and the next search starts from that comma. So
			// "db0:keys=5,...db1:keys=3,..." gives 5 + 3 = 8.
			int end = str.indexOf(',', start);
			String key_r = str.substring(start + 5, end).trim();
			keys += Integer.parseInt(key_r);
			key_i = str.indexOf("keys=", end);
		}
		return keys;
	}

	private Jedis createJedis(String host, int port, int dbindex)
	{
		Jedis jredis = new Jedis(host, port);
		try
		{
			jredis.select(dbindex);
		}
		catch (RuntimeException e)
		{
			// Closes the fresh connection before rethrowing when SELECT fails.
			jredis.disconnect();
			throw e;
		}
		return jredis;
	}

	private List<String[]> parseServers()
	{
		List<String[]> serverModels = new ArrayList<String[]>();
		String[] servers = redisProxy.getServers().split(" ");

		for (String server : servers)
		{
			if (server.trim().length() > 0)
			{
				serverModels.add(server.trim().split(":"));
			}
		}

		return serverModels;
	}

}
