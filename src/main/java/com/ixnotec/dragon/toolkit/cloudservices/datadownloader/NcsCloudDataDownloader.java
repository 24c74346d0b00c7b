package com.ixnotec.dragon.toolkit.cloudservices.datadownloader;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.platform.JsonSerializable;
import com.ixnotec.dragon.toolkit.oem.platform.json.JsonMap;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads data the server holds, one chunk per call. A request starts from the beginning; a
 * {@link ResumePoint} continues after the chunk it was returned with. The server answers the
 * chunk ("data"), its "actions" ("purge_all" when the data changed version and starts over,
 * "request_more" or "complete"), and the new "position", "total" and "version". After
 * {@link #cancel()} the listener hears nothing more.
 */
public class NcsCloudDataDownloader {
	public interface DownloadListener {
		void onSuccess(NcsCloudDataDownloader downloader, TransactionResult result, ResumePoint resumePoint);

		void onError(NcsCloudDataDownloader downloader, TransactionError error, ResumePoint resumePoint);
	}

	/** Where a download stands: after which item, of how many, of which version of the data. */
	public static class ResumePoint implements JsonSerializable {
		public static final int STATE_ERROR = -1;
		public static final int STATE_MORE = 0;
		public static final int STATE_COMPLETE = 1;

		public final int state;
		public final int position;
		public final int total;
		public final String version;
		public final NcsDownloadRequest request;

		public ResumePoint(int state, int position, int total, String version, NcsDownloadRequest request) {
			this.state = state;
			this.position = position;
			this.total = total;
			this.version = version;
			this.request = request;
		}

		@Override
		public JSONObject toJSON() {
			JsonMap json = new JsonMap();
			json.tryPut("state", state);
			json.tryPut("position", position);
			json.tryPut("total", total);
			json.tryPut("version", version);
			json.tryPut("id", request.id);
			return json;
		}

		public static ResumePoint createFromJSON(JSONObject json) throws JSONException {
			return new ResumePoint(json.getInt("state"), json.getInt("position"), json.getInt("total"),
					json.optString("version", null), new NcsDownloadRequest(json.getString("id")));
		}

		@Override
		public String toString() {
			return "ResumePoint" + toJSON();
		}
	}

	private static final int TIMEOUT_MS = 40000;

	private final CloudServices cloudServices;
	private final NcsCloudDataDownloaderConfig config;
	private Transaction transaction;

	public NcsCloudDataDownloader(CloudServices cloudServices) {
		this(cloudServices, new NcsCloudDataDownloaderConfig());
	}

	public NcsCloudDataDownloader(CloudServices cloudServices, NcsCloudDataDownloaderConfig config) {
		Preconditions.checkNotNull("cloudServices", cloudServices);
		Preconditions.checkNotNull("config", config);
		this.cloudServices = cloudServices;
		this.config = config;
	}

	public void download(NcsDownloadRequest request, DownloadListener listener) {
		download(new ResumePoint(ResumePoint.STATE_MORE, 0, 0, null, request), listener);
	}

	/** Downloads the chunk after the resume point; a new download cancels the one running. */
	public void download(final ResumePoint from, final DownloadListener listener) {
		Preconditions.checkNotNull("resumePoint", from);
		Preconditions.checkNotNull("listener", listener);
		cancel();
		Data.Dictionary request = new Data.Dictionary();
		request.put("id", from.request.id);
		request.put("position", from.position);
		request.put("version", from.version != null ? from.version : "");
		request.put("max_items", config.maxItemsPerChunk);

		transaction = new Transaction(config.commandId, null, new Transaction.Listener() {
			@Override
			public void onTransactionStarted(Transaction t) {
			}

			@Override
			public void onTransactionResult(Transaction t, TransactionResult result, boolean initializeOnly) {
				if (t != transaction || !result.isFinal()) {
					return;
				}
				transaction = null;
				listener.onSuccess(NcsCloudDataDownloader.this, result, nextResumePoint(from, result.getContents()));
			}

			@Override
			public void onTransactionError(Transaction t, TransactionError error) {
				if (t != transaction) {
					return;
				}
				transaction = null;
				listener.onError(NcsCloudDataDownloader.this, error, from);
			}
		}, TIMEOUT_MS);
		transaction.addParam(new DictionaryParam("DOWNLOAD_REQUEST", request));
		transaction.finish();
		cloudServices.addTransaction(transaction, config.priority);
	}

	public void cancel() {
		if (transaction != null) {
			Transaction t = transaction;
			transaction = null;
			t.cancel();
		}
	}

	/** The point after the chunk a result holds; an error state when the result lacks its fields. */
	static ResumePoint nextResumePoint(ResumePoint from, Data.Dictionary contents) {
		Data.Integer position = contents.getInt("position");
		Data.Integer total = contents.getInt("total");
		Data.String version = contents.getString("version");
		Data.Sequence actions = contents.getSequence("actions");
		if (position == null || total == null || version == null || actions == null) {
			return new ResumePoint(ResumePoint.STATE_ERROR, from.position, from.total, from.version, from.request);
		}
		int state = ResumePoint.STATE_MORE;
		for (int i = 0; i < actions.size(); i++) {
			Data.String action = actions.getString(i);
			if (action != null && action.value.equals("complete")) {
				state = ResumePoint.STATE_COMPLETE;
			}
		}
		return new ResumePoint(state, position.value, total.value, version.value, from.request);
	}
}
