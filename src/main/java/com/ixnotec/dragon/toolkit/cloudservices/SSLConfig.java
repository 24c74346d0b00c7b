package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.impl.HttpRequestImpl;

/**
 * Its presence in a {@link CloudConfig} carries the connection and the sign-in over TLS. The flag
 * says that the server's certificate may be self-signed; a certificate (PEM) given as the summary,
 * as a session gives it, is trusted in place of the device's CAs and of any other self-signed one.
 * The flag is handed to the server with the other settings.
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

	/** The trust for {@link HttpRequestImpl#trusting}: this certificate, else self-signed ones too. */
	final String trust() {
		return (selfSigned ? HttpRequestImpl.SELF_SIGNED : "") + (certSummary != null ? certSummary : "");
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
