/*
 * Tests for VoconRecognizer run under Robolectric against files written to a private folder: an
 * acoustic model file and a BNF grammar file named "7.fcf" with three phrases. Callbacks are
 * posted to a Handler on the main looper, and every initialize, result and error callback is added
 * to one shared events list. await advances the main looper until the list reaches a given size,
 * so each test counts events in the order it expects them. The tests cover the model list, loading
 * by language and context number, loading by file names, recognition of generated microphone
 * audio, errors when no context is loaded, and cancelling.
 */
package com.ixnotec.dragon.toolkit.recognizer.vocon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.recognizer.IRecognizer;
import com.ixnotec.dragon.toolkit.recognizer.RecogError;
import com.ixnotec.dragon.toolkit.recognizer.RecogResult;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.Writer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LegacyVoconRecognizerTest {
    static final int RATE = 16000;
    static final String ACMOD = "acmod3_900_enu_gen_car_f16_v1.dat";

    FileManager files;
    VoconRecognizer recognizer;
    /**
     * Synchronized, because events are added by the looper callbacks while await reads the size
     * from the test thread.
     */
    final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());

    /** 200 ms of silence, a tone of toneMs (one phrase further per 100 ms), 600 ms of silence; then the microphone closes. */
    static MicrophoneRecorderSource microphone(int toneMs) {
        // For toneMs 200 this is 1000 * 16 = 16000 samples, one second; the rest of the array
        // stays zero, which is the silence.
        final short[] audio = new short[(800 + toneMs) * RATE / 1000];
        for (int i = 0; i < toneMs * RATE / 1000; i++) {
            // The tone starts at sample 3200 (200 ms) and is a 440 Hz sine with amplitude 8000.
            audio[200 * RATE / 1000 + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
        }
        return VoconRecognizerTest.microphone(audio);
    }

    void await(int count) throws Exception {
        // Gives up after 5 seconds of wall time; the assertion below then reports the events seen
        // so far.
        final long end = System.currentTimeMillis() + 5000;
        while (events.size() < count && System.currentTimeMillis() < end) {
            // Callbacks are posted to the main looper, and under Robolectric they run only when it
            // is advanced, so each round moves it 20 ms.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        assertTrue("waited for " + count + " events, got " + events, events.size() >= count);
    }

    void write(String name, String text) throws Exception {
        final Writer writer = files.openFileForWritingChar(name);
        writer.write(text);
        writer.close();
    }

    @Before
    public void setUp() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Each test uses its own "legacy" folder under the app's files directory.
        files = new FileManager(context, new File(context.getFilesDir(), "legacy").getAbsolutePath());
        write(ACMOD, "model");
        // The grammar is named car with start rule main; the file name's number is the context
        // number that configs and addVoconContext use.
        write("7.fcf", "#BNF+EMV2.1;\n!grammar car;\n!start <main>;\n<main>: lights on | lights off | radio;\n");
        recognizer = VoconRecognizer.createVoconRecognizer(files, new Handler(Looper.getMainLooper()));
    }

    void initialize(VoconRecognizer r, VoconConfig config) throws Exception {
        // Waits for exactly one more event, the onLoaded call for this initialize.
        final int count = events.size() + 1;
        r.initialize(config, new IRecognizer.InitializeListener() {
            public void onLoaded(IRecognizer recognizer, boolean success) {
                events.add("loaded " + success);
            }
        });
        await(count);
    }

    IRecognizer.ResultListener results() {
        return new IRecognizer.ResultListener() {
            public void onResult(RecogResult result) {
                events.add(result);
            }

            public void onError(RecogError error) {
                events.add("error " + error.getErrorCode());
            }
        };
    }

    @Test
    public void loadsAContextAndRecognizesMicrophoneAudio() throws Exception {
        // One model is listed, matched by the model file written in setUp; the 8000 Hz query finds
        // none because that model is 16000 Hz.
        assertEquals("[United States English, 16000Hz]", recognizer.getAvailableModels().toString());
        assertEquals(1, recognizer.getAvailableModels(VoconRecognizer.Languages.UNITED_STATES_ENGLISH).size());
        assertTrue(recognizer.getAvailableModels(8000).isEmpty());
        initialize(recognizer, new VoconConfig(VoconRecognizer.Languages.UNITED_STATES_ENGLISH, 7));
        final MicrophoneRecorderSource mic = microphone(200);
        recognizer.startLocalRecognition(mic, null, results());
        mic.startRecording();
        // Two events: the onLoaded call and then the result.
        await(2);
        final RecogResult result = (RecogResult) events.get(1);
        // 200 ms of speech: the third phrase first, then the others in turn
        assertEquals("radio", result.getTopResult());
        assertEquals(3, result.getChoiceCount());
        assertEquals("lights on", result.getNbestList().get(1).toString());
        // The start rule is reported as the grammar name and the rule joined by "#".
        assertEquals("car#main", result.getNbestList().get(0).getStartRule());
        assertTrue(result.getTopResultConfidence() > 0);
    }

    @Test
    public void foreignModelsNeedBothFilesAndRecognitionNeedsAContext() throws Exception {
        write("acmod4_900_spu_gen_car_f16_v1.dat", "model");
        // The second file name was never written, so this load fails with "loaded false".
        initialize(recognizer, new VoconConfig("acmod3_900_enu_gen_car_f16_v1", "acmod9_900_ged_gen_car_f16_v1.dat"));
        // Both files now exist, so this load succeeds.
        initialize(recognizer, new VoconConfig(ACMOD, "acmod4_900_spu_gen_car_f16_v1.dat"));
        // a file config adds no context: nothing to recognize against until one is added
        recognizer.startLocalRecognition(microphone(100), null, results());
        await(3);
        assertTrue(recognizer.addVoconContext("7"));
        // The recognition is cancelled at once, before any audio arrives, which gives the error
        // with code 0.
        recognizer.startLocalRecognition(microphone(100), null, results());
        recognizer.cancelLocalRecognition();
        await(4);
        assertEquals(Arrays.asList("loaded false", "loaded true", "error 3", "error 0"), events);
        // A negative error code gives the description "Error".
        assertEquals("Error", new RecogError(-1).getErrorDescription());
    }

    @Test
    public void aContextThatCannotBeAddedLeavesNoEngineBehind() throws Exception {
        // No "8.fcf" exists, so loading context 8 fails; the load of context 7 that follows must
        // still succeed.
        initialize(recognizer, new VoconConfig(VoconRecognizer.Languages.UNITED_STATES_ENGLISH, 8));
        initialize(recognizer, new VoconConfig(VoconRecognizer.Languages.UNITED_STATES_ENGLISH, 7));
        assertEquals(Arrays.asList("loaded false", "loaded true"), events);
    }
}
