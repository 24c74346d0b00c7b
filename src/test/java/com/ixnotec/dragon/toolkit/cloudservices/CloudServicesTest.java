/*
 * Tests how CloudServices queues and runs transactions, times them out, signs in, and checks SSL
 * certificates. Every transaction is built by finished(), which calls finish() on it before it is
 * queued. The Log listener records command ids as transactions start and each error they end with,
 * and the tests poll those lists with waitUntil. Each test opens its own local server or socket in
 * try-with-resources and releases its CloudServices before the end.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import static com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.speechkit.SKCloudConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {
	/** Records the order of starts and each transaction's error. */
	static final class Log implements Transaction.Listener {
		/**
		 * Command ids in the order their transactions started.
		 */
		final List<String> started = new ArrayList<String>();
		final List<TransactionError> errors = new ArrayList<TransactionError>();
		/**
		 * Counts results; no test here reads it.
		 */
		int results;

		public void onTransactionStarted(Transaction transaction) {
			started.add(transaction.getCommandId());
		}

		public void onTransactionResult(Transaction transaction, TransactionResult result, boolean initializeOnly) {
			results++;
		}

		public void onTransactionError(Transaction transaction, TransactionError error) {
			errors.add(error);
		}
	}

	/**
	 * The timeout is in milliseconds; silentServerTimesOut checks it against the main looper's
	 * clock.
	 */
	private static Transaction finished(String command, Log log, int timeoutMs) {
		Transaction transaction = new Transaction(command, null, log, timeoutMs);
		transaction.finish();
		return transaction;
	}

	@Test
	public void runsOneTransactionAtATimeHighestPriorityFirst() throws Exception {
		try (CloudServerStandIn server = new CloudServerStandIn()) {
			CloudServices cloudServices = CloudTestSupport.connect(server);
			final Log log = new Log();
			// FIRST is queued while nothing else waits, so it starts first; HIGH (priority 5) must
			// then start before LOW (priority 1).
			cloudServices.addTransaction(finished("FIRST", log, 5000), 0);
			cloudServices.addTransaction(finished("LOW", log, 5000), 1);
			cloudServices.addTransaction(finished("HIGH", log, 5000), 5);
			Transaction dropped = finished("DROPPED", log, 5000);
			// DROPPED is queued with the highest priority and canceled right away, so it ends with
			// CANCELED, the first error logged.
			cloudServices.addTransaction(dropped, 9);
			dropped.cancel();
			// Four errors means every transaction has ended: the cancel plus one server reply each
			// for FIRST, HIGH and LOW.
			waitUntil(() -> log.errors.size() == 4);

			assertEquals(TransactionError.CANCELED, log.errors.get(0).getType());
			// Whether DROPPED started before its cancel is not fixed, so it is removed from the
			// start log before comparing.
			assertEquals("[FIRST, HIGH, LOW]", log.started.toString().replace("DROPPED, ", ""));
			// The last error is the server's ERROR_BAD_REQUEST for an unknown command.
			assertEquals(CloudServerStandIn.ERROR_BAD_REQUEST, log.errors.get(3).getErrorCode());
			assertEquals(0, cloudServices.getTransactionCount());
			cloudServices.release();
		}
	}

	@Test
	public void silentServerTimesOut() throws Exception {
		// A loopback socket with a backlog of one that never accepts or answers, so the request
		// gets no reply.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			CloudServices cloudServices = CloudServices.createCloudServices(RuntimeEnvironment.getApplication(),
					new SKCloudConfig("127.0.0.1", silent.getLocalPort(), "test-app", new byte[0], false));
			final Log log = new Log();
			cloudServices.addTransaction(finished("NVC_TTS_CMD", log, 1000), 0);
			waitUntil(() -> log.started.size() == 1);
			// Advancing the looper clock by 999 ms of the 1000 ms timeout gives no error yet; one
			// more millisecond reaches it and the TIMEOUT error fires.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
			assertEquals(0, log.errors.size());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			assertEquals(TransactionError.TIMEOUT, log.errors.get(0).getType());
			// After the timeout no transaction is current.
			assertNull(cloudServices.currentTransaction());
			cloudServices.release();
		}
	}

	@Test
	public void signsInBeforeGreetingAndFailsWithoutAKey() throws Exception {
		try (CloudServerStandIn server = new CloudServerStandIn()) {
			CloudServices signedIn = CloudTestSupport.connect(server);
			// The same server, but with an empty key.
			CloudServices noKey = CloudServices.createCloudServices(RuntimeEnvironment.getApplication(),
					new SKCloudConfig("127.0.0.1", server.getPort(), "keyless-app", new byte[0], false));
			final Log log = new Log();
			final CloudRecognizerTest.Heard refused = new CloudRecognizerTest.Heard();
			signedIn.addTransaction(finished("UNKNOWN", log, 5000), 0);
			new CloudRecognizer(noKey).startRecognition(CloudRecognizerTest.itemListSpec("yes"),
					CloudRecognizerTest.source(CloudRecognizerTest.speech(1)), refused);
			// Waits for both: the signed-in services' bad request and the keyless recognition's
			// refusal.
			waitUntil(() -> log.errors.size() == 1 && refused.error != null);

			assertEquals(CloudServerStandIn.ERROR_BAD_REQUEST, log.errors.get(0).getErrorCode());
			// One greeting, with the token made from the client id that the app id got.
			assertTrue(server.getGreetingTokens().toString().matches("\\[test-app\\.android\\.\\w+\\.anonymous\\.1]"));
			assertEquals(TransactionError.SIGN_IN_ERROR, refused.error.getType());
			signedIn.release();
			noKey.release();
		}
	}

	@Test
	public void selfSignedModeWithACertificateTrustsOnlyThatCertificate() throws Exception {
		// Both servers run in self-signed mode, each with its own certificate.
		try (CloudServerStandIn server = new CloudServerStandIn(true); CloudServerStandIn other = new CloudServerStandIn(true)) {
			final Log log = new Log();
			// Every pass connects to the first server's port; the first pass trusts that server's
			// certificate and the second trusts the other server's certificate.
			for (String certificate : new String[] { server.getCertificate(), other.getCertificate() }) {
				CloudServices cloudServices = CloudServices.createCloudServices(RuntimeEnvironment.getApplication(),
						new CloudConfig.Builder("127.0.0.1", server.getPort(), "test-app", new byte[] { 1, 2, 3 },
								AudioType.SPEEX_WB, AudioType.SPEEX_WB, true).setSslSettings(true, certificate, null).build());
				// Copied into a final local so the lambda can compare against the count before
				// this pass.
				final int before = log.errors.size();
				cloudServices.addTransaction(finished("UNKNOWN", log, 5000), 0);
				waitUntil(() -> log.errors.size() == before + 1);
				cloudServices.release();
			}
			// With the matching certificate the request reaches the server, which rejects the
			// unknown command; with the wrong certificate no connection is made.
			assertEquals(TransactionError.SERVER_ERROR, log.errors.get(0).getType());
			assertEquals(TransactionError.CONNECTION_ERROR, log.errors.get(1).getType());
		}
	}
}
