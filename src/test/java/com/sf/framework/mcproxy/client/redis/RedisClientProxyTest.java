/*
 * Integration tests drive RedisClientProxy against a live Redis, using database 7, which a
 * separate Jedis connection flushes before each test and then reads to check what really reached
 * the server. One shared routine runs strings, batches, key listing, TTL, queues, sets and
 * counters through a single proxy, once with the default pool and once with a pool of one. The
 * other tests cover batching until commit, reopening PipeRedis, spreading keys by weight over a
 * second redis-server started on a free port, publishing written keys to a subscriber, server
 * stats, per-operation counters and the output of BaseRedis.main.
 */
package com.sf.framework.mcproxy.client.redis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sf.framework.mcproxy.domain.MCStats;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Runs against the Redis on 127.0.0.1:6379, in database 7.
 */
public class RedisClientProxyTest
{
	/**
	 * Both the proxy, through setDbindex, and the checking Jedis use this index, so flushes and
	 * direct checks see the same keyspace.
	 */
	private static final int DB = 7;

	private Jedis jedis;

	@Before
	public void flush()
	{
		jedis = new Jedis("127.0.0.1", 6379);
		jedis.select(DB);
		// Clears only database 7, so keys left by an earlier test cannot change the getKeys or
		// dbSize results.
		jedis.flushDB();
	}

	private RedisClientProxy client(String servers)
	{
		RedisClientProxy client = new RedisClientProxy();
		// Entries are host:port:weight separated by spaces, as the two-server test shows with
		// weights 1 and 2.
		client.setServers(servers);
		client.setDbindex(DB);
		return client;
	}

	private void storesAndReads(RedisClientProxy client)
	{
		client.set("k1", 0, "v1");
		assertEquals("v1", client.get("k1"));
		Map<String, String> values = new HashMap<String, String>();
		values.put("k2", "v2");
		values.put("k3", "v3");
		client.set(values, 0);
		Map<String, Object> read = client.get(Arrays.asList("k1", "k2", "k3"));
		assertEquals("v1", read.get("k1"));
		assertEquals("v3", read.get("k3"));
		assertEquals(new HashSet<String>(Arrays.asList("k1", "k2", "k3")),
			new HashSet<String>(client.getKeys()));
		assertEquals(Arrays.asList("k2"), client.getKeys("k2*"));

		// A plain set with expiry 0 leaves no expiry, which ttl reports as -1; after setTtl of 100
		// seconds the remaining time must be just under 100.
		assertEquals(-1, client.ttl("k1"));
		client.setTtl("k1", 100);
		assertTrue(client.ttl("k1") > 90);

		assertTrue(client.delete("k1"));
		assertFalse(client.existKey("k1"));
		client.delete(Arrays.asList("k2", "k3"));
		assertNull(client.get("k2"));

		client.push("queue", "first");
		client.push("queue", "second");
		// The first value pushed is the first one popped, so push and pop work as a FIFO queue.
		assertEquals("first", client.pop("queue"));

		client.sadd("set", "a");
		client.sadd("set", "b");
		client.srem("set", "a");
		assertEquals(new HashSet<String>(Arrays.asList("b")), client.smembers("set"));

		// A missing counter starts from 0, so the steps give 1, then 2, then decr back to 1.
		assertEquals(1, client.incr("counter", 100));
		assertEquals(2, client.incr("counter", 100));
		assertEquals(1, client.decr("counter", 100));
		client.incr("lasting", 0);
		assertEquals(2, client.incr("lasting", 0));
		client.shutdown();
	}

	@Test
	public void storesAndReads()
	{
		storesAndReads(client("127.0.0.1:6379:1"));
	}

	@Test
	public void singleConnectionServesTheSameCalls()
	{
		RedisClientProxy client = client("127.0.0.1:6379:1");
		client.setPoolSize(1);
		storesAndReads(client);
	}

	@Test
	public void batchedSetReachesRedisOnCommit()
	{
		RedisClientProxy client = client("127.0.0.1:6379:1");
		client.setBatchSize(10);
		client.set("batched", 0, "v");
		// With a batch size of 10, one set stays queued on the client and reaches Redis only on
		// commit.
		assertFalse(jedis.exists("batched"));
		client.commit();
		assertTrue(jedis.exists("batched"));
		client.shutdown();

		PipeRedis redis = new PipeRedis("127.0.0.1", 6379, DB, 2000, true, 10, null, null);
		redis.set("queued", "v", 0);
		redis.close();
		// A closed PipeRedis still passes testRedis, and the later set and commit reach the
		// server, so it reconnects when used again.
		assertTrue(redis.testRedis());
		redis.set("reopened", "v", 0);
		redis.commit();
		assertTrue(jedis.exists("reopened"));
		redis.close();
	}

	@Test
	public void weightedServersShareTheKeys() throws Exception
	{
		int port;
		// Binding port 0 makes the OS pick a free port, which is released here so redis-server can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		Process second = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port",
			String.valueOf(port), "--save", "", "--appendonly", "no").start();
		try
		{
			Jedis other = new Jedis("127.0.0.1", port);
			// Retries select up to 50 times, 100 ms apart, about five seconds in all, until the
			// new server accepts a connection.
			for (int i = 0; i < 50 && !other.isConnected(); i++)
			{
				try
				{
					other.select(DB);
				}
				catch (Exception e)
				{
					Thread.sleep(100);
				}
			}
			RedisClientProxy client = client("127.0.0.1:6379:1 127.0.0.1:" + port + ":2");
			client.setPoolSize(2);
			Map<String, Integer> values = new HashMap<String, Integer>();
			for (int i = 0; i < 30; i++)
			{
				values.put("spread" + i, i);
			}
			client.set(values, 0);
			assertEquals(values, client.get(values.keySet()));
			long first = jedis.dbSize(), onSecond = other.dbSize();
			assertEquals(30, first + onSecond);
			// Every one of the 30 keys lands on exactly one server, and the server with weight 2
			// must hold more of them than the one with weight 1.
			assertTrue(first > 0 && onSecond > first);
			client.shutdown();
		}
		finally
		{
			// Runs in finally, so the extra server is stopped even when an assertion fails.
			second.destroy();
		}
	}

	@Test
	public void subscriberReceivesPublishedKeys() throws Exception
	{
		RedisClientProxy subscriber = client("127.0.0.1:6379:1");
		subscriber.setSubscribeChannel("test_keys");
		subscriber.getMemcachedClient();
		// Redis pub/sub does not keep messages for absent subscribers, so the subscriber gets time
		// to subscribe before anything is published.
		Thread.sleep(500);

		RedisClientProxy publisher = client("127.0.0.1:6379:1");
		publisher.setPublishChannel("test_keys");
		publisher.set("published1", 0, "v");
		publisher.set(Collections.singletonMap("published2", "v"), 0);

		Set<String> received = new HashSet<String>();
		// Each getSubscribeKeys call returns the keys received since the previous call, or null
		// once they are drained.
		for (int i = 0; i < 50 && received.size() < 2; i++)
		{
			Collection<String> keys = subscriber.getSubscribeKeys();
			if (keys != null)
			{
				received.addAll(keys);
			}
			Thread.sleep(100);
		}
		assertEquals(new HashSet<String>(Arrays.asList("published1", "published2")), received);
		assertNull(subscriber.getSubscribeKeys());
		publisher.shutdown();
		subscriber.shutdown();
	}

	@Test
	public void monitorReportsMemoryAndKeys()
	{
		RedisClientProxy client = client("127.0.0.1:6379:1");
		client.set("k1", 0, "v1");
		client.set("k2", 0, "v2");
		List<MCStats> stats = client.getMonitor().getStats();
		assertEquals(1, stats.size());
		// The address ends in the database index, 7, in place of the configured weight 1.
		assertEquals("127.0.0.1:6379:" + DB, stats.get(0).getAddress());
		assertTrue(stats.get(0).getBytes() > 0);
		assertTrue(stats.get(0).getCurr_items() >= 2);
		client.shutdown();
	}

	@Test
	public void monitoredOperationsAreCounted()
	{
		RedisClientProxy client = client("127.0.0.1:6379:1");
		client.setEncodeValue(false);
		client.setOperationMonitored(true);
		client.set("k1", 0, "abc".getBytes());
		client.set("k2", 0, "de".getBytes());
		assertArrayEquals("abc".getBytes(), (byte[]) client.get("k1"));
		client.get(Arrays.asList("k1", "k2", "k3"));

		// For each operation the totals hold a count and a byte sum: SET is 2 calls of 3+2=5
		// bytes, GET is 1 call of 3 bytes, and BATCHGET is 3 keys with 5 bytes, because k3 is
		// missing.
		Map<OperationType, long[]> ops = RedisOperationMonitor.getInstance().totals.get(client);
		assertArrayEquals(new long[] { 2, 5 }, ops.get(OperationType.SET));
		assertArrayEquals(new long[] { 1, 3 }, ops.get(OperationType.GET));
		assertArrayEquals(new long[] { 3, 5 }, ops.get(OperationType.BATCHGET));
		client.set("k4", 0, "text");
		assertEquals("text", client.get("k4"));
		client.shutdown();
		// Shutdown removes the client's entry from the shared monitor.
		assertNull(RedisOperationMonitor.getInstance().totals.get(client));
	}

	@Test
	public void baseRedisMainPrintsTheSetBeforeAndAfterSrem() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try
		{
			BaseRedis.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		// The three printed lines are the full set, the set after test1 is removed, then an empty
		// set.
		String[] lines = printed.toString().split("\n");
		assertEquals(new HashSet<String>(Arrays.asList("test1", "test2", "test3")), members(lines[0]));
		assertEquals(new HashSet<String>(Arrays.asList("test2", "test3")), members(lines[1]));
		assertEquals("[]", lines[2].trim());
	}

	private Set<String> members(String line)
	{
		// Strips the brackets and splits on ", ", matching the Set.toString format, so element
		// order does not matter.
		return new HashSet<String>(Arrays.asList(line.trim().replaceAll("[\\[\\]]", "").split(", ")));
	}
}
