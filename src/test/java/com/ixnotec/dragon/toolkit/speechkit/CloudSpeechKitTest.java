/*
 * Tests for SpeechKit's cloud recognizer and vocalizer against a CloudServerStandIn listening on a
 * local port. setUp creates the server and a SpeechKit aimed at its port; tearDown releases the
 * SpeechKit before closing the server. Recognition and Speaking are listeners that only record
 * their callbacks, and the tests wait on those fields with runUntil. The TLS test replaces both
 * objects and then runs the other two tests again, so those tests must work on whichever server
 * and SpeechKit the fields hold.
 */
package com.ixnotec.dragon.toolkit.speechkit;

import static com.ixnotec.nmdp.speechkit.SessionTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.cloudservices.CloudRecognizerTest;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServerStandIn;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.core.data.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CloudSpeechKitTest {
	private CloudServerStandIn server;
	private SpeechKit speechKit;

	@Before
	public void setUp() throws Exception {
		server = new CloudServerStandIn();
		Context context = RuntimeEnvironment.getApplication();
		// The last flag is false here; the TLS test passes true with a TLS server.
		speechKit = new SpeechKit(new SKCloudConfig("127.0.0.1", server.getPort(), "test-app", new byte[] { 1 }, false), null, context);
	}

	@After
	public void tearDown() {
		speechKit.release();
		server.close();
	}

	static final class Recognition implements SKCloudRecognizer.Listener {
		boolean started;
		boolean stopped;
		CloudRecognitionResult result;
		CloudRecognitionError error;

		public void onListeningStart(SKCloudRecognizer recognizer) {
			started = true;
		}

		public void onListeningStop(SKCloudRecognizer recognizer) {
			stopped = true;
		}

		public void onResult(SKCloudRecognizer recognizer, CloudRecognitionResult result) {
			this.result = result;
		}

		public void onError(SKCloudRecognizer recognizer, CloudRecognitionError error) {
			this.error = error;
		}
	}

	@Test
	public void recognizesFileAudioAgainstTheGrammarSent() throws Exception {
		// Three spoken words: 300 ms tones between 300 ms of silence, 16 kHz little-endian PCM.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "three-words.pcm");
		// Seven segments of 4800 samples (300 ms at 16 kHz) at 2 bytes each, 67200 bytes in all;
		// segments 1, 3 and 5 hold a tone, the others are zero.
		byte[] pcm = new byte[7 * 4800 * 2];
		for (int i = 0; i < pcm.length / 2; i++) {
			short sample = (i / 4800) % 2 == 1 ? (short) (6000 * Math.sin(i * 0.2)) : 0;
			// Low byte first, as the little-endian flag passed below expects.
			pcm[2 * i] = (byte) sample;
			pcm[2 * i + 1] = (byte) (sample >> 8);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(pcm);
		}

		final Recognition recognition = new Recognition();
		// The flag reads the file as little-endian.
		final SKCloudRecognizer recognizer = speechKit.createCloudRecognizer(CloudRecognizerTest.itemListSpec("yes", "no thank you", "call me later please"),
				SKCloudRecognizer.EndPointerTypes.NONE, file.getAbsolutePath(), true, recognition);
		recognizer.start();
		runUntil(() -> recognition.started);
		// The whole file is recorded, then the result is asked for.
		for (int ms = 0; ms < 4000; ms += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		// No end-pointer was chosen, so listening ends only when stopListening is called.
		recognizer.stopListening();
		runUntil(() -> recognition.result != null || recognition.error != null);

		assertNull(recognition.error);
		assertTrue(recognition.stopped);
		// The best transcription is the "trans" string of the first dictionary in the result's
		// "choices" sequence.
		Data.Dictionary best = recognition.result.getDictionary().getSequence("choices").getDictionary(0);
		assertEquals("no thank you", best.getString("trans").value);
		assertNotNull(speechKit.getSessionID());
	}

	static final class Speaking implements SKCloudVocalizer.Listener {
		int begun;
		int done;
		TransactionError error;
		Object lastUserObject;

		public void onSpeakingBegin(SKCloudVocalizer vocalizer, Object userObject) {
			begun++;
		}

		public void onSpeakingDone(SKCloudVocalizer vocalizer, boolean playNext, TransactionError error, Object userObject) {
			done++;
			this.error = error;
			lastUserObject = userObject;
		}
	}

	@Test
	public void speaksTextAndReportsServerErrors() throws Exception {
		final Speaking speaking = new Speaking();
		final AtomicInteger played = new AtomicInteger();
		// ShadowAudioTrack listeners are static, so this one is removed again once the first
		// utterance is done.
		ShadowAudioTrack.OnAudioDataWrittenListener counter = (track, data, format) -> played.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(counter);
		SKCloudVocalizer vocalizer = speechKit.createCloudVocalizer(speaking);
		vocalizer.speakString("Hello there", false, new SKCloudVocalizer.Language("eng-USA"), "first");
		runUntil(() -> speaking.done == 1);
		ShadowAudioTrack.removeAudioDataListener(counter);
		assertEquals(1, speaking.begun);
		// 60 ms of 16 kHz 16-bit audio per character.
		assertEquals(11 * 960 * 2, played.get());
		assertNull(speaking.error);
		// The user object given to speakString comes back unchanged in onSpeakingDone.
		assertEquals("first", speaking.lastUserObject);

		// Markup with no text: the server refuses it.
		vocalizer.speakString("<speak></speak>", true, new SKCloudVocalizer.Voice("Samantha"), "second");
		runUntil(() -> speaking.done == 2);
		// A refused request is reported through onSpeakingDone with a SERVER_ERROR and the
		// server's error code, not by an exception.
		assertEquals(TransactionError.SERVER_ERROR, speaking.error.getType());
		assertEquals(CloudServerStandIn.ERROR_BAD_REQUEST, speaking.error.getErrorCode());
		assertEquals("second", speaking.lastUserObject);
	}

	@Test
	public void recognizesAndSpeaksOverTlsWithASelfSignedCertificate() throws Exception {
		// Released first so that nothing is still connected to the plain server when it closes.
		speechKit.release();
		// Made before the plain one closes, so that it can't take its port.
		CloudServerStandIn tls = new CloudServerStandIn(true);
		server.close();
		server = tls;
		speechKit = new SpeechKit(new SKCloudConfig("127.0.0.1", server.getPort(), "test-app", new byte[] { 1 }, true), null,
				RuntimeEnvironment.getApplication());
		// These test methods read the server and speechKit fields, so here they run against the
		// TLS pair.
		recognizesFileAudioAgainstTheGrammarSent();
		speaksTextAndReportsServerErrors();
	}
}
