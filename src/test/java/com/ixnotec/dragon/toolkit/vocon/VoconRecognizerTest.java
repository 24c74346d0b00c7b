/*
 * Checks VoconRecognizer end to end under Robolectric. Model files and a BNF grammar are written
 * through a FileManager, and audio comes from a MicrophoneRecorderSource that ShadowAudioRecord
 * feeds. Every listener adds to the shared events list. The recognizer reports through a Handler
 * on the main looper, so await idles that looper until enough events arrive. Most tests first call
 * ready, which initializes the recognizer and loads the nav grammar with its contact slot, and
 * then start recognition, wake-up or speech detection and check the events they get.
 */
package com.ixnotec.dragon.toolkit.vocon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.Writer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoconRecognizerTest {
    /**
     * The sample rate used by speech(), matching PCM_16k.
     */
    static final int RATE = 16000;
    /**
     * A BNF grammar named nav whose start rule allows "call <contact>" or "go home".
     */
    static final String NAV = "#BNF+EMV2.1;\n!grammar nav;\n!start <main>;\n<main>: call <contact> | go home;\n";

    FileManager files;
    VoconRecognizer recognizer;
    /**
     * Every listener adds to this list, and the tests read and clear it in arrival order.
     */
    final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());

    /** 200 ms of silence, a tone of toneMs (the stand-in moves one phrase on per 100 ms), 800 ms of silence. */
    static short[] speech(int toneMs) {
        // The length is 1000 + toneMs milliseconds of samples; for toneMs 100 that is 1100 * 16000
        // / 1000 = 17600. The 440 Hz tone of amplitude 8000 starts at sample 3200 (200 ms), and
        // the rest stays zero.
        final short[] audio = new short[(1000 + toneMs) * RATE / 1000];
        for (int i = 0; i < toneMs * RATE / 1000; i++) {
            audio[200 * RATE / 1000 + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
        }
        return audio;
    }

    /** A microphone that records this audio, then closes. */
    public static MicrophoneRecorderSource microphone(final short[] audio) {
        // A one-element array so the anonymous reader can move its read position.
        final int[] pos = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                // Copies up to size samples from the current position. Once the audio is used up
                // it returns -1, so the recorder gets no more data.
                final int n = Math.min(size, audio.length - pos[0]);
                if (n <= 0) {
                    return -1;
                }
                System.arraycopy(audio, pos[0], buffer, offset, n);
                pos[0] += n;
                return n;
            }
        });
        // setSource is set for the whole shadow class, so the latest microphone() call decides
        // what any recorder reads.
        return new MicrophoneRecorderSource(AudioType.PCM_16k);
    }

    void write(String name, String text) throws Exception {
        final Writer writer = files.openFileForWritingChar(name);
        writer.write(text);
        writer.close();
    }

    /** Runs the main looper until count events have come (the engine works on its own thread). */
    void await(int count) throws Exception {
        // Gives up after 5 seconds. Each round moves the main looper on 20 ms and sleeps 2 ms so
        // the engine thread can progress, and the failure message lists the events received.
        final long end = System.currentTimeMillis() + 5000;
        while (events.size() < count && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        assertTrue("waited for " + count + " events, got " + events, events.size() >= count);
    }

    /** The engine ends at the end of speech: the microphone must stop before the next one reads. */
    static void stop(MicrophoneRecorderSource mic) throws Exception {
        // Waits up to 2 seconds for the recorder to go inactive, so it does not read audio meant
        // for the next microphone.
        mic.stopRecording();
        final long end = System.currentTimeMillis() + 2000;
        while (mic.isActive() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
    }

    @Before
    public void setUp() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        files = new FileManager(context, new File(context.getFilesDir(), "vocon").getAbsolutePath());
        write("acmod3_900_enu_gen_car_f16_v1.dat", "model");
        write("clc_enu_cfg3_v1.dat", "model");
        write("nav.fcf", NAV);
        // Engine callbacks are delivered through this main-looper handler, which await idles.
        recognizer = VoconRecognizer.createVoconRecognizer(files, new Handler(Looper.getMainLooper()));
    }

    /**
     * Results are added as VoconResult objects and errors as "error <reason code>".
     */
    VoconRecognizer.ResultListener results() {
        return new VoconRecognizer.ResultListener() {
            public void onResult(VoconResult result) {
                events.add(result);
            }

            public void onError(VoconError error) {
                events.add("error " + error.getReasonCode());
            }
        };
    }

    VoconRecognizer.RebuildListener rebuilt() {
        return new VoconRecognizer.RebuildListener() {
            public void onComplete(Grammar grammar, List<SkippedWord> skipped) {
                // Records the number of dynamic slots in the rebuilt grammar.
                events.add("rebuilt " + grammar.getDynamicSlots().size());
            }

            public void onError(VoconError error) {
                events.add("error " + error.getReasonCode());
            }
        };
    }

    VoconRecognizer.CompileListener compiled() {
        return new VoconRecognizer.CompileListener() {
            public void onComplete(String name) {
                events.add("compiled " + name);
            }

            public void onError(VoconError error) {
                events.add("error " + error.getReasonCode());
            }
        };
    }

    SpeechDetectionListener speechEvents() {
        return new SpeechDetectionListener() {
            public void onStartOfSpeech() {
                events.add("start of speech");
            }

            public void onEndOfSpeech() {
                events.add("end of speech");
            }
        };
    }

    void initialize(VoconRecognizer r, VoconConfig config) throws Exception {
        // The target is taken before initialize, so await waits for one new event whatever is
        // already in the list.
        final int count = events.size() + 1;
        r.initialize(config, "state", new VoconRecognizer.InitializeListener() {
            public void onLoaded(VoconRecognizer recognizer, boolean init) {
                events.add("loaded " + init);
            }
        });
        await(count);
    }

    static Grammar navGrammar() {
        final DynamicSlot contact = new DynamicSlot("contact");
        // The ids 1 and 2 are the user IDs that results report for anna and bob.
        contact.addWords(Arrays.asList(new Word(1, "anna", null), new Word(2, "bob", null)));
        return Grammar.createGrammar(
                Collections.singletonList(VoconContext.createVoconContext("nav.fcf", Collections.singletonList("contact"))),
                Collections.singletonList(contact));
    }

    /**
     * Leaves events empty after checking that initialization succeeded and the grammar was rebuilt
     * with one slot.
     */
    void ready() throws Exception {
        initialize(recognizer, new VoconConfig(VoconRecognizer.Languages.UNITED_STATES_ENGLISH));
        recognizer.loadGrammar(navGrammar(), rebuilt());
        await(2);
        assertEquals(Arrays.asList("loaded true", "rebuilt 1"), events);
        events.clear();
    }

    /**
     * Recognition starts before recording so the recognizer is attached before audio flows. The
     * first event is cast to VoconResult, so an error string in its place fails with
     * ClassCastException.
     */
    VoconResult recognize(VoconContext context, int toneMs) throws Exception {
        final MicrophoneRecorderSource mic = microphone(speech(toneMs));
        recognizer.startRecognition(mic, Collections.singletonList(context), null, null, results());
        mic.startRecording();
        await(1);
        stop(mic);
        return (VoconResult) events.remove(0);
    }

    @Test
    public void initializesWithTheModelsFoundThroughTheFileManager() throws Exception {
        final List<VoconModelInfo> models = recognizer.getAvailableModels();
        assertEquals(1, models.size());
        // The model is found from the name acmod3_900_enu_gen_car_f16_v1.dat and shows as US
        // English, 900Kb.
        assertEquals("United States English, 900Kb", models.get(0).toString());
        assertTrue(recognizer.getAvailableModels(VoconRecognizer.Languages.GERMAN).isEmpty());
        initialize(recognizer, new VoconConfig(VoconRecognizer.Languages.UNITED_STATES_ENGLISH));
        // no German model, and named files that do not exist
        initialize(VoconRecognizer.createVoconRecognizer(files, new Handler(Looper.getMainLooper())),
                new VoconConfig(VoconRecognizer.Languages.GERMAN));
        initialize(VoconRecognizer.createVoconRecognizer(files, new Handler(Looper.getMainLooper())),
                new VoconConfig("acmod.dat", "clc.dat"));
        // The first recognizer loads; the German one and the one with missing named files both
        // report false.
        assertEquals(Arrays.asList("loaded true", "loaded false", "loaded false"), events);
    }

    @Test
    public void recognizesMicrophoneAudioAsAnNbestOfTheGrammarAndSlotWords() throws Exception {
        ready();
        final List<Float> levels = new ArrayList<Float>();
        final MicrophoneRecorderSource mic = microphone(speech(100));
        recognizer.startRecognition(mic, Collections.singletonList(VoconContext.createVoconContext("nav.fcf",
                Collections.singletonList("contact"))), speechEvents(), new VoconRecognizer.SignalListener() {
            public void onUpdate(float level) {
                levels.add(level);
            }

            public void onWarning(VoconWarning warning) {
                events.add(warning);
            }
        }, results());
        mic.startRecording();
        await(3);
        // The start and end of speech arrive before the result.
        assertEquals(Arrays.asList("start of speech", "end of speech"), events.subList(0, 2));
        final VoconResult result = (VoconResult) events.get(2);
        // 100 ms of speech: the second of "call anna", "call bob", "go home"
        assertEquals("call bob ", result.toString());
        assertEquals(3, result.getChoiceCount());
        // The top choice is bob, whose user ID is 2.
        assertEquals(2, result.getUserID());
        assertTrue(result.isSpeech() && result.getConfidence() > 0);
        assertTrue(levels.size() > 0);
    }

    @Test
    public void fullRebuildReplacesSlotWordsAndRulesLimitTheContext() throws Exception {
        ready();
        // A FULL rebuild replaces anna and bob with carl as the only slot word.
        final DynamicSlot contact = new DynamicSlot("contact", "name", DynamicSlot.RebuildModes.DYNAMICSLOT_REBUILD_FULL);
        contact.addWord(new Word(7, "carl", null));
        recognizer.loadGrammar(Grammar.createGrammar(Collections.singletonList(
                VoconContext.createVoconContext("nav.fcf", Collections.singletonList("contact"))),
                Collections.singletonList(contact)), rebuilt());
        await(1);
        events.clear();
        final VoconContext context = VoconContext.createVoconContext("nav.fcf", Collections.singletonList("contact"));
        // 200 ms: the third phrase, of "call carl", "go home", wraps round to the first
        assertEquals("call carl ", recognize(context, 200).toString());
        context.setRules(Collections.singletonList("main"));
        // With the context limited to the main rule, the result is still carl, with user ID 7.
        assertEquals(7, recognize(context, 200).getUserID());
    }

    @Test
    public void savesAndLoadsTheStateWithItsWordClasses() throws Exception {
        ready();
        // The state files are named from the "state" prefix given to initialize, as the exists
        // checks below show.
        recognizer.saveState(new VoconRecognizer.SaveListener() {
            public void onSaved(VoconRecognizer r, boolean saved) {
                events.add("saved " + saved);
            }
        });
        await(1);
        assertEquals("saved true", events.remove(0));
        assertTrue(files.exists("state_status.grm") && files.exists("statecontact"));
        // A new recognizer restores the saved grammar through loadState and then recognizes the
        // same way as before.
        recognizer.release();
        recognizer = VoconRecognizer.createVoconRecognizer(files, new Handler(Looper.getMainLooper()));
        initialize(recognizer, new VoconConfig(VoconRecognizer.Languages.UNITED_STATES_ENGLISH));
        recognizer.loadState(rebuilt());
        await(2);
        assertEquals(Arrays.asList("loaded true", "rebuilt 1"), events);
        events.clear();
        assertEquals("call bob ", recognize(VoconContext.createVoconContext("nav.fcf",
                Collections.singletonList("contact")), 100).toString());
    }

    @Test
    public void compilesBnfAndFuzzyMatchContexts() throws Exception {
        ready();
        recognizer.compileBnfContext("#BNF+EMV2.1;\n!grammar weather;\n!start <q>;\n<q>: weather today | weather tomorrow;",
                compiled());
        // Text with no "!grammar" line fails with reason code 15.
        recognizer.compileBnfContext("<q>: no grammar name;", compiled());
        final FuzzyMatchData abba = new FuzzyMatchData();
        abba.addSpeakableString("artist", "abba;the abba");
        abba.addInteger("id", 11);
        final FuzzyMatchData queen = new FuzzyMatchData();
        queen.addSpeakableString("artist", "queen");
        queen.addInteger("id", 12);
        recognizer.compileFuzzyMatchContext(Arrays.asList(abba, queen), "music.zcf", compiled());
        await(3);
        // The three compilations report in the order they were given; the weather grammar compiles
        // to weather.fcf.
        assertEquals(Arrays.asList("compiled weather.fcf", "error 15", "compiled music.zcf"), events);
        events.clear();
        // The intermediate .bnf and .xlf files are not left behind.
        assertFalse(files.exists("weather.bnf") || files.exists("weather.xlf"));
        // one result per context
        final MicrophoneRecorderSource mic = microphone(speech(100));
        recognizer.startRecognition(mic, Arrays.asList(new VoconContext("weather.fcf"),
                VoconContext.createVoconContext("nav.fcf", Collections.singletonList("contact"))), null, null, results());
        mic.startRecording();
        // One result comes for each of the two contexts.
        await(2);
        stop(mic);
        assertEquals("[weather tomorrow , call bob ]", events.toString());
        events.clear();
        final VoconResult table = recognize(new VoconContext("music.zcf"), 100);
        // The fuzzy match context gives a TABLE result whose first row is queen's, with id 12.
        assertEquals(VoconResult.ResultType.TABLE, table.getResultType());
        assertEquals(12, table.getInterpretationList().getJSONObject(0).getInt("id"));
    }

    @Test
    public void wakesUpOnAPhraseAndChecksPhrases() throws Exception {
        ready();
        final MicrophoneRecorderSource mic = microphone(speech(300));
        recognizer.startWakeupMode(mic, Arrays.asList("hello car", "hey"), 0, results());
        mic.startRecording();
        await(1);
        stop(mic);
        // 300 ms: the second phrase
        final VoconResult wakeup = (VoconResult) events.remove(0);
        assertEquals("hey", wakeup.getRecognizedWakeupPhrase());
        assertEquals(VoconResult.WakeupType.REGULAR, wakeup.getWakeupType());
        // The wake-up's end timestamp must come after its start.
        assertTrue(wakeup.getWakeupEndTimestamp() > wakeup.getWakeupStartTimestamp());

        recognizer.checkWakeupPhrases(Arrays.asList("hello car", "hey", " "), new VoconRecognizer.WakeupCheckListener() {
            public void onComplete(WakeupCheckResult result) {
                for (WakeupCheckResult.PhraseInfo info : result.getPhrasesInfo()) {
                    events.add(info.getPhrase() + "=" + info.getQuality());
                }
            }

            public void onError(VoconError error) {
                events.add("error " + error.getReasonCode());
            }
        });
        await(3);
        // containsAll is used, so the order of the three entries is not checked. The blank phrase
        // gets quality -1.
        assertTrue(events.containsAll(Arrays.asList("hello car=0", "hey=1", " =-1")));
    }

    @Test
    public void seamlessWakeupAndTimeout() throws Exception {
        ready();
        MicrophoneRecorderSource mic = microphone(speech(100));
        recognizer.startSeamlessWakeupMode(mic, Collections.singletonList("hello car"), 0, results());
        mic.startRecording();
        await(1);
        stop(mic);
        // Seamless mode reports its wake-ups as SEAMLESS.
        assertEquals(VoconResult.WakeupType.SEAMLESS, ((VoconResult) events.remove(0)).getWakeupType());
        // no audio comes: the timeout stops the wake-up mode with CANT_START, once
        mic = microphone(new short[0]);
        recognizer.startWakeupMode(mic, Collections.singletonList("hello car"), 0, 500, results());
        // await idles the looper in 20 ms steps, so the 500 ms timeout fires and its error arrives
        // here.
        await(1);
        // The extra 500 ms would bring a second timeout error if one were still pending; events
        // must still hold only one.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Collections.singletonList("error 3"), events);
    }

    @Test
    public void detectsStartAndEndOfSpeech() throws Exception {
        ready();
        final MicrophoneRecorderSource mic = microphone(speech(300));
        // Speech detection alone reports only the start and end of speech, with no result.
        recognizer.startSpeechDetection(mic, speechEvents());
        mic.startRecording();
        await(2);
        assertEquals(Arrays.asList("start of speech", "end of speech"), events);
    }

    @Test
    public void aContextSlotWithNoWordClassIsAContextErrorAndTheRecognizerGoesOn() throws Exception {
        ready();
        final MicrophoneRecorderSource mic = microphone(speech(100));
        recognizer.startRecognition(mic, Collections.singletonList(VoconContext.createVoconContext("nav.fcf",
                Arrays.asList("contact", "genre"))), null, null, results());
        await(1);
        // The genre slot has no word class, so recognition fails with reason code 4. The
        // recognition after it still succeeds.
        assertEquals(Collections.singletonList("error 4"), events);
        events.clear();
        assertEquals("call bob ", recognize(VoconContext.createVoconContext("nav.fcf",
                Collections.singletonList("contact")), 100).toString());
    }

    @Test
    public void newRecognizerWideContextParamsApplyToAContextUsedBefore() throws Exception {
        ready();
        final VoconContext context = VoconContext.createVoconContext("nav.fcf", Collections.singletonList("contact"));
        // The context-wide params are set on the recognizer. The second value must also apply to
        // the same context object on its next recognition.
        recognizer.setCtxParams(Collections.singletonMap(ParamSpecs.Ctx.MAXNBEST, 1));
        assertEquals(1, recognize(context, 100).getChoiceCount());
        recognizer.setCtxParams(Collections.singletonMap(ParamSpecs.Ctx.MAXNBEST, 2));
        assertEquals(2, recognize(context, 100).getChoiceCount());
    }

    @Test
    public void cancelReportsCanceledAndUnknownStatesFail() throws Exception {
        final MicrophoneRecorderSource mic = microphone(speech(100));
        final VoconContext context = VoconContext.createVoconContext("nav.fcf", Collections.singletonList("contact"));
        // No initialize has run yet, so both this and loadState fail with reason code 8.
        recognizer.startRecognition(mic, Collections.singletonList(context), null, null, results());
        recognizer.loadState(rebuilt());
        await(2);
        assertEquals(Arrays.asList("error 8", "error 8"), events);
        events.clear();

        ready();
        // Nothing has been saved, so loadState fails with 17, and the missing context file gives
        // 4.
        recognizer.loadState(rebuilt());
        recognizer.startRecognition(mic, Collections.singletonList(new VoconContext("missing.fcf")), null, null, results());
        await(2);
        assertEquals(Arrays.asList("error 17", "error 4"), events);
        events.clear();

        // the engine waits for audio that does not come
        recognizer.startRecognition(mic, Collections.singletonList(context), null, null, results());
        // Moves the looper on 300 ms so that recognition is running and waiting for audio when the
        // cancel comes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        recognizer.cancelRecognition();
        await(1);
        // The cancel is reported through onError with reason code 0.
        assertEquals(Collections.singletonList("error 0"), events);
    }
}
