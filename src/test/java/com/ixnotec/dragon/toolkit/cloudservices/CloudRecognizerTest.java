/*
 * Tests CloudRecognizer against a local CloudServerStandIn. Each test gets a new server in setUp,
 * and tearDown releases the CloudServices before closing that server. The recognize helper runs
 * one whole recognition: it fills a streaming source with generated 16 kHz PCM, starts the
 * recognizer and stops the source. It then runs the main looper, asks for the result and polls
 * until the Heard listener holds a result or an error. The tests cover a grammar recognition over
 * an uploaded word list (including the force-upload flag when the server's list has changed),
 * error reporting from the server and the request, and a dropped connection followed by a new
 * recognition on the same services.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import static com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.StreamingBufferAudioSource;
import com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.MemoryWordList;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.CloudDataUploader;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.NvcAsrSpec;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.impl.TaskRunnerImpl;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CloudRecognizerTest {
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

	/** 16 kHz PCM: a 300 ms tone per word, 300 ms of silence around each. */
	static short[] speech(int words) {
		// There is one tone block per word and one more silence block than words, each 4800
		// samples, which is 300 ms at 16 kHz; speech(2) gives 5 × 4800 = 24000 samples, 1.5 s.
		short[] pcm = new short[(2 * words + 1) * 4800];
		for (int i = 0; i < pcm.length; i++) {
			// Only odd-numbered blocks are voiced, so the audio both starts and ends in silence;
			// for speech(2), blocks 1 and 3 carry the tone.
			boolean voiced = (i / 4800) % 2 == 1;
			pcm[i] = voiced ? (short) (6000 * Math.sin(i * 0.2)) : 0;
		}
		return pcm;
	}

	/**
	 * Keeps only the latest result and error; tests read these fields in their waitUntil
	 * conditions to know the recognition has finished.
	 */
	static final class Heard implements CloudRecognizer.Listener {
		CloudRecognitionResult result;
		CloudRecognitionError error;

		public void onResult(CloudRecognitionResult result) {
			this.result = result;
		}

		public void onError(CloudRecognitionError error) {
			this.error = error;
		}
	}

	/**
	 * The source is started here and, when pcm is given, holds it as one chunk; it is left
	 * running, so the caller decides when the audio ends.
	 */
	static StreamingBufferAudioSource<AudioChunk> source(short[] pcm) {
		StreamingBufferAudioSource<AudioChunk> source = new StreamingBufferAudioSource<AudioChunk>(AudioType.PCM_16k, new TaskRunnerImpl());
		source.start(null);
		if (pcm != null) {
			source.pushAudio(new AudioChunk(AudioType.PCM_16k, pcm));
		}
		return source;
	}

	/**
	 * The grammar goes in a delayed GRAMMAR dictionary param rather than in the spec's own
	 * dictionary: an instant item list with id "g" holding the items in the order given.
	 */
	public static RecogSpec itemListSpec(final String... items) {
		return new RecogSpec("NVC_ASR_CMD", new Data.Dictionary(), "AUDIO_INFO") {
			@Override
			public java.util.List<DataParam> getDelayedParams() {
				Data.Dictionary grammar = new Data.Dictionary();
				grammar.put("id", "g");
				grammar.put("type", "instant_item_list");
				Data.Sequence list = new Data.Sequence();
				for (String item : items) {
					list.add(item);
				}
				grammar.put("item_list", list);
				return Collections.<DataParam>singletonList(new DictionaryParam("GRAMMAR", grammar));
			}
		};
	}

	private Heard recognize(RecogSpec spec, short[] pcm) throws InterruptedException {
		StreamingBufferAudioSource<AudioChunk> source = source(pcm);
		final Heard heard = new Heard();
		CloudRecognizer recognizer = new CloudRecognizer(cloudServices);
		recognizer.startRecognition(spec, source, heard);
		// The source is stopped before the looper runs, so the audio ends with the single chunk
		// pushed in source().
		source.stop();
		shadowOf(Looper.getMainLooper()).idle();
		// processResult is called only after the looper has run the queued start work; waitUntil
		// then polls for up to 10 s and fails with "timed out".
		recognizer.processResult();
		waitUntil(() -> heard.result != null || heard.error != null);
		return heard;
	}

	@Test
	public void recognizesUploadedListByTheWordsHeard() throws Exception {
		MemoryWordList commands = new MemoryWordList("stop", "play some music", "call home");
		// Uploading first makes the server's copy of the list match the local one, so the first
		// recognition gets no force_upload_flags.
		CloudDataUploaderTest.upload(new CloudDataUploader(cloudServices), commands, 0);
		NvcAsrSpec spec = new NvcAsrSpec("static", "eng-USA");
		spec.setDictationType("grammar");
		spec.addRequiredCustomWordListIds(Collections.singleton("songs"));
		spec.attachWordList(commands, "songs");

		// Two tone bursts are expected to pick the two-word entry "call home", with one piece per
		// word.
		Heard heard = recognize(spec.createRecogSpec(), speech(2));
		assertNull(heard.error);
		assertTrue(heard.result.isFinal());
		Data.Dictionary best = heard.result.getDictionary().getSequence("choices").getDictionary(0);
		assertEquals("call home", best.getString("trans").value);
		assertEquals(2, best.getSequence("pieces").size());
		assertNull(heard.result.getDictionary().get("force_upload_flags"));

		// Another device replaced the server's list: its checksum no longer matches this one's.
		CloudDataUploaderTest.upload(new CloudDataUploader(cloudServices), new MemoryWordList("go", "stop"), 0);
		// After the second upload the server holds "go" and "stop": one burst now picks "go", and
		// the result flags the list id "songs" for a forced upload.
		Heard stale = recognize(spec.createRecogSpec(), speech(1));
		assertEquals("go", stale.result.getDictionary().getSequence("choices").getDictionary(0).getString("trans").value);
		assertEquals("songs", stale.result.getDictionary().getSequence("force_upload_flags").getDictionary(0).getString("id").value);
	}

	@Test
	public void serverErrorReachesListenerAsError() throws Exception {
		// One second of zeros (16000 samples) has no speech, which the server answers with
		// ERROR_NO_MATCH, reported as a SERVER_ERROR.
		Heard silence = recognize(itemListSpec("yes", "no"), new short[16000]);
		assertNull(silence.result);
		assertEquals(TransactionError.SERVER_ERROR, silence.error.getType());
		assertEquals(CloudServerStandIn.ERROR_NO_MATCH, silence.error.getErrorCode());
		// The error survives a round trip through JSON text with its error text intact.
		CloudRecognitionError copy = CloudRecognitionError.createFromJSON(new JSONObject(silence.error.toJSON().toString()));
		assertEquals(silence.error.getErrorText(), copy.getErrorText());

		// A spec with a null dictionary and no delayed params is refused as a REQUEST_ERROR rather
		// than a server error.
		Heard unknown = recognize(new RecogSpec("NVC_ASR_CMD", null, "AUDIO_INFO") {
			@Override
			public java.util.List<DataParam> getDelayedParams() {
				return null;
			}
		}, speech(1));
		assertEquals(TransactionError.REQUEST_ERROR, unknown.error.getType());
	}

	@Test
	public void droppedConnectionReachesListenerAndNextRecognitionReconnects() throws Exception {
		// This source is never stopped, so the recognition is still open when the connection
		// drops.
		StreamingBufferAudioSource<AudioChunk> source = source(speech(1));
		final Heard heard = new Heard();
		CloudRecognizer recognizer = new CloudRecognizer(cloudServices);
		recognizer.startRecognition(itemListSpec("yes"), source, heard);
		// Waiting for a session id makes sure the connection is up before it is dropped.
		waitUntil(() -> cloudServices.getSessionID() != null);
		server.dropConnections();
		waitUntil(() -> heard.error != null);
		assertEquals(TransactionError.CONNECTION_ERROR, heard.error.getType());
		// Asking for the result of the failed recognition reports nothing more.
		CloudRecognitionError error = heard.error;
		recognizer.processResult();
		shadowOf(Looper.getMainLooper()).idle();
		// The same error object is still held and no result arrived, so processResult added no
		// callback.
		assertEquals(error, heard.error);
		assertNull(heard.result);

		// The next recognition on the same CloudServices opens a new connection; one burst picks
		// "yes".
		Heard again = recognize(itemListSpec("yes", "no thanks"), speech(1));
		assertEquals("yes", again.result.getDictionary().getSequence("choices").getDictionary(0).getString("trans").value);
	}
}
