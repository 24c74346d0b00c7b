/*
 * Tests HybridVocalizer, which speaks a HybridTtsSpec through the cloud with a local Vocalizer as
 * fallback. setUp starts a server, connects CloudServices to it, creates an empty model file, and
 * loads the local engine. It waits for the load callback before building the hybrid. speak
 * connects a Collector sink to the audio source that generateTts returns and records in events
 * which side succeeded or which error came. It then blocks until the source closes, so sample
 * counts are final when the tests check them.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import static com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServerStandIn;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.speechkit.SKCloudConfig;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;
import com.ixnotec.dragon.toolkit.vocalizer.VocalizerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Cloud text to speech with the local engine as fallback. */
@RunWith(RobolectricTestRunner.class)
public class HybridVocalizerTest {
    CloudServerStandIn server;
    CloudServices cloud;
    HybridVocalizer vocalizer;
    final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = new CloudServerStandIn();
        Context context = RuntimeEnvironment.getApplication();
        cloud = CloudServices.createCloudServices(context,
                new SKCloudConfig("127.0.0.1", server.getPort(), "test-app", new byte[] {1, 2, 3}, false));
        File models = new File(context.getFilesDir(), "tts");
        models.mkdirs();
        // The model file is created empty before loading; load must report success or setup fails.
        new File(models, "enu_ava_female_16khz_full.dat").createNewFile();
        Vocalizer local = Vocalizer.createVocalizer(new FileManager(context, "tts"),
                new Handler(Looper.getMainLooper()));
        // A one-element array lets the lambda store the callback's result; null means the callback
        // has not run yet.
        final Boolean[] loaded = {null};
        local.load(new VocalizerConfig(Vocalizer.Languages.UNITED_STATES_ENGLISH), (v, success) -> loaded[0] = success);
        waitUntil(() -> loaded[0] != null);
        assertTrue(loaded[0]);
        vocalizer = new HybridVocalizer(local, cloud);
    }

    @After
    public void tearDown() {
        cloud.release();
        server.close();
    }

    static TtsSpec cloudSpec(String text) {
        Data.Dictionary params = new Data.Dictionary();
        params.put("tts_voice", "ava");
        params.put("tts_language", "eng-USA");
        Data.Dictionary input = new Data.Dictionary();
        input.put("tts_input", text);
        input.put("tts_type", "text");
        // Asks the cloud for SPEEX_WB audio, while Collector demands PCM_16k chunks, so what
        // reaches the sink must already be decoded.
        return new TtsSpec("NVC_TTS_CMD", params, "TEXT_TO_READ", input, AudioType.SPEEX_WB);
    }

    /**
     * The local spec carries the same input and type keys as the cloud input, but no voice or
     * language parameters.
     */
    static Data.Dictionary localSpec(String text) {
        Data.Dictionary spec = new Data.Dictionary();
        spec.put("tts_input", text);
        spec.put("tts_type", "text");
        return spec;
    }

    /** Pulls every chunk of the audio handed back. */
    static final class Collector extends AudioSink<AudioChunk> {
        int samples;
        boolean closed;

        public void chunksAvailable(AudioSource<AudioChunk> source) {
            // Takes every pending chunk for this sink and fails the test on any chunk that is not
            // 16 kHz PCM.
            for (AudioChunk chunk : source.getAllAudioChunksForSink(this)) {
                assertEquals(AudioType.PCM_16k, chunk.audioType);
                samples += chunk.audioShorts.length;
            }
        }

        public void framesDropped(AudioSource<AudioChunk> source) {
        }

        public void sourceClosed(AudioSource<AudioChunk> source) {
            // Drains chunks still queued at close before setting closed, so speak sees the full
            // sample count.
            chunksAvailable(source);
            closed = true;
        }
    }

    Collector speak(HybridTtsSpec spec) throws Exception {
        Collector sink = new Collector();
        sink.connectAudioSource(vocalizer.generateTts(spec, new HybridVocalizer.Listener() {
            public void onSuccess(boolean generatedByCloud) {
                events.add(generatedByCloud ? "cloud" : "local");
            }

            public void onError(HybridTtsError error) {
                TransactionError cause = error.getTransactionError();
                // Records "error", then the transaction error code when there is one, then
                // "canceled" for a cancel; a plain cloud failure gives "error " followed by the
                // code.
                events.add("error " + (cause == null ? "" : cause.getErrorCode()) + (error.isCanceled() ? "canceled" : ""));
            }
        }));
        waitUntil(() -> sink.closed);
        return sink;
    }

    @Test
    public void cloudSpeaksAndTheLocalEngineStandsInWhenItFails() throws Exception {
        // 60 ms a character either way, at 16 kHz
        assertEquals(5 * 960, speak(new HybridTtsSpec(cloudSpec("Hello"), localSpec("Good day"))).samples);
        // markup only: the server has nothing to read
        assertEquals(8 * 960, speak(new HybridTtsSpec(cloudSpec("<break/>"), localSpec("Good day"))).samples);
        // no cloud spec: local at once
        assertEquals(2 * 960, speak(new HybridTtsSpec(null, localSpec("Hi"))).samples);
        // Each speak call adds one event, in call order: cloud for "Hello" (5 characters, 4800
        // samples), then local for the failed markup and for the local-only spec.
        List<String> expected = new ArrayList<String>();
        expected.add("cloud");
        expected.add("local");
        expected.add("local");
        assertEquals(expected, events);
    }

    @Test
    public void cloudPcmReachesTheCallerWithoutSpeexDecoding() throws Exception {
        TtsSpec speex = cloudSpec("Hello");
        // Copies every field of the Speex spec but asks for PCM_16k; the count is still 5 × 960 =
        // 4800 samples, and the cloud reports success.
        TtsSpec pcm = new TtsSpec(speex.getCommand(), speex.getParams(), speex.getTextParam(), speex.getInput(), AudioType.PCM_16k);
        assertEquals(5 * 960, speak(new HybridTtsSpec(pcm, null)).samples);
        assertEquals("[cloud]", events.toString());
    }

    @Test
    public void cloudErrorWithoutLocalSpecAndCancelReachTheListener() throws Exception {
        Collector failed = speak(new HybridTtsSpec(cloudSpec("<break/>"), null));
        // With no local spec to fall back on, the cloud's bad-request error reaches the listener,
        // and no audio is produced.
        assertEquals(0, failed.samples);
        // Removing the event leaves the list empty for the cancel check below.
        assertEquals("error " + CloudServerStandIn.ERROR_BAD_REQUEST, events.remove(0));

        // a cancel ends the active request and the queued one
        vocalizer.generateTts(new HybridTtsSpec(cloudSpec("Hello"), null), new HybridVocalizer.Listener() {
            public void onSuccess(boolean generatedByCloud) {
                events.add("first done");
            }

            public void onError(HybridTtsError error) {
                events.add("first " + error.isCanceled());
            }
        });
        vocalizer.generateTts(new HybridTtsSpec(null, localSpec("Hi")), new HybridVocalizer.Listener() {
            public void onSuccess(boolean generatedByCloud) {
                events.add("second done");
            }

            public void onError(HybridTtsError error) {
                events.add("second " + error.isCanceled());
            }
        });
        // Cancels while the first request is active and the second is queued behind it.
        vocalizer.cancelTts();
        // Idles the main looper 50 times with short sleeps so both cancel callbacks get delivered.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        assertEquals("[first true, second true]", events.toString());
        assertFalse(events.contains("first done"));
    }
}
