/*
 * Queues writes (SET, MSET, EXPIRE, DEL and PUBLISH) on a Jedis pipeline and sends them once the
 * count of queued keys exceeds batchSize, or earlier whenever commit runs. Each read override
 * calls commit first, so it sees this instance's earlier writes. reconnect goes through the
 * overridden close and open, which reset the count and rebuild the pipeline on the new connection.
 */
package com.sf.framework.mcproxy.client.redis;

import com.sf.framework.mcproxy.domain.MCProxyException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import redis.clients.jedis.Pipeline;
import redis.clients.util.SafeEncoder;

public class PipeRedis extends BaseRedis {
	/**
	 * Field initializers run after the super constructor returns, so jedis is already connected
	 * here.
	 */
	private Pipeline pipeline = jedis.pipelined();
	private int batchSize;
	/**
	 * Counts keys queued since the last sync, not commands: one set with expire and publish adds
	 * 1.
	 */
	private int count;
	
	public PipeRedis(String host, int port, int db, int timeout, boolean encodeValue, int batchSize,
			String publishChannel, String subscribeChannel) {
		super(host, port, db, timeout, encodeValue, publishChannel, subscribeChannel);
		this.batchSize = batchSize;
		count = 0;
	}

	public void remove(String key) {
		byte[] bKey = SafeEncoder.encode(key);
		pipeline.del(new byte[][]{bKey});
		checkSync(1);
	}

	public void remove(Collection<String> keys) {
		if (keys != null && keys.size() > 0) {
			byte[][] bKeys = encodeKeys(keys);
			pipeline.del(bKeys);
			checkSync(keys.size());
		}
	}
	
	public void set(String key, Serializable object, int expire) {
		byte[] bValue = encode(object);
		byte[] bKey = SafeEncoder.encode(key);
		pipeline.set(bKey, bValue);
		if (expire > 0) {
			pipeline.expire(bKey, expire);
		}
		if (this.publishChannel != null) {
			// The publish is queued as well, so subscribers are notified only when the batch is
			// synced.
			pipeline.publish(this.publishChannel, key);
		}
		checkSync(1);
	}

	public void set(Map<String, ? extends Serializable> values, int expire) {
		if (values == null || values.size() == 0) {
			return;
		}
		byte[][] bs = new byte[values.size() * 2][];
		int i = 0;
		for (Map.Entry<String, ? extends Serializable> entry: values.entrySet()) {
			bs[i++] = SafeEncoder.encode(entry.getKey());
			bs[i++] = encode(entry.getValue());
		}
		pipeline.mset(bs);
		if (expire > 0) {
			// keys sit at the even positions of the key/value array
			i = 0;
			for (byte[] b : bs) {
				if (i++ % 2 == 0) {
					pipeline.expire(b, expire);
				}
			}
		}
		if (this.publishChannel != null) {
			for (String key : values.keySet()) {
				this.pipeline.publish(this.publishChannel, key);
			}
		}
		// With batchSize 100, a 101-entry map brings count to 101 and syncs at once.
		checkSync(values.size());
	}

	@Override
	public Serializable get(String key) {
		this.commit();
		return super.get(key);
	}

	@Override
	public Map<String, Serializable> get(Collection<String> keys) {
		this.commit();
		return super.get(keys);
	}

	@Override
	public Collection<String> keys() {
		this.commit();
		return super.keys();
	}

	@Override
	public Collection<String> keys(String pattern) {
		this.commit();
		return super.keys(pattern);
	}

	private void checkSync(int step) {
		count += step;
		// The test is strict: with batchSize 2, the third single-key write triggers the sync.
		if (count > batchSize) {
			try {
				pipeline.sync();
				count = 0;
			} catch(Exception ex) {
				// The pending pipeline is discarded along with the old connection, and close()
				// inside reconnect resets count to 0 before the error is rethrown.
				this.reconnect();
				throw new MCProxyException(ex);
			}
		}
	}
	
	@Override
	public synchronized void commit() {
		if (count > 0) {
			try {
				pipeline.sync();
				count = 0;
			} catch(Exception ex) {
				this.reconnect();
				throw new MCProxyException(ex);
			}
		}
	}
	
	@Override
	public void close() {
		// quit() in super.close() still sends the queued commands; count restarts so that
		// testRedis opens a new pipeline.
		this.pipeline = null;
		count = 0;
		super.close();
	}

	@Override
	protected void open() {
		super.open();
		pipeline = jedis.pipelined();
	}

	@Override
	public boolean testRedis() {
		boolean ok = true;
		// While commands are queued, no ping is sent and true is returned.
		if (count == 0) {
			ok = super.testRedis();
			// pipeline is null only after an outside call to close(); reopening restores both the
			// connection and the pipeline.
			if (this.pipeline == null) {
				this.close();
				this.open();
			}
		}
		return ok;
	}
	
}
