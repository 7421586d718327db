/*
 * xmemcached-only settings that XMemcachedClientProxy applies to the builder on each build.
 */
package com.sf.framework.mcproxy.client;

import net.rubyeye.xmemcached.CommandFactory;

public class XMemcachedConfig extends MemcachedConfig {

	/**
	 * Null keeps xmemcached's default.
	 */
	private CommandFactory commandFactory;

	/**
	 * Passed to builder.setFailureMode on every build; false unless set.
	 */
	private boolean failureMode;

	public CommandFactory getCommandFactory() {
		return commandFactory;
	}

	public void setCommandFactory(CommandFactory commandFactory) {
		this.commandFactory = commandFactory;
	}

	public boolean isFailureMode() {
		return failureMode;
	}

	public void setFailureMode(boolean failureMode) {
		this.failureMode = failureMode;
	}
}
