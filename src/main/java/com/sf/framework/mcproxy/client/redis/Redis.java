/*
 * Writes go directly through the Jedis connection: SET or MSET, then optional EXPIRE, then PUBLISH
 * of the changed keys when a publish channel is set. The batch set sends MSET directly and sends
 * its EXPIRE and PUBLISH commands over a short-lived pipeline that is synced before it returns.
 * SET, MSET and DEL retry once after a reconnect, as in BaseRedis.
 */
package com.sf.framework.mcproxy.client.redis;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import redis.clients.jedis.Pipeline;
import redis.clients.util.SafeEncoder;

public class Redis extends BaseRedis {

	public Redis(String host, int port, int db, int timeout, boolean encodeValue,
			String publishChannel, String subscribeChannel) {
		super(host, port, db, timeout, encodeValue, publishChannel, subscribeChannel);
	}
	
	public void set(String key, Serializable object, int expire) {
		byte[] bValue = encode(object);
		byte[] bKey = SafeEncoder.encode(key);
		try {
			jedis.set(bKey, bValue);
		} catch(Exception ex) {
			this.reconnect();
			jedis.set(bKey, bValue);
		}
		if (expire > 0) {
			// Sent as a separate command, without the reconnect-and-retry used for SET.
			jedis.expire(bKey, expire);
		}
		// Does nothing when publishChannel is null.
		this.publishKey(key);
	}

	public void set(Map<String, ? extends Serializable> values, int expire) {
		if (values == null || values.size() == 0) {
			return;
		}
		byte[][] bs = new byte[values.size() * 2][];
		int i = 0;
		for (Map.Entry<String, ? extends Serializable> entry : values.entrySet()) {
			bs[i++] = SafeEncoder.encode(entry.getKey());
			bs[i++] = encode(entry.getValue());
		}
		Pipeline pipe = null;
		try {
			jedis.mset(bs);
		} catch(Exception ex) {
			this.reconnect();
			jedis.mset(bs);
		}
		if (expire > 0) {
			// All EXPIREs go in one round trip; three entries send three EXPIRE commands in a
			// single sync.
			pipe = jedis.pipelined();
			// keys sit at the even positions of the key/value array
			i = 0;
			for (byte[] b : bs) {
				if (i++ % 2 == 0) {
					pipe.expire(b, expire);
				}
			}
			pipe.sync();
		}
		if (this.publishChannel != null) {
			// Reuses the pipeline from the expiry step when there was one, after its sync.
			if (pipe == null) {
				pipe = jedis.pipelined();
			}
			for (String key : values.keySet()) {
				pipe.publish(this.publishChannel, key);
			}
			pipe.sync();
		}
	}

	public void remove(String key) {
		byte[] bKey = SafeEncoder.encode(key);
		try {
			jedis.del(new byte[][]{bKey});
		} catch(Exception ex) {
			this.reconnect();
			jedis.del(new byte[][]{bKey});
		}
	}
	
	public void remove(Collection<String> keys) {
		// An empty collection sends nothing, because Redis DEL needs at least one key.
		if (keys.isEmpty()) {
			return;
		}
		byte[][] bKeys = encodeKeys(keys);
		try {
			jedis.del(bKeys);
		} catch(Exception ex) {
			this.reconnect();
			jedis.del(bKeys);
		}
	}
	
}
