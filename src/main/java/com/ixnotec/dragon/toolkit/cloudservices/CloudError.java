package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * Why a registration or sign-in with the cloud failed: one of the types below, or an HTTP status
 * with the server's answer.
 */
public class CloudError {
	public static final short TYPE_HTTP = 0;
	public static final short TYPE_BAD_RESPONSE = 1;
	public static final short TYPE_NO_THIRD_PARTY_LOGIN = 2;
	public static final short TYPE_CACHE_WRITE = 3;
	public static final short TYPE_TIMEOUT = 4;
	public static final short TYPE_SERVER = 5;

	private final short type;
	private final int httpStatus;
	private final String response;

	public CloudError(short type) {
		this.type = type;
		this.httpStatus = 0;
		this.response = null;
	}

	public CloudError(int httpStatus, String response) {
		this.type = TYPE_HTTP;
		this.httpStatus = httpStatus;
		this.response = response;
	}

	public short getType() {
		return type;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	@Override
	public String toString() {
		return type == TYPE_HTTP ? "CloudError(HTTP " + httpStatus + ": " + response + ")" : "CloudError(" + type + ")";
	}
}
