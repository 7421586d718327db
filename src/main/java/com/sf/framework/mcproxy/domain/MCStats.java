package com.sf.framework.mcproxy.domain;

/**
 * Usage of one cache server: its address, the bytes it holds and its item count.
 */
public class MCStats {

	private String address;

	private long bytes;

	private long curr_items;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public long getBytes() {
		return bytes;
	}

	public void setBytes(long bytes) {
		this.bytes = bytes;
	}

	public long getCurr_items() {
		return curr_items;
	}

	public void setCurr_items(long curr_items) {
		this.curr_items = curr_items;
	}
}
