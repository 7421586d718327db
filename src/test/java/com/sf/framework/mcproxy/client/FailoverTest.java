/*
 * The tests build clients with MemcachedClientsTest.spy, which turns on base64 keys, and write
 * under prefix() keys so that runs do not collide. deadServer() gives a master that cannot
 * connect, so failover can be shown against the one live memcached. Each test shuts down what it
 * built.
 */
package com.sf.framework.mcproxy.client;

import static com.sf.framework.mcproxy.client.MemcachedClientsTest.SERVER;
import static com.sf.framework.mcproxy.client.MemcachedClientsTest.deadServer;
import static com.sf.framework.mcproxy.client.MemcachedClientsTest.prefix;
import static com.sf.framework.mcproxy.client.MemcachedClientsTest.spy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.sf.framework.mcproxy.client.redis.RedisClientProxy;
import com.sf.framework.mcproxy.domain.MCProxyException;
import com.sf.framework.mcproxy.util.ProxyCallable;
import com.sf.framework.mcproxy.util.RetryUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * SafeMCClient retries, MixClientProxy failover and double writes, and the RetryUtil rules they
 * rest on; against the local memcached and Redis.
 */
public class FailoverTest {

	@Test
	public void safeClientSetsAndGets() {
		// A retry count of 3.
		SafeMCClient client = new SafeMCClient(spy(SERVER, null), 3);
		String key = prefix();
		client.set(key, 0, "safe");
		assertEquals("safe", client.get(key));
		client.shutdown();
	}

	@Test
	public void singleOperationMovesToTheBackupOnTesting() throws Exception {
		SpyMemcachedClientProxy backup = spy(SERVER, null);
		MixClientProxy proxy = new MixClientProxy(spy(deadServer(), null), backup);
		// A single direct testing() call is enough for getMemcachedClient to return the backup.
		proxy.testing();
		assertSame(backup, proxy.getMemcachedClient());
		String key = prefix();
		proxy.set(key, 0, "failover");
		assertEquals("failover", proxy.get(key));
		// The proxy's write lands on the backup.
		assertEquals("failover", backup.get(key));
		proxy.shutdown();
	}

	@Test
	public void daemonMovesToTheBackup() throws Exception {
		SpyMemcachedClientProxy backup = spy(SERVER, null);
		MixClientProxy proxy = new MixClientProxy(spy(deadServer(), null), backup);
		// Polls up to 200 × 100 ms = 20 s, which covers several of the daemon's five-second test
		// rounds.
		for (int i = 0; i < 200 && proxy.getMemcachedClient() != backup; i++) {
			Thread.sleep(100);
		}
		assertSame(backup, proxy.getMemcachedClient());
		String key = prefix();
		proxy.set(key, 0, "daemon");
		assertEquals("daemon", backup.get(key));
		proxy.shutdown();
	}

	@Test
	public void bothOperationsWriteBothAndReadTheActive() {
		SpyMemcachedClientProxy master = spy(SERVER, null);
		RedisClientProxy backup = new RedisClientProxy();
		backup.setServers("127.0.0.1:6379:1");
		backup.setDbindex(8);
		// true turns on double writes.
		MixClientProxy proxy = new MixClientProxy(master, backup, true);
		String key = prefix();
		proxy.set(key, 0, "both");
		assertEquals("both", master.get(key));
		assertEquals("both", backup.get(key));
		backup.set(key, 0, "backup only");
		// The value written only to the backup is not what the proxy returns, so the read comes
		// from the master.
		assertEquals("both", proxy.get(key));
		proxy.delete(key);
		proxy.shutdown();
	}

	@Test
	public void settersBuildTheWrapperAndLeaveTheClientsOpen() {
		SpyMemcachedClientProxy master = spy(SERVER, null), backup = spy(SERVER, null);
		Object connection = master.getMemcachedClient();
		MixClientProxy proxy = new MixClientProxy();
		proxy.setBothOper(true);
		proxy.setMaster(master);
		proxy.setBackup(backup);
		// Assigning master and backup keeps the master's existing connection.
		assertSame(connection, master.getMemcachedClient());
		String key = prefix();
		proxy.set(key, 0, "set");
		assertEquals("set", backup.get(key));
		proxy.shutdown();
	}

	@Test
	public void retryAllSkipsDisabledClientsAndFailsWithNone() {
		MCClient first = spy(SERVER, null), second = spy(SERVER, null);
		MixBothOperClient mix = new MixBothOperClient(first, second);
		final List<MCClient> called = new ArrayList<MCClient>();
		ProxyCallable<Boolean> callable = new ProxyCallable<Boolean>() {
			public Boolean call(MCClient client) {
				called.add(client);
				return true;
			}
		};
		second.setEnable(false);
		// With second disabled, only first is called.
		assertEquals(true, RetryUtil.retryAllProxy(mix, callable));
		assertEquals(1, called.size());
		assertSame(first, called.get(0));

		first.setEnable(false);
		try {
			RetryUtil.retryAllProxy(mix, callable);
			fail();
		} catch (MCProxyException e) {
			// With both disabled, the call fails with this message and the callable is never run,
			// so the count stays at 1.
			assertEquals("no active mcproxy!", e.getMessage());
		}
		assertEquals(1, called.size());
		mix.shutdown();
	}

	@Test
	public void retryActiveGivesUpAfterRetryCount() {
		SafeMCClient client = new SafeMCClient(spy(SERVER, null), 2);
		final List<MCClient> called = new ArrayList<MCClient>();
		Object result = RetryUtil.retryActiveProxy(client, new ProxyCallable<Object>() {
			public Object call(MCClient client) throws Exception {
				called.add(client);
				throw new Exception("failing");
			}
		});
		// After two failing attempts, the result is null rather than an exception.
		assertNull(result);
		assertEquals(2, called.size());
		client.shutdown();
	}
}
