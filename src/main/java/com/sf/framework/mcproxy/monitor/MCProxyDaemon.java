/*
 * One thread serves every registered client. The first register starts it, and it runs until the
 * JVM exits. It sleeps five seconds, then calls testing() on each client; a false result or an
 * exception is logged, and the loop moves on to the next client.
 */
package com.sf.framework.mcproxy.monitor;

import com.sf.framework.mcproxy.client.MCClient;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 守护线程：定时调用已注册客户端的testing()，由客户端自行完成故障切换与重建。
 */
public class MCProxyDaemon {

	private static final Logger log = LoggerFactory.getLogger(MCProxyDaemon.class);

	private static final long TEST_INTERVAL = 5000;

	/**
	 * A client registered twice is held once.
	 */
	private static final Set<MCClient> clients = new CopyOnWriteArraySet<MCClient>();

	/**
	 * Guarded by the class lock and never reset, so at most one daemon thread is started.
	 */
	private static Thread daemon;

	public static void register(MCClient client) {
		// The copy-on-write set lets testAll iterate over a snapshot while testing() registers or
		// deregisters a client.
		clients.add(client);
		synchronized (MCProxyDaemon.class) {
			if (daemon == null) {
				daemon = new Thread(new Runnable() {
					public void run() {
						while (true) {
							// Sleeping first means a newly registered client is tested about five
							// seconds later at the earliest; an interrupted sleep just moves on to
							// the tests.
							sleep();
							testAll();
						}
					}
				}, "MCProxyDaemon");
				daemon.setDaemon(true);
				daemon.start();
			}
		}
	}

	public static void deRegister(MCClient client) {
		clients.remove(client);
	}

	private static void testAll() {
		for (MCClient client : clients) {
			try {
				if (!client.testing()) {
					log.warn("mcproxy testing failed: " + client);
				}
			} catch (Exception e) {
				log.error("mcproxy testing error: " + client, e);
			}
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(TEST_INTERVAL);
		} catch (InterruptedException e) {
			log.warn("daemon sleep interrupted.", e);
		}
	}
}
