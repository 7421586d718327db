/*
 * Base class for the Redis clients. It holds one Jedis connection with db selected and implements
 * reads, key listing, list, set and counter commands, and value serialization; subclasses supply
 * set and remove. Most commands try once, call reconnect on any exception (close, then open a new
 * Jedis on the same host, port and db), and retry once, so a second failure propagates. Values
 * pass through encode and decode, which use Java serialization unless encodeValue is false and the
 * value is a raw byte array. The constructor starts at most one SubscribeTask per
 * host:port:db:channel in the JVM, tracked in a static set.
 */
package com.sf.framework.mcproxy.client.redis;

import com.sf.framework.mcproxy.domain.MCProxyException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.util.SafeEncoder;

abstract class BaseRedis implements IRedis {

	private static final Logger log = LoggerFactory.getLogger(BaseRedis.class);
	/**
	 * open() replaces this on every reconnect, and subclasses read the field directly, so after a
	 * retry they use the new connection.
	 */
	protected Jedis jedis;
	/**
	 * When false, byte[] values are stored as they are, and decode deserializes only bytes that
	 * begin with the serialization header.
	 */
	protected boolean encodeValue;
	private String host;
	private int port;
	/**
	 * A negative value skips SELECT, so the server's default database is used.
	 */
	private int db;
	private int timeout;
	protected String publishChannel;
	protected String subscribeChannel;
	/**
	 * Set only on the instance that started the task; other instances with the same key keep null
	 * here.
	 */
	private SubscribeTask subscribeTask;
	/**
	 * Static and shared by every instance, so duplicate subscribers are suppressed across the
	 * whole JVM.
	 */
	private static Set<String> subscribeChannels = new HashSet<String>();
	
	/**
	 * Standalone exercise of the set commands against a host taken from the redis.host property.
	 * key1 expires after one second, and smembers on the absent key2 prints an empty set.
	 */
	public static void main(String[] args) throws Exception {
		Jedis jedis = new Jedis(System.getProperty("redis.host", "10.0.44.11"), 6379);
		jedis.select(0);
		jedis.sadd("key1", "test1");
		jedis.sadd("key1", "test1");
		jedis.sadd("key1", "test2");
		jedis.sadd("key1", "test3");
		jedis.expire("key1", 1);
		Set<String> set = jedis.smembers("key1");
		System.out.println(set);
		jedis.srem("key1", "test1");
		set = jedis.smembers("key1");
		System.out.println(set);
		set = jedis.smembers("key2");
		System.out.println(set);
		System.out.println("dbsize:" + jedis.dbSize());
		System.out.println(jedis.info());
	}
	
	public BaseRedis(String host, int port, int db, int timeout, boolean encodeValue,
			String publishChannel, String subscribeChannel) {
		this.host = host;
		this.port = port;
		this.db = db;
		this.timeout = timeout;
		this.encodeValue = encodeValue;
		this.publishChannel = publishChannel;
		this.subscribeChannel = subscribeChannel;
		
		jedis = new Jedis(host, port, timeout);
		if (db >= 0) {
			jedis.select(db);
		}
		
		// only one subscriber task per host/port/db/channel in this JVM
		if (subscribeChannel != null) {
			String key = host + ":" + port + ":" + db + ":" + subscribeChannel;
			if (!subscribeChannels.contains(key)) {
				synchronized(subscribeChannels) {
					// Checked again under the lock, so when constructors race only the first one
					// starts a task.
					if (!subscribeChannels.contains(key)) {
						subscribeTask = new SubscribeTask(host, port, db, timeout, subscribeChannel);
						subscribeTask.start();
						subscribeChannels.add(key);
					}
				}
			}
		}
	}
	
	public Serializable get(String key) {
		byte[] value = null;
		byte[] bKey = SafeEncoder.encode(key);
		try {
			value = jedis.get(bKey);
		} catch(Exception ex) {
			this.reconnect();
			value = jedis.get(bKey);
		}
		return value == null ? null : this.decode(value);
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Serializable> get(Collection<String> keys) {
		// A null or empty collection returns null, not an empty map.
		if (keys == null || keys.size() == 0) {
			return null;
		}
		List<String> lKeys = null;
		// A List is used as it is, so index i in lKeys lines up with the order of the mget
		// replies.
		if (keys instanceof List<?>) {
			lKeys = (List<String>)keys;
		} else {
			lKeys = new ArrayList<String>(keys);
		}
		byte[][] bKeys = encodeKeys(lKeys);
		List<byte[]> bvs = null;
		try {
			bvs = jedis.mget(bKeys);
		} catch(Exception ex) {
			this.reconnect();
			bvs = jedis.mget(bKeys);
		}
		Map<String, Serializable> map = new HashMap<String, Serializable>(keys.size());
		int i = 0;
		for (byte[] value: bvs) {
			// Missing or empty values map to null, so each distinct key appears in the result. For
			// keys [a, b] with b absent the result is {a=decoded, b=null}; a duplicated key
			// collapses to one entry.
			if (value == null || value.length <= 0) {
				map.put(lKeys.get(i++), null);
			} else {
				map.put(lKeys.get(i++), this.decode(value));
			}
		}
		return map;
	}
	
	public boolean existKey(String key) {
		byte[] bKey = SafeEncoder.encode(key);
		try {
			return jedis.exists(bKey);
		} catch(Exception ex) {
			this.reconnect();
			return jedis.exists(bKey);
		}
	}
	
	public Collection<String> keys() {
		try {
			return jedis.keys("*");
		} catch(Exception ex) {
			this.reconnect();
			return jedis.keys("*");
		}
	}
	
	public Collection<String> keys(String pattern) {
		try {
			return jedis.keys(pattern);
		} catch(Exception ex) {
			this.reconnect();
			return jedis.keys(pattern);
		}
	}
	
	public void close() {
		if (jedis != null) {
			// Errors from quit are swallowed so disconnect still runs, and any error from
			// disconnect is ignored, so close never throws.
			try {
				try {
					jedis.quit();
				} catch(Exception ex) {}
				jedis.disconnect();
			} catch(Exception ex) {}
		}
	}

	protected void open() {
		// A local is used so the field changes only after SELECT succeeds; on failure the new
		// socket is dropped and MCProxyException is thrown.
		Jedis jedis = new Jedis(host, port, timeout);
		try {
			if (db >= 0) {
				jedis.select(db);
			}
			this.jedis = jedis;
		} catch(Exception ex) {
			jedis.disconnect();
			throw new MCProxyException("connect redis [" + host + ":" + port + "] error", ex);
		}
	}
	
	/**
	 * If open throws, the caller's retry never runs and MCProxyException reaches the caller.
	 */
	public void reconnect() {
		this.close();
		this.open();
	}
	
	public void commit() {
	}
	
	/**
	 * Returns true also when the ping fails but reopening works; it returns false only when
	 * reopening throws, and that error is logged.
	 */
	public boolean testRedis() {
		boolean ok = false;
		try {
			jedis.ping();
			ok = true;
		} catch(Exception ex0) {
			try {
				this.close();
				this.open();
				ok = true;
			} catch (Exception ex) {
				log.error("redis test error", ex);
			}
		}
		return ok;
	}

	protected byte[] encode(Serializable value) {
		// Raw passthrough needs encoding off and a byte[] value; every other value, including
		// byte[] when encoding is on, is serialized.
		if (!this.encodeValue && value instanceof byte[]) {
			return (byte[])value;
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oo;
			try {
				oo = new ObjectOutputStream(bos);
				oo.writeObject(value);
				oo.close();
				bos.close();
				return bos.toByteArray();
			} catch (Exception e) {
				// Wraps failures such as NotSerializableException from a field that cannot be
				// serialized.
				throw new RuntimeException(e);
			}
		}
	}
	
	protected Serializable decode(byte[] bs) {
		// With encoding off, only what encode() serialized (it starts with the stream magic) is
		// read back as an object; other values are the raw bytes that were stored.
		if (!this.encodeValue && (bs.length < 2 || bs[0] != (byte) 0xac || bs[1] != (byte) 0xed)) {
			return bs;
		} else {
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(bs);
				ObjectInputStream oi = new ObjectInputStream(bis);
				// The stored class must be loadable here, otherwise ClassNotFoundException is
				// wrapped and thrown.
				Serializable value = (Serializable)oi.readObject();
				oi.close();
				bis.close();
				return value;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	protected byte[][] encodeKeys(Collection<String> keys) {
		byte[][] bKeys = new byte[keys.size()][];
		int i = 0;
		for (String key : keys) {
			bKeys[i++] = SafeEncoder.encode(key);
		}
		return bKeys;
	}
	
	public Collection<String> getSubscribeKeys() {
		// null on instances that did not start the subscriber, even when another instance listens
		// on the same channel.
		return this.subscribeTask == null ? null : this.subscribeTask.getSubscribeKeys();
	}
	
	protected void publishKey(String key) {
		if (this.publishChannel != null) {
			try {
				jedis.publish(this.publishChannel, key);
			} catch(Exception ex) {
				this.reconnect();
				jedis.publish(this.publishChannel, key);
			}
		}
	}
	
	public int ttl(String key) {
		try {
			return jedis.ttl(key).intValue();
		} catch(Exception ex) {
			this.reconnect();
			return jedis.ttl(key).intValue();
		}
	}
	
	public void setTtl(String key, int ttl) {
		try {
			jedis.expire(key, ttl);
		} catch(Exception ex) {
			this.reconnect();
			jedis.expire(key, ttl);
		}
	}
	
	public String pop(String key) {
		try {
			// push adds at the head and pop takes from the tail, so values come out in the order
			// they were pushed.
			return jedis.rpop(key);
		} catch(Exception ex) {
			this.reconnect();
			return jedis.rpop(key);
		}
	}
	
	public void push(String key, String value) {
		try {
			jedis.lpush(key, value);
		} catch(Exception ex) {
			this.reconnect();
			jedis.lpush(key, value);
		}
	}
	
	public void sadd(String key, String value) {
		try {
			jedis.sadd(key, value);
		} catch(Exception ex) {
			this.reconnect();
			jedis.sadd(key, value);
		}
	}
	
	public void srem(String key, String value) {
		try {
			jedis.srem(key, value);
		} catch(Exception ex) {
			this.reconnect();
			jedis.srem(key, value);
		}
	}
	
	public Set<String> smembers(String key) {
		try {
			return jedis.smembers(key);
		} catch(Exception ex) {
			this.reconnect();
			return jedis.smembers(key);
		}
	}
	
	public long incr(String key, int expire) {
		long count = 0;
		try {
			// INCR treats a missing key as 0, so the first call returns 1.
			count = jedis.incr(key);
		} catch(Exception ex) {
			this.reconnect();
			count = jedis.incr(key);
		}
		// The TTL is reset after each call. Calling incr("c", 60) three times returns 1, 2 and 3,
		// and each call sets the TTL back to 60 seconds.
		if (expire > 0) {
			this.setTtl(key, expire);
		}
		return count;
	}
	
	public long decr(String key, int expire) {
		long count = 0;
		try {
			count = jedis.decr(key);
		} catch(Exception ex) {
			this.reconnect();
			// A missing key starts at 0, so the first decr returns -1.
			count = jedis.decr(key);
		}
		if (expire > 0) {
			this.setTtl(key, expire);
		}
		return count;
	}
}
