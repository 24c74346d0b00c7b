package com.ixnotec.dragon.toolkit.cloudservices.datadownloader;

/**
 * How an {@link NcsCloudDataDownloader} downloads: the command, the most items per chunk and the
 * transactions' priority.
 */
public class NcsCloudDataDownloaderConfig {
	public String commandId = "NCS_DATA_DOWNLOAD_CMD";
	public int maxItemsPerChunk = 500;
	public int priority = 0;
}
