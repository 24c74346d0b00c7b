package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * Asks the server to keep (or not) a call log of the session's transactions.
 */
public class CalllogConfig extends NMTConfig {
	public final boolean enabled;

	public CalllogConfig(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	String getName() {
		return "calllog";
	}

	@Override
	Object getValue() {
		return enabled;
	}
}
