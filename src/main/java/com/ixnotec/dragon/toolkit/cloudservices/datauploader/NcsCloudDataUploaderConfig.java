package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

/**
 * The upload settings of an {@link NcsCloudDataUploader}, with the NCS upload command.
 */
public class NcsCloudDataUploaderConfig extends CloudDataUploaderConfig {
	public NcsCloudDataUploaderConfig() {
		commandId = "NCS_DATA_UPLOAD_CMD";
	}
}
