package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * Its presence in a {@link CloudConfig} carries the connection over TLS. The flag and the
 * certificate summary and data are handed to the server with the other settings.
 */
public class SSLConfig extends NMTConfig {
	public final boolean selfSigned;
	public final String certSummary;
	public final String certData;

	public SSLConfig(boolean selfSigned, String certSummary, String certData) {
		this.selfSigned = selfSigned;
		this.certSummary = certSummary;
		this.certData = certData;
	}

	@Override
	String getName() {
		return "ssl";
	}

	@Override
	Object getValue() {
		return selfSigned ? "self_signed" : "verified";
	}
}
