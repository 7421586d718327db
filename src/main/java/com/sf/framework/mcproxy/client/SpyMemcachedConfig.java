package com.sf.framework.mcproxy.client;

public class SpyMemcachedConfig extends MemcachedConfig {

	/**
	 * "binary" selects the binary protocol; anything else the text protocol.
	 */
	private String protocol;

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
}
