package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * One optional setting of the cloud connection, handed to {@link CloudConfig} in a list and sent
 * to the server when the connection opens.
 */
public abstract class NMTConfig {
	/** The name and value the server receives for this setting. */
	abstract String getName();

	abstract Object getValue();
}
