/*
 * Manual runs against memcached: main runs only test1, which fills a server through
 * XMemcachedClientProxy with numbered keys, while test2 drives an xmemcached client directly with
 * a set and get every half second.
 */
import com.sf.framework.mcproxy.client.XMemcachedClientProxy;
import com.sf.framework.mcproxy.client.XMemcachedConfig;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.command.TextCommandFactory;
import net.rubyeye.xmemcached.utils.AddrUtil;

public class Test1 {

	public static void main(String[] args) throws Exception{
		test1();
	}
	
	public static void test1() {
		XMemcachedClientProxy proxy = new XMemcachedClientProxy();
		XMemcachedConfig config = (XMemcachedConfig) proxy.getMemcachedConfig();
		// Servers come from the servers system property, falling back to the built-in address.
		config.setServers(System.getProperty("servers", "10.0.14.63:22222"));
		config.setCommandFactory(new TextCommandFactory());
		config.setConvertToBase64(true);
		config.setOpTimeout(5000);
		config.setFailureMode(true);
		
		
		String key1 = "SSO_2574654Q32RFSADFAWEFSDFG";
		String value1 = "SSO_USER123456|2574654Q32RFSADFAWEFSDFG|TEST";
		int i = 0;
		// Each pass adds the counter to both key and value, so every key is new; an expiry of 0
		// means the entries do not expire in memcached.
		while(i < Integer.MAX_VALUE){
			proxy.set(key1+i, 0, value1+i);
			System.out.println(i++);
		}
	}
	
	public static void test2() throws Exception{
		MemcachedClientBuilder builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(System.getProperty("servers", "10.0.14.104:20000 10.0.14.104:20001")));
		builder.setCommandFactory(new TextCommandFactory());
		MemcachedClient client = builder.build();
		client.setFailureMode(true);
		
		String k = "key1";
		while(true) {
			// Any failure is printed and the loop goes on, so it keeps polling through server
			// outages.
			try {
				Thread.sleep(500);
				client.set(k, 0, "123");
				System.out.println(client.get(k));
			} catch (Exception e) {
				e.printStackTrace();
			}

		} 
	}
}
