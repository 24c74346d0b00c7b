/*
 * Uploads word lists through CloudDataUploader to a local test server reached via CloudServices,
 * then checks both the listener callbacks and the list the server stores. setUp gives each test a
 * fresh server and connection, and tearDown releases the services before closing the server. Each
 * call to upload blocks until its Outcome records a callback, so the steps of a test run strictly
 * one after another. The cases cover a full upload, a delta, an unchanged list, deleteAll, and a
 * delta refused because another uploader replaced the server's list in between.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import static com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.MemoryWordList;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.CloudDataUploader;
import com.ixnotec.dragon.toolkit.core.data.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CloudDataUploaderTest {
	private CloudServerStandIn server;
	private CloudServices cloudServices;

	@Before
	public void setUp() throws Exception {
		server = new CloudServerStandIn();
		cloudServices = CloudTestSupport.connect(server);
	}

	@After
	public void tearDown() {
		cloudServices.release();
		server.close();
	}

	/** What one upload or delete reported. */
	static final class Outcome implements CloudDataUploader.UploadListener, CloudDataUploader.DeleteListener {
		TransactionResult result;
		TransactionError error;
		Boolean noChanges;
		boolean done;

		public void onSuccess(CloudDataUploader uploader, TransactionResult result, String id, boolean noChanges) {
			this.result = result;
			this.noChanges = noChanges;
			done = true;
		}

		public void onError(CloudDataUploader uploader, TransactionError error, String id) {
			this.error = error;
			done = true;
		}

		public void onSuccess(CloudDataUploader uploader, TransactionResult result) {
			this.result = result;
			done = true;
		}

		public void onError(CloudDataUploader uploader, TransactionError error) {
			this.error = error;
			done = true;
		}
	}

	/**
	 * Always uploads to the id "songs" with the type "custom_words", so all tests and the
	 * downloader tests share one server list. It returns only after a callback has set done, with
	 * either result or error filled.
	 */
	static Outcome upload(CloudDataUploader uploader, MemoryWordList list, int maxItems) throws InterruptedException {
		final Outcome outcome = new Outcome();
		uploader.uploadData("songs", "custom_words", list, maxItems, false, 0, outcome);
		waitUntil(() -> outcome.done);
		return outcome;
	}

	@Test
	public void fullThenDeltaUploadKeepsServerListAndChecksums() throws Exception {
		CloudDataUploader uploader = new CloudDataUploader(cloudServices);
		MemoryWordList list = new MemoryWordList("yellow submarine", "let it be", "help");

		// The first upload is full and, with two items a block, goes in two blocks.
		Outcome first = upload(uploader, list, 2);
		assertNull(first.error);
		assertFalse(first.noChanges);
		assertEquals(Arrays.asList("yellow submarine", "let it be", "help"), server.getList("songs"));
		// The server answers with a checksum that must equal the one the list now holds as
		// accepted.
		Data.Dictionary answered = first.result.getContents().getSequence("checksums").getDictionary(0);
		assertEquals("" + list.getAcceptedChecksum(), answered.getString("checksum").value);
		assertTrue(list.getAcceptedChecksum() != 0);

		// Only the changes go next; the server's list follows.
		list.words.remove("help");
		list.words.add("michelle");
		Outcome delta = upload(uploader, list, 2);
		assertNull(delta.error);
		assertEquals(Arrays.asList("yellow submarine", "let it be", "michelle"), server.getList("songs"));

		// Nothing changed: success with nothing sent.
		Outcome same = upload(uploader, list, 2);
		assertTrue(same.noChanges);

		Outcome deleted = new Outcome();
		uploader.deleteAll(deleted);
		waitUntil(() -> deleted.done);
		assertNull(deleted.error);
		assertNull(server.getList("songs"));
	}

	@Test
	public void deltaOnAnotherServerVersionFailsAndKeepsAcceptedChecksum() throws Exception {
		CloudDataUploader uploader = new CloudDataUploader(cloudServices);
		MemoryWordList list = new MemoryWordList("a", "b");
		upload(uploader, list, 0);
		int accepted = list.getAcceptedChecksum();

		// Another device replaces the server's list, so this device's delta no longer applies.
		MemoryWordList other = new MemoryWordList("c");
		// A second uploader with its own list replaces what the server holds, so the server's
		// version no longer matches the first list's accepted checksum.
		upload(new CloudDataUploader(cloudServices), other, 0);
		list.words.add("d");
		Outcome delta = upload(uploader, list, 0);

		assertEquals(TransactionError.SERVER_ERROR, delta.error.getType());
		assertEquals(CloudServerStandIn.ERROR_CHECKSUM, delta.error.getErrorCode());
		// The failed delta leaves the accepted checksum as it was after the last success, and the
		// server keeps the other uploader's list.
		assertEquals(accepted, list.getAcceptedChecksum());
		assertEquals(Arrays.asList("c"), server.getList("songs"));
	}
}
