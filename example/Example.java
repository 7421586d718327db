import com.sf.framework.mcproxy.client.MixClientProxy;
import com.sf.framework.mcproxy.client.SpyMemcachedClientProxy;
import com.sf.framework.mcproxy.client.SpyMemcachedConfig;
import com.sf.framework.mcproxy.client.redis.RedisClientProxy;

/**
 * Writes one value through a MixClientProxy to the local memcached and Redis, then reads it back
 * from each.
 */
public class Example {

	public static void main(String[] args) {
		SpyMemcachedConfig config = new SpyMemcachedConfig();
		config.setServers("127.0.0.1:11211");
		SpyMemcachedClientProxy memcached = new SpyMemcachedClientProxy(config);
		RedisClientProxy redis = new RedisClientProxy();
		redis.setServers("127.0.0.1:6379:1");

		// bothOper: every write goes to master and backup
		MixClientProxy proxy = new MixClientProxy(memcached, redis, true);
		proxy.set("example_key", 0, "hello");
		System.out.println("memcached: " + memcached.get("example_key"));
		System.out.println("redis: " + redis.get("example_key"));
		proxy.shutdown();
	}
}
