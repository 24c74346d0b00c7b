/*
 * Tests NcsPersistentDownloader on a five-item list uploaded in setUp, fetched two items per
 * chunk. Each download call reports once to a Report listener. A chunk counts as consumed only
 * after commit, and that committed point carries over to later calls and to a new downloader
 * instance. Further cases show that a changed server list restarts with newVersion set, that
 * cancel silences a pending request, that an unknown id gives HARD_ERROR, and that an unreachable
 * server gives SOFT_ERROR.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import static com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnotec.dragon.toolkit.cloudservices.CloudDataUploaderTest.Outcome;
import com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.MemoryWordList;
import com.ixnotec.dragon.toolkit.cloudservices.datadownloader.NcsCloudDataDownloaderConfig;
import com.ixnotec.dragon.toolkit.cloudservices.datadownloader.NcsDownloadRequest;
import com.ixnotec.dragon.toolkit.cloudservices.datadownloader.NcsPersistentDownloader;
import com.ixnotec.dragon.toolkit.cloudservices.datadownloader.NcsPersistentDownloader.Downloadable;
import com.ixnotec.dragon.toolkit.cloudservices.datadownloader.NcsPersistentDownloader.Status;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.CloudDataUploader;
import com.ixnotec.dragon.toolkit.speechkit.SKCloudConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class CloudDownloaderTest {
	private CloudServerStandIn server;
	private CloudServices cloudServices;
	/**
	 * Asks for the same id that CloudDataUploaderTest.upload writes to.
	 */
	private final NcsDownloadRequest request = new NcsDownloadRequest("songs");

	@Before
	public void setUp() throws Exception {
		server = new CloudServerStandIn();
		cloudServices = CloudTestSupport.connect(server);
		// With two items per chunk, the five items come as a-b, c-d, then e.
		CloudDataUploaderTest.upload(new CloudDataUploader(cloudServices), new MemoryWordList("a", "b", "c", "d", "e"), 0);
	}

	@After
	public void tearDown() {
		cloudServices.release();
		server.close();
	}

	/** The last report of a download. */
	static final class Report implements NcsPersistentDownloader.PersistentDownloadListener {
		Downloadable chunk;
		float progress;
		Status status;
		int count;

		public void onDone(NcsPersistentDownloader d, Downloadable chunk, float progress, Status status) {
			this.chunk = chunk;
			this.progress = progress;
			this.status = status;
			count++;
		}
	}

	private Report download(NcsPersistentDownloader downloader) throws InterruptedException {
		final Report report = new Report();
		downloader.download(request, report);
		// Returns after the first callback, so the fields hold that callback's values.
		waitUntil(() -> report.count > 0);
		return report;
	}

	/**
	 * Each call builds a fresh downloader; the committed state they share is not kept in the
	 * instance.
	 */
	private NcsPersistentDownloader downloader() {
		NcsCloudDataDownloaderConfig config = new NcsCloudDataDownloaderConfig();
		config.maxItemsPerChunk = 2;
		return new NcsPersistentDownloader(cloudServices, config);
	}

	@Test
	public void downloadsInChunksResumingFromCommittedPoint() throws Exception {
		NcsPersistentDownloader downloader = downloader();
		// Clears any progress left by earlier tests, so the download starts at the first chunk.
		downloader.clearAll();
		Report first = download(downloader);
		assertEquals(Status.DOWNLOAD_IN_PROGRESS, first.status);
		// Two of five items delivered gives 2 / 5 = 0.4.
		assertEquals(0.4f, first.progress, 0.001f);
		assertEquals("a", first.chunk.chunk.getString(0).value);
		assertEquals(2, first.chunk.chunk.size());

		// Without a commit the same chunk comes again.
		Report again = download(downloader);
		assertEquals(first.chunk.chunkId, again.chunk.chunkId);
		downloader.commit(again.chunk);

		// A new downloader resumes from the committed point kept on disk.
		NcsPersistentDownloader resumed = downloader();
		Report second = download(resumed);
		// The committed first chunk held a and b, so the resumed download starts at c.
		assertEquals("c", second.chunk.chunk.getString(0).value);
		resumed.commit(second.chunk);
		Report last = download(resumed);
		// The third chunk holds only e, reaching 5 / 5 = 1 and COMPLETED.
		assertEquals(Status.COMPLETED, last.status);
		assertEquals(1f, last.progress, 0.001f);
		assertEquals("e", last.chunk.chunk.getString(0).value);
		// The server list is unchanged since the first chunk, so this is not a new version.
		assertFalse(last.chunk.newVersion);
	}

	@Test
	public void changedDataStartsOverAndCancelReportsNothing() throws Exception {
		NcsPersistentDownloader downloader = downloader();
		downloader.clearAll();
		downloader.commit(download(downloader).chunk);

		// The list changes on the server: the next download starts over with a new version.
		CloudDataUploaderTest.upload(new CloudDataUploader(cloudServices), new MemoryWordList("x", "y", "z"), 0);
		Report changed = download(downloader);
		assertTrue(changed.chunk.newVersion);
		assertEquals("x", changed.chunk.chunk.getString(0).value);

		Report canceled = new Report();
		downloader.download(request, canceled);
		// Cancelling right after the request means the canceled listener never hears back, and the
		// downloader still serves the next request.
		downloader.cancel();
		Report after = download(downloader);
		assertEquals(0, canceled.count);
		assertNull(canceled.chunk);
		// With two items per chunk, the three new items give a first chunk of x and y, so the
		// download is still in progress.
		assertEquals(Status.DOWNLOAD_IN_PROGRESS, after.status);
	}

	@Test
	public void unknownDataIsAHardError() throws Exception {
		final Report report = new Report();
		// Nothing was ever uploaded under this id.
		downloader().download(new NcsDownloadRequest("nothing"), report);
		waitUntil(() -> report.count > 0);
		assertEquals(Status.HARD_ERROR, report.status);
		assertNull(report.chunk);
	}

	@Test
	public void noServerIsASoftError() throws Exception {
		int closedPort;
		// Port 0 picks a free port; closing the socket at once leaves nothing listening there, so
		// connections are refused.
		try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = gone.getLocalPort();
		}
		CloudServices offline = CloudServices.createCloudServices(RuntimeEnvironment.getApplication(),
				new SKCloudConfig("127.0.0.1", closedPort, "test-app", new byte[] { 1, 2, 3 }, false));
		final Report report = new Report();
		new NcsPersistentDownloader(offline, new NcsCloudDataDownloaderConfig()).download(request, report);
		waitUntil(() -> report.count > 0);
		assertEquals(Status.SOFT_ERROR, report.status);
		offline.release();
	}
}
