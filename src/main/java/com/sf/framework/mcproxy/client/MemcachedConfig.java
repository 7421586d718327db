package com.sf.framework.mcproxy.client;

/**
 * 客户端公共配置
 */
public class MemcachedConfig {

	/**
	 * Space-separated "host:port" entries; Redis takes "host:port:weight".
	 */
	private String servers;

	/**
	 * Clients register with MCProxyDaemon unless this is turned off.
	 */
	private boolean daemon = true;

	/**
	 * Attempts per client in MixSingleOperClient and MixBothOperClient.
	 */
	private int retryCountWhenFail = 3;

	private boolean convertToBase64 = false;

	/**
	 * The key testing() writes.
	 */
	private String heartBeatKey = "mcproxy_heart_beat";

	/**
	 * Expiry of the value get(key, loader) caches.
	 */
	private int exp = 0;

	/**
	 * Milliseconds; zero or less keeps the library default.
	 */
	private long opTimeout = 0;

	public String getServers() {
		return servers;
	}

	public void setServers(String servers) {
		this.servers = servers;
	}

	public boolean isDaemon() {
		return daemon;
	}

	public void setDaemon(boolean daemon) {
		this.daemon = daemon;
	}

	public int getRetryCountWhenFail() {
		return retryCountWhenFail;
	}

	public void setRetryCountWhenFail(int retryCountWhenFail) {
		this.retryCountWhenFail = retryCountWhenFail;
	}

	public boolean isConvertToBase64() {
		return convertToBase64;
	}

	public void setConvertToBase64(boolean convertToBase64) {
		this.convertToBase64 = convertToBase64;
	}

	public String getHeartBeatKey() {
		return heartBeatKey;
	}

	public void setHeartBeatKey(String heartBeatKey) {
		this.heartBeatKey = heartBeatKey;
	}

	public int getExp() {
		return exp;
	}

	public void setExp(int exp) {
		this.exp = exp;
	}

	public long getOpTimeout() {
		return opTimeout;
	}

	public void setOpTimeout(long opTimeout) {
		this.opTimeout = opTimeout;
	}
}
