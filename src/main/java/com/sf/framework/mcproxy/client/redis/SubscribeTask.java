package com.sf.framework.mcproxy.client.redis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * Daemon thread that subscribes to one channel and keeps every message: the keys that Redis.set
 * and PipeRedis.set publish. When the connection drops it waits a moment and subscribes again.
 */
class SubscribeTask extends Thread {

	private static final Logger log = LoggerFactory.getLogger(SubscribeTask.class);
	private static final long RETRY_WAIT = 2000;
	private String host;
	private int port;
	private int timeout;
	private String channel;
	private List<String> keys = new ArrayList<String>();

	/**
	 * db is kept for the caller's signature; Redis channels do not belong to a database.
	 */
	public SubscribeTask(String host, int port, int db, int timeout, String channel) {
		super("SubscribeTask-" + host + ":" + port + ":" + channel);
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.channel = channel;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (true) {
			Jedis jedis = new Jedis(host, port, timeout);
			try {
				jedis.subscribe(new JedisPubSub() {
					@Override
					public void onMessage(String channel, String message) {
						synchronized (keys) {
							keys.add(message);
						}
					}
				}, channel);
			} catch (Exception e) {
				log.error("redis subscribe [" + host + ":" + port + ":" + channel + "] error", e);
			} finally {
				try {
					jedis.disconnect();
				} catch(Exception ex) {}
			}
			try {
				Thread.sleep(RETRY_WAIT);
			} catch (InterruptedException e) {
				log.warn("subscribe wait interrupted.", e);
			}
		}
	}

	/**
	 * The keys received since the previous call, as a new modifiable collection.
	 */
	public Collection<String> getSubscribeKeys() {
		synchronized (keys) {
			Collection<String> received = new ArrayList<String>(keys);
			keys.clear();
			return received;
		}
	}
}
