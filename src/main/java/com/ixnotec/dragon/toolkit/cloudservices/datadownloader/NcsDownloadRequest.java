package com.ixnotec.dragon.toolkit.cloudservices.datadownloader;

/**
 * Names the data to download: the id under which the server holds it.
 */
public class NcsDownloadRequest {
	public final String id;

	public NcsDownloadRequest(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof NcsDownloadRequest && ((NcsDownloadRequest) other).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return "NcsDownloadRequest(" + id + ")";
	}
}
