package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

/**
 * How a {@link CloudDataUploader} sends word lists: the command, the most items per data block (0
 * for no limit) and the transactions' priority.
 */
public class CloudDataUploaderConfig {
	public String commandId = "NVC_DATA_UPLOAD_CMD";
	public int maxItemsPerBlock = 500;
	public int priority = 0;
}
