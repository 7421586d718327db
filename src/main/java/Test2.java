/*
 * Two threads race over one client: the first builds an xmemcached client when none exists, under
 * the Test2.class lock, and loops set and get, while the second keeps taking the client out of the
 * shared slot and shutting it down.
 */
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.exception.MemcachedException;
import net.rubyeye.xmemcached.utils.AddrUtil;

public class Test2 {

	
	
	public static void main(String[] args) throws IOException, TimeoutException, InterruptedException, MemcachedException{
		// A one-element array gives both anonymous classes a shared slot they can change, since
		// captured locals must be effectively final.
		final MemcachedClient[] client = new MemcachedClient[1];
		new Thread(new Runnable() {
			public void run() {
				while(true) {
					try {
						MemcachedClient mc = null;
						synchronized (Test2.class) {
							if(client[0] == null){
								MemcachedClientBuilder builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(System.getProperty("servers", "10.0.14.63:11211")));
								client[0] = builder.build();
							}
							mc = client[0];
						}
						String k = "ccc";
						
						mc.set(k,0, 111);
						
						mc.get(k);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
		
		new Thread(new Runnable() {
			public void run() {
				while(true) {
					try {
						MemcachedClient mc2 = null;
						synchronized (Test2.class) {
							mc2 = client[0];
							// Emptying the slot makes the first thread build a fresh client on its
							// next pass.
							client[0] = null;
						}
						if(mc2 != null){
							mc2.shutdown();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
		
	}
}
