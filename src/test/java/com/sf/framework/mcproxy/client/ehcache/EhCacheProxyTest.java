package com.sf.framework.mcproxy.client.ehcache;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class EhCacheProxyTest {

	/**
	 * The off-heap tier needs the enterprise edition and a licence key, which this build has not.
	 */
	@Test
	public void setNeedsTheEnterpriseEdition() {
		try {
			new EhCacheProxy().set("key", 0, "value");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(
					"You must use an enterprise version of Ehcache to successfully enable overflowToOffHeap"));
		}
	}
}
