/*
 * Shared helpers, also used by FailoverTest, build clients with base64 keys. storesAndReads runs
 * the same sequence of set, bulk get, counter, existence and delete checks on each client kind.
 * Every key starts with prefix(), because the server keeps data between runs.
 */
package com.sf.framework.mcproxy.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sf.framework.mcproxy.domain.MCStats;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Runs against the memcached on 127.0.0.1:11211.
 */
public class MemcachedClientsTest {

	static final String SERVER = "127.0.0.1:11211";

	static String prefix() {
		// nanoTime keeps each test's keys apart from earlier runs.
		return "test_" + System.nanoTime() + "_";
	}

	/**
	 * An address on which nothing listens.
	 */
	static String deadServer() throws Exception {
		// Port 0 picks a free port; the socket closes on return, so nothing listens on that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "127.0.0.1:" + socket.getLocalPort();
		}
	}

	static SpyMemcachedClientProxy spy(String servers, String protocol) {
		SpyMemcachedConfig config = new SpyMemcachedConfig();
		config.setServers(servers);
		config.setProtocol(protocol);
		config.setConvertToBase64(true);
		return new SpyMemcachedClientProxy(config);
	}

	static XMemcachedClientProxy xmemcached(String servers) {
		// Uses the no-arg constructor, so the client is built at its first operation, after these
		// settings.
		XMemcachedClientProxy client = new XMemcachedClientProxy();
		client.getMemcachedConfig().setServers(servers);
		client.getMemcachedConfig().setConvertToBase64(true);
		return client;
	}

	/**
	 * Keys with spaces only work through the base64 encoding.
	 */
	private void storesAndReads(MCClient client) {
		String p = prefix();
		String k1 = p + "key one", k2 = p + "key two", k3 = p + "key three";
		assertTrue(client.set(k1, 0, "v1"));
		client.set(k2, 0, "v2");
		assertEquals("v1", client.get(k1));
		Map<String, Object> values = client.get(Arrays.asList(k1, k2, k3));
		// k3 was never written, so the bulk get has two entries.
		assertEquals(2, values.size());
		assertEquals("v2", values.get(k2));
		// An explicit 1000 ms timeout must give the same map.
		assertEquals(values, client.get(Arrays.asList(k1, k2, k3), 1000));

		// The first incr on an absent counter returns the initial 0; then 1, 2, and decr brings it
		// back to 1.
		assertEquals(0, client.incr(p + "counter", 0));
		assertEquals(1, client.incr(p + "counter", 0));
		assertEquals(2, client.incr(p + "counter", 0));
		assertEquals(1, client.decr(p + "counter", 0));

		assertTrue(client.existKey(k1));
		assertTrue(client.delete(k1));
		assertFalse(client.existKey(k1));
		assertNull(client.get(k1));
		client.shutdown();
	}

	@Test
	public void spyStoresAndReads() {
		storesAndReads(spy(SERVER, null));
	}

	@Test
	public void spyBinaryProtocolStoresAndReads() {
		storesAndReads(spy(SERVER, "binary"));
	}

	@Test
	public void xmemcachedStoresAndReads() {
		storesAndReads(xmemcached(SERVER));
	}

	@Test
	public void loaderIsCalledOnlyOnAMiss() {
		// The same checks run for both client kinds.
		for (MCClient client : new MCClient[] { spy(SERVER, null), xmemcached(SERVER) }) {
			final AtomicInteger calls = new AtomicInteger();
			Callable<String> loader = new Callable<String>() {
				public String call() {
					calls.incrementAndGet();
					return "loaded";
				}
			};
			String key = prefix() + "loaded";
			assertEquals("loaded", client.get(key, loader));
			assertEquals(1, calls.get());
			client.set(key, 0, "stored");
			// Once a value is stored it is returned, and the loader count stays at 1.
			assertEquals("stored", client.get(key, loader));
			assertEquals(1, calls.get());
			client.shutdown();
		}
	}

	@Test
	public void testingFailsWithoutAServer() throws Exception {
		String dead = deadServer();
		assertFalse(spy(dead, null).testing());
		assertFalse(xmemcached(dead).testing());
		// Succeeds only when every configured server is connected.
		assertTrue(xmemcached(SERVER).testing());
	}

	@Test
	public void monitorReportsTheItemCount() {
		for (MCClient client : new MCClient[] { spy(SERVER, null), xmemcached(SERVER) }) {
			client.set(prefix(), 0, "counted");
			// Makes sure the client and its monitor exist before getMonitor is read.
			client.getMemcachedClient();
			List<MCStats> stats = client.getMonitor().getStats();
			// One configured server, so one entry.
			assertEquals(1, stats.size());
			assertTrue(stats.get(0).getAddress().endsWith(":11211"));
			// Positive because at least one item was just stored.
			assertTrue(stats.get(0).getCurr_items() > 0);
			assertTrue(stats.get(0).getBytes() > 0);
			client.shutdown();
		}
	}
}
