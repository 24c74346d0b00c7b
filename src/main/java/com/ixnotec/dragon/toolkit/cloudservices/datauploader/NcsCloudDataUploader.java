package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.core.data.Data.Dictionary;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.WordList;

/**
 * A {@link CloudDataUploader} for the NCS grammar depot: each list is sent with its language, and
 * the outcome comes as a {@link Status} after the server's own answer.
 */
public class NcsCloudDataUploader extends CloudDataUploader {
	public enum Status {
		SUCCESS, SUCCESS_NOTHING_TO_UPLOAD, FAILURE
	}

	public interface UploadListener {
		void onDone(NcsCloudDataUploader uploader, Status status, String grammarId, long retryTimeMs);

		void onServerResult(NcsCloudDataUploader uploader, String grammarId, TransactionResult result);

		void onServerError(NcsCloudDataUploader uploader, String grammarId, TransactionError error);
	}

	public interface DeleteListener {
		void onDone(NcsCloudDataUploader uploader, Status status);

		void onServerResult(NcsCloudDataUploader uploader, TransactionResult result);

		void onServerError(NcsCloudDataUploader uploader, TransactionError error);
	}

	private final NcsCloudDataUploaderConfig config;

	/** @param fileManager the application's files; the lists' checksums are kept by the lists themselves */
	public NcsCloudDataUploader(CloudServices cloudServices, NcsCloudDataUploaderConfig config, FileManager fileManager) {
		super(cloudServices, config);
		this.config = config;
	}

	/**
	 * @param language The cloud language of the list
	 * @param forceFullUpdate True to send the whole list, replacing what the server holds
	 */
	public void uploadData(String id, String type, String language, WordList wordList, boolean forceFullUpdate,
			final UploadListener listener) {
		Dictionary attributes = new Dictionary();
		if (language != null) {
			attributes.put("language", language);
		}
		upload(id, type, attributes, wordList, config.maxItemsPerBlock, forceFullUpdate, config.priority,
				new CloudDataUploader.UploadListener() {
					@Override
					public void onSuccess(CloudDataUploader uploader, TransactionResult result, String grammarId, boolean noChanges) {
						if (result != null) {
							listener.onServerResult(NcsCloudDataUploader.this, grammarId, result);
						}
						listener.onDone(NcsCloudDataUploader.this, noChanges ? Status.SUCCESS_NOTHING_TO_UPLOAD : Status.SUCCESS, grammarId, 0);
					}

					@Override
					public void onError(CloudDataUploader uploader, TransactionError error, String grammarId) {
						listener.onServerError(NcsCloudDataUploader.this, grammarId, error);
						listener.onDone(NcsCloudDataUploader.this, Status.FAILURE, grammarId, 0);
					}
				});
	}

	public void deleteAll(final DeleteListener listener) {
		deleteAll(new CloudDataUploader.DeleteListener() {
			@Override
			public void onSuccess(CloudDataUploader uploader, TransactionResult result) {
				listener.onServerResult(NcsCloudDataUploader.this, result);
				listener.onDone(NcsCloudDataUploader.this, Status.SUCCESS);
			}

			@Override
			public void onError(CloudDataUploader uploader, TransactionError error) {
				listener.onServerError(NcsCloudDataUploader.this, error);
				listener.onDone(NcsCloudDataUploader.this, Status.FAILURE);
			}
		});
	}
}
