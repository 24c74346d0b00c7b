package com.ixnotec.dragon.toolkit.cloudservices.datadownloader;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.cloudservices.datadownloader.NcsCloudDataDownloader.ResumePoint;
import com.ixnotec.dragon.toolkit.core.data.Data.Dictionary;
import com.ixnotec.dragon.toolkit.core.data.Data.Sequence;
import com.ixnotec.dragon.toolkit.oem.platform.json.JsonMap;
import com.ixnotec.dragon.toolkit.oem.platform.FileManager;
import com.ixnotec.dragon.toolkit.oem.platform.JsonSerializable;
import com.ixnotec.dragon.toolkit.oem.platform.AppContext;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;
import com.ixnotec.dragon.toolkit.oem.impl.FileManagerOem;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NcsPersistentDownloader {
	public static enum Status {
		COMPLETED, DOWNLOAD_IN_PROGRESS, SOFT_ERROR, HARD_ERROR
	}

	public static class Downloadable {
		public final String id;
		public final int chunkId;
		public final boolean newVersion;
		public final Sequence chunk;
		final ResumePoint resumePoint;

		private Downloadable(String id, int chunkId, boolean newVersion, Sequence chunk, ResumePoint rp) {
            this.id = id;
			this.chunkId = chunkId;
			this.newVersion = newVersion;
			this.chunk = chunk;
			this.resumePoint = rp;
		}

	}

	public interface PersistentDownloadListener {
		void onDone(NcsPersistentDownloader d, Downloadable chunk, float progress, Status s);
	}

	private final NcsCloudDataDownloader downloader;

	private static final class ResumePointMap extends Hashtable<NcsDownloadRequest, ResumePoint> implements JsonSerializable {
		@Override
        public final JSONObject toJSON() {
			JSONArray a = new JSONArray();
			// Only the values are written. fromJSON rebuilds each key from rp.request, so every
			// entry must be keyed by its own point's request, which commit() keeps true.
			for (ResumePoint i : this.values()) {
				a.put(i.toJSON());
			}
			
			JsonMap o = new JsonMap();
			o.tryPut("rps_array", a);
			return o;
		}

		public static ResumePointMap fromJSON(JsonMap o) throws JSONException {
			Preconditions.checkNotNull("o", o);

			ResumePointMap d = new ResumePointMap();
			JSONArray a = o.getJSONArray("rps_array");

			for (int i = 0; i < a.length(); i++) {
				ResumePoint rp = ResumePoint.createFromJSON(a.getJSONObject(i));
				d.put(rp.request, rp);
			}

			return d;
		}
	}

	private ResumePointMap resumePoints;
	
	private FileManager fileStore;
	
	/**
	 * Creates an NcsPersistentDownloader with the default configuration.
	 * @param cloudServices The CloudServices instance to download with
	 */
	public NcsPersistentDownloader(CloudServices cloudServices) {
		this.resumePoints = null;
		this.downloader = new NcsCloudDataDownloader(cloudServices);
		// Resume points are read from disk synchronously during construction.
		this.loadResumePoints(cloudServices.getContext().getAppContext());
	}

	/**
	 * Creates an NcsPersistentDownloader with a custom configuration.
	 * @param cloudServices The CloudServices instance to download with
	 * @param configuration A configuration object 
	 */
	public NcsPersistentDownloader(CloudServices cloudServices, NcsCloudDataDownloaderConfig configuration) {
		this.resumePoints = null;
		this.downloader = new NcsCloudDataDownloader(cloudServices, configuration);
		this.loadResumePoints(cloudServices.getContext().getAppContext());
	}

	private void loadResumePoints(AppContext context) {
		this.fileStore = new FileManagerOem(context, "persistent_downloader");
		if (fileStore.exists2("rps.save")) {
			int fl = fileStore.length("rps.save");
			FileInputStream fis = fileStore.openInput("rps.save");
			
			byte[] buffer = new byte[fl];
			try {
				fis.read(buffer);
				this.resumePoints = ResumePointMap.fromJSON(new JsonMap(new String(buffer, "UTF-8")));
				
			} catch (Exception e) {
				Logger.warn(this, "Exception thrown while accessing saved resume points:" + e);
			}

			try {
				fis.close();
			} catch (IOException ioe) {
			}
		}

		if (this.resumePoints == null) {
			this.resumePoints = new ResumePointMap();
		}

		Logger.debug(this, "loadResumePoints() _resumePoints:" + this.resumePoints);
	}

	private void saveResumePoints() {
		FileOutputStream fos = fileStore.openOutput("rps.save");

		try {
			fos.write(this.resumePoints.toJSON().toString().getBytes());
			fos.close();
			
		} catch (IOException e) {
			try {
				fos.close();
			} catch (IOException ioe) {
			}

			// failed partial write, disregard it
			fileStore.delete2("rps.save");
			if (fileStore.exists2("rps.save")) {
				Logger.warn(this, "saveResumePoints(): cleaning up unsuccessful saved resume points failed!!! (rps.save)");
			}
		}
	}

	/**
	 * Download, or resume downloading, data according to a request. If a resume point was committed for the
	 * request, the download continues from it. On success a new chunk of data may be available; the application
	 * may then merge this new data into its data object and call {@link #commit(Downloadable)}.
	 * 
	 * @param request The data request to download and associate with.
	 * @param listener A listener for download progress.
	 */
    public void download(final NcsDownloadRequest request, final PersistentDownloadListener listener) {
		Preconditions.checkNotNull("request", request);
		Preconditions.checkNotNull("downloadListener", listener);

		final NcsCloudDataDownloader.DownloadListener resumeListener = new NcsCloudDataDownloader.DownloadListener() {
			@Override
            public final void onSuccess(NcsCloudDataDownloader downloader, TransactionResult result, ResumePoint resumePoint) {
                // This stays the status unless an action below changes it.
                Status downloadStatus = Status.HARD_ERROR;

				Downloadable data = null;
				float progress = -1f;

				// A negative state skips parsing, so the listener receives null data, progress -1
				// and HARD_ERROR.
				if (resumePoint.state >= 0) {
					try {
						Dictionary dict = result.getContents();

						Sequence actions = dict.getSequence("actions");
						Sequence contents = dict.getSequence("data");

						boolean newVersion = false;

						// Actions apply in order, so the last of request_more or complete decides
						// the status. If neither appears, the status stays HARD_ERROR even though
						// data is still built.
						for (int i = 0; i < actions.size(); i++) {
							String action = actions.getString(i).value;

							if (action.equals("purge_all")) {
								newVersion = true;
							} else if (action.equals("request_more")) {
								downloadStatus = Status.DOWNLOAD_IN_PROGRESS;
							} else if (action.equals("complete")) {
								downloadStatus = Status.COMPLETED;
							}
						}

						// Float division never throws here; a total of 0 yields NaN or Infinity
						// instead. With position 300 and total 1200, progress is 0.25.
						progress = (float) resumePoint.position / (float) resumePoint.total;

						// chunkId hashes version, position and contents, so the same chunk fetched
						// again from the same resume point gets the same id.
						data = new Downloadable(request.id, Arrays.hashCode(new Object[] { resumePoint.version, resumePoint.position,
								contents }), newVersion, contents, resumePoint);
					} catch (Exception e) {
						Logger.error(this, "Error parsing the transaction result when downloading data", e);
						downloadStatus = Status.HARD_ERROR;
					}
				}


				listener.onDone(NcsPersistentDownloader.this, data, progress, downloadStatus);
			}

			@Override
			public final void onError(NcsCloudDataDownloader downloader, TransactionError error, ResumePoint resumePoint) {
				Status status;

				// Connection errors and timeouts map to SOFT_ERROR, and every other type maps to
				// HARD_ERROR.
				// Data is always null here.
				switch (error.getType()) {
					case TransactionError.CONNECTION_ERROR:
					case TransactionError.TIMEOUT: {
						status = Status.SOFT_ERROR;
						break;
					}

					default: {
						status = Status.HARD_ERROR;
						break;
					}
				}

				listener.onDone(NcsPersistentDownloader.this, null, (float) resumePoint.position / (float) resumePoint.total, status);
			}
		};

		ResumePoint rp;

		// Only commit() advances the stored point, so downloading again without committing
		// re-fetches the same chunk.
		if ((rp = this.resumePoints.get(request)) == null) {
			this.downloader.download(request, resumeListener);
		} else {
			this.downloader.download(rp, resumeListener);
		}
	}

	/**
	 * Stores the resume point of the given downloadable on disk, so that later downloads of its request
	 * continue from it.
	 * 
	 * @param result The downloadable object to commit.
	 */
	public void commit(final Downloadable result) {
		// The whole map is rewritten to disk on each commit. Hashtable throws on null keys or
		// values, and a null result throws before anything is saved.
		this.resumePoints.put(result.resumePoint.request, result.resumePoint);
		this.saveResumePoints();
	}

	/**
	 * Cancel the current download.
	 */
	public void cancel() {
		this.downloader.cancel();
	}

	/**
	 * Clear the stored download progress for this request.
	 * @param request The request whose resume point is removed
	 */
	public void clear(final NcsDownloadRequest request) {
		this.resumePoints.remove(request);
		this.saveResumePoints();
	}

	/**
	 * Clear all association between downloads and this downloader. The persistent report file 
	 * is immediately reset.
	 */
	public void clearAll() {
		this.resumePoints.clear();
		this.saveResumePoints();
	}
}
