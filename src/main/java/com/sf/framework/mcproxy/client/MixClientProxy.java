/*
 * Combines a master and a backup MCClient behind one MCClient. Every setter and constructor
 * rebuilds mixProxy: a MixBothOperClient when bothOper is true and both clients exist, otherwise a
 * MixSingleOperClient over the non-null ones, master first. All operations are forwarded to
 * mixProxy except isEnable and setEnable, which use this object's own flag. Before a rebuild, the
 * wrapped clients have their daemon flag cleared and are removed from MCProxyDaemon.
 */
package com.sf.framework.mcproxy.client;

import com.sf.framework.mcproxy.domain.MCProxyException;
import com.sf.framework.mcproxy.monitor.MCProxyDaemon;
import com.sf.framework.mcproxy.monitor.MCProxyMonitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 混合mc的客户端操作
 */
public class MixClientProxy implements MCClient {

	/**
	 * Always placed first in the array passed to the wrapper.
	 */
	private MCClient master;

	private MCClient backup;

	private MCClient mixProxy;

	/**
	 * False by default, so both clients go to MixSingleOperClient unless this is turned on.
	 */
	private boolean bothOper = false;
	
	/**
	 * Kept apart from mixProxy: setting it does not enable or disable the wrapped clients.
	 */
	private boolean enable = true;

	/**
	 * Leaves mixProxy null; every forwarded call fails until setMaster or setBackup has run.
	 */
	public MixClientProxy() {
	}

	/**
	 * Builds the wrapper at once; a null argument leaves that client out of the group.
	 */
	public MixClientProxy(MCClient master, MCClient backup) {
		this.master = master;
		this.backup = backup;
		initMixProxy();
	}

	public MixClientProxy(MCClient master, MCClient backup, boolean bothOper) {
		this.master = master;
		this.backup = backup;
		this.bothOper = bothOper;
		initMixProxy();
	}

	public void setMaster(MCClient master) {
		this.master = master;
		initMixProxy();
	}

	public void setBackup(MCClient backup) {
		this.backup = backup;
		initMixProxy();
	}

	/**
	 * Turning this on with only one client set still yields a MixSingleOperClient.
	 */
	public void setBothOper(boolean bothOper) {
		this.bothOper = bothOper;
		initMixProxy();
	}

	/**
	 * 设置mixProxy
	 */
	private void initMixProxy() {
		// Every setter rebuilds the wrapper, so setting master and backup separately builds an
		// intermediate one. It is only taken off the daemon: the clients it wraps are reused below.
		if (this.mixProxy != null) {
			MCProxyDaemon.deRegister(this.mixProxy);
		}
		
		// Because the daemon flag is cleared here, a later rebuild skips clients that were already
		// removed.
		deRegister(master);
		deRegister(backup);

		// Both-operation mode needs both clients; otherwise the non-null ones go, master first, to
		// MixSingleOperClient. With neither set, mixProxy stays null.
		if (this.bothOper && (master != null) && (backup != null)) {
			// Each new MixBothOperClient registers itself with MCProxyDaemon in its constructor,
			// which the deRegister of the old wrapper above balances.
			this.mixProxy = new MixBothOperClient(master, backup);
			
		} else {
			List<MCClient> list = new ArrayList<MCClient>();
			if (master != null) {
				list.add(master);
			}
			if (backup != null) {
				list.add(backup);
			}
			this.mixProxy = list.isEmpty() ? null
					: new MixSingleOperClient(list.toArray(new MCClient[list.size()]));
			
		}
	}
	
	/**
	 * Acts only on a non-null client whose config reports daemon mode; getMemcachedConfig must not
	 * return null.
	 */
	private void deRegister(MCClient client) {
		if(client != null && client.getMemcachedConfig().isDaemon()){
			client.getMemcachedConfig().setDaemon(false);
			MCProxyDaemon.deRegister(client);
		}
	}

	@Override
	public void commit() {
		this.mixProxy.commit();
	}

	@Override
	public long decr(String key, int exp) {
		return this.mixProxy.decr(key, exp);
	}

	@Override
	public boolean delete(String key) throws MCProxyException {
		return this.mixProxy.delete(key);
	}

	@Override
	public void delete(Collection<String> keyCollections) throws MCProxyException {
		this.mixProxy.delete(keyCollections);
	}

	@Override
	public void deleteWithNoReply(String key) throws MCProxyException {
		this.mixProxy.deleteWithNoReply(key);
	}

	@Override
	public boolean existKey(String key) throws MCProxyException {
		return this.mixProxy.existKey(key);
	}

	@Override
	public <T> T get(String key) throws MCProxyException {
		return this.mixProxy.get(key);
	}

	@Override
	public <T> T get(String key, Callable<T> callable) throws MCProxyException {
		return this.mixProxy.get(key, callable);
	}

	@Override
	public <T> Map<String, T> get(Collection<String> keyCollections) throws MCProxyException {
		return this.mixProxy.get(keyCollections);
	}

	@Override
	public <T> Map<String, T> get(Collection<String> keyCollections, long millis) throws MCProxyException {
		return this.mixProxy.get(keyCollections, millis);
	}

	@Override
	public Collection<String> getKeys() throws MCProxyException {
		return this.mixProxy.getKeys();
	}

	@Override
	public Collection<String> getKeys(String key) throws MCProxyException {
		return this.mixProxy.getKeys(key);
	}

	@Override
	public Object getMemcachedClient() {
		// With MixBothOperClient this is the active MCClient, not a library client.
		return this.mixProxy.getMemcachedClient();
	}

	@Override
	public MemcachedConfig getMemcachedConfig() {
		// Config and monitor come from the wrapper, so with MixBothOperClient they follow the
		// active client.
		return this.mixProxy.getMemcachedConfig();
	}

	@Override
	public MCProxyMonitor getMonitor() {
		return this.mixProxy.getMonitor();
	}

	@Override
	public Collection<String> getSubscribeKeys() {
		return this.mixProxy.getSubscribeKeys();
	}

	@Override
	public long incr(String key, int exp) {
		return this.mixProxy.incr(key, exp);
	}

	@Override
	public String pop(String queueName) {
		return this.mixProxy.pop(queueName);
	}

	@Override
	public void push(String queueName, String value) {
		this.mixProxy.push(queueName, value);
	}

	@Override
	public void reconnect() {
		this.mixProxy.reconnect();
	}

	@Override
	public boolean set(String key, int exp, Serializable value) throws MCProxyException {
		return this.mixProxy.set(key, exp, value);
	}

	@Override
	public void set(Map<String, ? extends Serializable> keyvalues, int exp) {
		this.mixProxy.set(keyvalues, exp);
	}

	@Override
	public void setWithNoReply(String key, int exp, Serializable value) throws MCProxyException {
		this.mixProxy.setWithNoReply(key, exp, value);
	}

	@Override
	public void shutdown() {
		this.mixProxy.shutdown();
	}

	@Override
	public boolean testing() {
		// With MixBothOperClient this probe can disable clients and switch the active one.
		return this.mixProxy.testing();
	}

	@Override
	public boolean isEnable() {
		return this.enable;
	}

	@Override
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	
}
