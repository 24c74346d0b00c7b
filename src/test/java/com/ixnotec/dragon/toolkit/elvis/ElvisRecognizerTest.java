/*
 * Robolectric tests drive the recognizer end to end with synthetic microphone audio. speech builds
 * 16 kHz PCM in which each word is a 440 Hz tone whose length scales with a number, microphone
 * serves that audio through ShadowAudioRecord, and record and drain pump the paused main looper
 * until the recorder thread has read all of it. The recognizer made in setUp posts its callbacks
 * to a main-looper Handler, so no listener fires until idle advances that looper, which is why
 * every step that expects a callback is followed by idle or record. All listeners append to the
 * shared events list, and tests compare that list in order.
 */
package com.ixnotec.dragon.toolkit.elvis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ElvisRecognizerTest
{
    /**
     * Sample rate used to size and fill the generated audio, matching the 16 kHz recorder and
     * model settings used by the tests.
     */
    static final int RATE = 16000;

    /**
     * 300 ms of silence, then per value a tone of value * msPerLetter ms followed by 200 ms of
     * silence (a negative value is that many ms of silence instead), then 800 ms of silence.
     */
    static short[] speech(int msPerLetter, int... letters)
    {
        // The fixed 1100 ms covers the 300 ms leading and 800 ms trailing silence; the trailing
        // part is never written and stays zero from allocation. For example, speech(80, 4, 9)
        // totals 1100 + (320 + 200) + (720 + 200) = 2540 ms, which is 40640 samples.
        int ms = 1100;
        for (int v : letters)
            ms += v < 0 ? -v : v * msPerLetter + 200;
        short[] audio = new short[ms * RATE / 1000];
        // Tones begin after the leading 300 ms, at sample 4800 at 16 kHz.
        int pos = 300 * RATE / 1000;
        for (int v : letters)
        {
            if (v < 0)
            {
                // A negative value only moves the position, so those samples keep their zero
                // value; -400 skips 6400 samples.
                pos += -v * RATE / 1000;
                continue;
            }
            // Tone length in samples: 4 at 80 ms per letter is 320 ms, or 5120 samples.
            int n = v * msPerLetter * RATE / 1000;
            for (int i = 0; i < n; i++)
                audio[pos + i] = (short) (3000 * Math.sin(2 * Math.PI * 440 * i / RATE));
            // Skips over the tone and the 200 ms gap after it; the gap stays zero because the
            // array is freshly allocated.
            pos += n + 200 * RATE / 1000;
        }
        return audio;
    }

    /** The microphone records this audio, then fails to read (the source closes). */
    static void microphone(final short[] audio)
    {
        // One-element array so the anonymous reader can advance a read position that persists
        // across calls.
        final int[] pos = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking)
            {
                // Copies at most the requested size. Once every sample has been handed out, n is
                // zero and -1 is returned, which the recorder sees as a failed read.
                int n = Math.min(size, audio.length - pos[0]);
                if (n <= 0)
                    return -1;
                System.arraycopy(audio, pos[0], buffer, offset, n);
                pos[0] += n;
                return n;
            }
        });
    }

    /**
     * Advances the paused main looper's clock by ms and runs every posted task that falls due,
     * including recognizer callbacks.
     */
    static void idle(long ms)
    {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Constraint list for most recognitions: only the action-then-contact path of grammar.
     */
    static final List<String> DIAL = Collections.singletonList("dial");

    FileManager files;
    ElvisRecognizer recognizer;
    /**
     * Every listener in this class appends here, so tests can assert the exact order of callbacks.
     */
    final List<Object> events = new ArrayList<Object>();

    /** "call"/"message" then "mom"/"alexander" (constraint dial); a contact alone (greet). */
    static Grammar grammar(Word... extraContacts)
    {
        WordSlot action = new WordSlot("action");
        action.addWords(Arrays.asList(new Word("call"), new Word("message")));
        WordSlot contact = new WordSlot("contact", WordSlot.Types.WORDSLOT_NAME);
        contact.addWords(Arrays.asList(new Word("mom"), new Word("alexander")));
        // Extra contacts such as "@@@" go into the same name slot, so tests can check that
        // unusable words are reported as skipped.
        contact.addWords(Arrays.asList(extraContacts));
        Constraint dial = new Constraint("dial");
        // Each constraint is a path of slot transitions from START to END. dial needs an action
        // then a contact, while greet accepts a contact alone and is the one adaptation uses.
        dial.addTransition(Constraint.START, "action", 0);
        dial.addTransition("action", "contact", 0);
        dial.addTransition("contact", Constraint.END, 0);
        Constraint greet = new Constraint("greet");
        greet.addTransition(Constraint.START, "contact", 0);
        greet.addTransition("contact", Constraint.END, 0);
        return Grammar.createGrammar(Arrays.asList(action, contact), Arrays.asList(dial, greet));
    }

    static FileManager files()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Every call resolves to the same "elvis" directory under the app's files dir, so a second
        // FileManager sees files that another recognizer saved.
        return new FileManager(context, new File(context.getFilesDir(), "elvis").getAbsolutePath());
    }

    @Before
    public void setUp()
    {
        files = files();
        // Callbacks go through a main-looper Handler, so none of them runs until idle advances the
        // looper.
        recognizer = ElvisRecognizer.createElvisRecognizer(files, new Handler(Looper.getMainLooper()));
    }

    void initialize(ElvisRecognizer r, ElvisConfig config)
    {
        // The state files asserted later, such as baseenus16000.psa, all start with this "base"
        // name.
        r.initialize(config, "base", new ElvisRecognizer.InitializeListener() {
            public void onLoaded(ElvisRecognizer recognizer, boolean success)
            {
                events.add("loaded " + success);
            }
        });
        // Runs the posted onLoaded so "loaded true" or "loaded false" is already in events when
        // the caller continues.
        idle(0);
    }

    ElvisRecognizer.RebuildListener rebuildListener()
    {
        return new ElvisRecognizer.RebuildListener() {
            // Appends "built", then one "skipped <word> in <slot>" for each word the rebuild could
            // not use, in the order reported.
            public void onComplete(Grammar grammar, List<SkippedWord> skipped)
            {
                events.add("built");
                for (SkippedWord w : skipped)
                    events.add("skipped " + w.getWord().getSurfaceForm() + " in " + w.getSlotId());
            }

            public void onError(ElvisError error)
            {
                events.add("error " + error.getReasonCode());
            }
        };
    }

    ElvisRecognizer.ResultListener resultListener()
    {
        return new ElvisRecognizer.ResultListener() {
            public void onResult(ElvisResult result)
            {
                events.add(result);
            }

            public void onError(ElvisError error)
            {
                events.add("error " + error.getReasonCode());
            }
        };
    }

    SpeechDetectionListener speechListener()
    {
        return new SpeechDetectionListener() {
            public void onStartOfSpeech()
            {
                events.add("start of speech");
            }

            public void onEndOfSpeech()
            {
                events.add("end of speech");
            }
        };
    }

    void ready(Grammar grammar)
    {
        // Loads the standard 16 kHz US English model and the given grammar. Clearing afterwards
        // drops the "loaded" and "built" events, so later assertions see only what the test itself
        // triggers.
        initialize(recognizer, new ElvisConfig(ElvisRecognizer.Languages.UNITED_STATES_ENGLISH, ElvisRecognizer.Frequencies.FREQ_16KHZ));
        recognizer.loadGrammar(grammar, rebuildListener());
        idle(0);
        events.clear();
    }

    /** Records the audio on the microphone while the recognizer listens, until the audio ends. */
    MicrophoneRecorderSource listen(short[] audio)
    {
        // The audio becomes the shadow microphone input before the 16 kHz recorder source that
        // will read it is created.
        microphone(audio);
        return new MicrophoneRecorderSource(AudioType.PCM_16k);
    }

    /** Records until the microphone has closed (the recorder reads on its own thread). */
    static void record(MicrophoneRecorderSource mic, short[] audio)
    {
        // Starting the recorder begins the reads from the shadow source; drain then waits until
        // those reads have stopped.
        mic.startRecording();
        drain(mic);
    }

    static void drain(MicrophoneRecorderSource mic)
    {
        // Runs at least 20 rounds so the recorder thread can start before isActive is checked.
        // After that it continues until the recorder stops, for at most 3000 rounds, and each
        // round adds 10 ms of looper time.
        for (int i = 0; i < 3000 && (i < 20 || mic.isActive()); i++)
            pause(10);
        // A last idle delivers callbacks posted when recording ended, such as the final result.
        idle(0);
    }

    static void pause(long ms)
    {
        idle(ms);
        try
        {
            // The short real sleep gives the recorder thread time to read between looper steps.
            Thread.sleep(1);
        }
        catch (InterruptedException e)
        {
            // An interruption becomes a test failure instead of being ignored.
            throw new AssertionError(e);
        }
    }

    ElvisResult lastResult()
    {
        // Scans backwards so the newest result wins, and returns null when no result was
        // delivered.
        for (int i = events.size() - 1; i >= 0; i--)
            if (events.get(i) instanceof ElvisResult)
                return (ElvisResult) events.get(i);
        return null;
    }

    @Test
    public void createsFromLanguageAndRateOrFromBinFile() throws Exception
    {
        initialize(recognizer, new ElvisConfig(ElvisRecognizer.Languages.UNITED_STATES_ENGLISH, ElvisRecognizer.Frequencies.FREQ_16KHZ));
        // An empty file with this name is enough for a config that names a model file to load, as
        // the second "loaded true" shows.
        files.openFileForWriting("lvr_enus_std_16k.bin").close();
        ElvisRecognizer fromFile = ElvisRecognizer.createElvisRecognizer(files, new Handler(Looper.getMainLooper()));
        initialize(fromFile, new ElvisConfig("lvr_enus_std_16k.bin"));
        // a missing model file and no language: nothing to create
        initialize(ElvisRecognizer.createElvisRecognizer(files, new Handler(Looper.getMainLooper())), new ElvisConfig("lvr_dede_std_8k.bin"));
        assertEquals(Arrays.asList("loaded true", "loaded true", "loaded false"), events);

        List<ElvisModelInfo> models = fromFile.getAvailableModels();
        assertEquals(1, models.size());
        assertEquals("United States English, std, 16000Hz", models.get(0).toString());
        assertTrue(fromFile.getAvailableModels(ElvisRecognizer.Frequencies.FREQ_8KHZ + 1).size() == 1);
        assertTrue(fromFile.getAvailableModels(ElvisRecognizer.Languages.GERMAN).isEmpty());
        assertTrue(ElvisRecognizer.LOAD_NATIVE_LIBRARY_SUCCESS);
    }

    @Test
    public void workerThreadRecognizerInitializesAndReleases() throws Exception
    {
        // No Handler is passed, so the loop below sleeps in real time and also idles the main
        // looper, for up to 200 rounds, until both callbacks arrive.
        ElvisRecognizer worker = ElvisRecognizer.createElvisRecognizer(files);
        worker.initialize(new ElvisConfig(ElvisRecognizer.Languages.UNITED_STATES_ENGLISH, 16000), "base",
                new ElvisRecognizer.InitializeListener() {
                    public void onLoaded(ElvisRecognizer recognizer, boolean success)
                    {
                        events.add("loaded " + success);
                    }
                });
        // Release is requested straight after initialize without waiting, and the expected order
        // shows loading is reported before release.
        worker.release(new ElvisRecognizer.ReleaseListener() {
            public void onReleased(ElvisRecognizer recognizer)
            {
                events.add("released");
            }
        });
        for (int i = 0; i < 200 && events.size() < 2; i++)
        {
            Thread.sleep(10);
            idle(0);
        }
        assertEquals(Arrays.asList("loaded true", "released"), events);
    }

    @Test
    public void savedGrammarIsLoadedAsState()
    {
        ready(grammar());
        recognizer.saveState(new ElvisRecognizer.SaveListener() {
            public void onSaved(ElvisRecognizer recognizer, boolean success)
            {
                events.add("saved " + success);
            }
        });
        idle(0);
        // saveState must leave both a .psa and a .grm file carrying the "base" prefix.
        assertTrue(files.exists("baseenus16000.psa") && files.exists("baseenus16000.grm"));

        ElvisRecognizer other = ElvisRecognizer.createElvisRecognizer(files, new Handler(Looper.getMainLooper()));
        initialize(other, new ElvisConfig(ElvisRecognizer.Languages.UNITED_STATES_ENGLISH, 16000));
        // other never loads a grammar. loadState restores the constraints from those files, which
        // is why "built" is reported and findConstraint("dial") succeeds.
        other.loadState(rebuildListener());
        idle(0);
        assertEquals(Arrays.asList("saved true", "loaded true", "built"), events);
        assertNotNull(other.findConstraint("dial"));

        // the engine state came from the file: it recognizes the grammar's phrases
        short[] audio = speech(80, 7, 3);
        MicrophoneRecorderSource mic = listen(audio);
        other.startRecognition(mic, DIAL, null, resultListener());
        record(mic, audio);
        assertEquals("message mom", lastResult().toString());
    }

    @Test
    public void recognizesMicrophoneAudioIntoNbestWithEnergy()
    {
        // The extra "@@@" contact is expected not to disturb the result.
        ready(grammar(new Word("@@@")));
        short[] audio = speech(80, 4, 9); // "call alexander"
        MicrophoneRecorderSource mic = listen(audio);
        final List<Float> levels = new ArrayList<Float>();
        final boolean[] voice = {false};
        // Every energy level is kept, so the assertions can check that silence gives 0, the tones
        // exceed 60, and voice was flagged at least once.
        recognizer.startRecognition(mic, DIAL, speechListener(), new AudioEnergyListener() {
            public void onEnergyLevelAvailable(float level, boolean voiceDetected)
            {
                levels.add(level);
                voice[0] |= voiceDetected;
            }
        }, resultListener());
        record(mic, audio);

        ElvisResult result = lastResult();
        assertEquals("start of speech", events.get(0));
        assertEquals("end of speech", events.get(1));
        assertEquals("call alexander", result.toString());
        assertEquals(4, result.getChoiceCount());
        assertEquals("dial", result.getChoiceList().get(0).getConstraint());
        assertEquals("message alexander", result.getChoiceList().get(1).toString());
        assertEquals(24, result.getConfidence());
        assertEquals("contact", result.getChoiceList().get(0).getWords().get(1).wordSlot);
        assertTrue(result.getGateConfidence() > 60);
        assertTrue(voice[0] && levels.contains(0f) && Collections.max(levels) > 60);
    }

    @Test
    public void wordSlotWordsAndPronunciationsMakeTheGrammar()
    {
        initialize(recognizer, new ElvisConfig(ElvisRecognizer.Languages.UNITED_STATES_ENGLISH, 16000));
        // The pronunciation is set before idle, so it is queued with the grammar rebuild, and the
        // later "call mom" result shows it took effect.
        recognizer.loadGrammar(grammar(new Word("@@@")), rebuildListener());
        // "mom" is said "mama mia": seven letters long
        recognizer.setCustomPronunciations(Collections.singletonList(new Word("mom", "mama mia")));
        idle(0);
        // "@@@" is the only word reported as skipped, and it follows "built".
        assertEquals(Arrays.asList("loaded true", "built", "skipped @@@ in contact"), events);

        // Units 4 and 7 are "call" and the seven-letter pronunciation of "mom", not the three
        // letters of "mom".
        short[] audio = speech(80, 4, 7);
        MicrophoneRecorderSource mic = listen(audio);
        recognizer.startRecognition(mic, DIAL, speechListener(), resultListener());
        record(mic, audio);
        assertEquals("call mom", lastResult().toString());
    }

    @Test
    public void grammarRulesAndErrors()
    {
        // Loading before initialize yields NOT_INITIALIZED, the first expected event.
        recognizer.loadGrammar(grammar(), rebuildListener());
        idle(0);
        initialize(recognizer, new ElvisConfig(ElvisRecognizer.Languages.UNITED_STATES_ENGLISH, 16000));

        WordSlot slot = new WordSlot("contact");
        slot.addWord(new Word("mom"));
        Constraint noEnd = new Constraint("bad");
        noEnd.addTransition(Constraint.START, "contact", 0);
        // The contact loops back to itself and never reaches END, which is expected to give
        // CONSTRAINT_DEF_ERROR.
        noEnd.addTransition("contact", "contact", 0);
        recognizer.loadGrammar(Grammar.createGrammar(Arrays.asList(slot), Arrays.asList(noEnd)), rebuildListener());

        Constraint unknownSlot = new Constraint("ghost");
        // "nobody" is not a slot of this grammar, which is expected to give TRANSITION_DEF_ERROR.
        unknownSlot.addTransition(Constraint.START, "nobody", 0);
        unknownSlot.addTransition("nobody", Constraint.END, 0);
        recognizer.loadGrammar(Grammar.createGrammar(Arrays.asList(slot), Arrays.asList(unknownSlot)), rebuildListener());

        WordSlot needsList = new WordSlot("contact");
        // The slot requires a word list but holds no words, which is expected to give
        // MISSING_WORDLIST.
        needsList.setWordListRequired(true);
        Constraint ok = new Constraint("ok");
        ok.addTransition(Constraint.START, "contact", 0);
        ok.addTransition("contact", Constraint.END, 0);
        recognizer.loadGrammar(Grammar.createGrammar(Arrays.asList(needsList), Arrays.asList(ok)), rebuildListener());
        idle(0);

        assertEquals(Arrays.asList("error " + ElvisError.Reason.NOT_INITIALIZED, "loaded true",
                "error " + ElvisError.Reason.CONSTRAINT_DEF_ERROR, "error " + ElvisError.Reason.TRANSITION_DEF_ERROR,
                "error " + ElvisError.Reason.MISSING_WORDLIST), events);
        // None of the rejected grammars is installed, so "ok" is not found.
        assertNull(recognizer.findConstraint("ok"));
    }

    @Test
    public void recognitionErrors()
    {
        // With no values the clip is 1100 ms of silence only, which is 17600 samples.
        short[] audio = speech(80);
        MicrophoneRecorderSource mic = listen(audio);
        // Started before any initialize, so only NOT_INITIALIZED is expected and no speech events.
        recognizer.startRecognition(mic, DIAL, speechListener(), resultListener());
        record(mic, audio);
        assertEquals(Arrays.asList("error " + ElvisError.Reason.NOT_INITIALIZED), events);
        ready(grammar());
        // unknown constraint, then silence only
        mic = listen(audio);
        recognizer.startRecognition(mic, Collections.singletonList("nothing"), speechListener(), resultListener());
        record(mic, audio);
        mic = listen(audio);
        recognizer.startRecognition(mic, DIAL, speechListener(), resultListener());
        record(mic, audio);
        assertEquals(Arrays.asList("error " + ElvisError.Reason.CANT_START, "error " + ElvisError.Reason.NO_RESULT), events);
    }

    @Test
    public void cancelledRecognitionReportsNothing()
    {
        ready(grammar());
        short[] audio = speech(80, 4, 9);
        MicrophoneRecorderSource mic = listen(audio);
        // With a null speech listener, only results and errors could reach events.
        recognizer.startRecognition(mic, DIAL, null, resultListener());
        mic.startRecording();
        for (int i = 0; i < 40; i++)
            pause(10);
        // Cancelled after 40 rounds of looper time.
        recognizer.cancelRecognition();
        // Draining afterwards shows that no result or error arrives, even once the audio has run
        // out.
        drain(mic);
        assertTrue(events.isEmpty());
    }

    @Test
    public void wakeupPhraseThenCommand()
    {
        ready(grammar());
        // Only "hello dragon" is expected back, so "hi" is rejected. remove(0) then takes that
        // list out, leaving events with results only.
        recognizer.checkWakeupPhrases(Arrays.asList("hello dragon", "hi"), new ElvisRecognizer.WakeupCheckListener() {
            public void onComplete(List<String> phrases)
            {
                events.add(phrases);
            }

            public void onError(ElvisError error)
            {
                events.add(error);
            }
        });
        idle(0);
        assertEquals(Collections.singletonList("hello dragon"), events.remove(0));

        short[] audio = speech(80, 5, 6, -400, 4); // "hello dragon", then a command
        MicrophoneRecorderSource mic = listen(audio);
        WakeupParam param = new WakeupParam.Builder(Collections.singletonList("hello dragon"))
                .setMode(WakeupParam.WakeupMode.WAKEUP_COMMAND).build();
        // In WAKEUP_COMMAND mode one run is expected to report the wake phrase, then the start and
        // the end of the command, as three results.
        recognizer.startWakeupMode(mic, param, null, resultListener());
        record(mic, audio);

        assertEquals(3, events.size());
        ElvisResult wakeup = (ElvisResult) events.get(0);
        assertEquals("hello dragon", wakeup.toString());
        assertEquals(ElvisResult.WakeupStatus.MAYBE_COMMAND, wakeup.getWakeupStatus());
        // 1080 is the 400 ms "hello" tone, plus the 200 ms gap, plus the 480 ms "dragon" tone.
        assertEquals(1080, wakeup.getWakeupEndTimestamp() - wakeup.getWakeupStartTimestamp());
        ElvisResult started = (ElvisResult) events.get(1);
        ElvisResult ended = (ElvisResult) events.get(2);
        assertEquals(ElvisResult.WakeupStatus.COMMAND_STARTED, started.getWakeupStatus());
        assertEquals(ElvisResult.WakeupStatus.COMMAND_ENDED, ended.getWakeupStatus());
        // 320 is the 4 × 80 ms tone of the command.
        assertEquals(320, ended.getWakeupCommandEndTimestamp() - ended.getWakeupCommandStartTimestamp());
        // Wake-up adaptation data is expected in a file with the "base" prefix.
        assertTrue(files.exists("baseenus16000.wuwadp"));
    }

    @Test
    public void endpointingReportsSpeechAfterTheIgnoredStart()
    {
        ready(grammar());
        short[] audio = speech(80, 4, 9);
        MicrophoneRecorderSource mic = listen(audio);
        // The 300 ms silence duration is shorter than the 800 ms trailing silence, so end of
        // speech is reached.
        recognizer.startSpeechDetection(mic, new EndpointingParam.Builder().setSilenceDuration(300).build(), speechListener(), null);
        record(mic, audio);
        assertEquals(Arrays.asList("start of speech", "end of speech"), events);

        // all the speech falls in the ignored start
        mic = listen(audio);
        // The tones end at 300 + 320 + 200 + 720 = 1540 ms, inside the 2000 ms ignored start, so
        // no events are added and the list stays at two.
        recognizer.startSpeechDetection(mic, new EndpointingParam.Builder().setIgnoreDuration(2000).build(), speechListener(), null);
        record(mic, audio);
        assertEquals(2, events.size());
    }

    @Test
    public void clearingAdaptationKeepsTheGrammar()
    {
        ready(grammar());
        // Both clears pass a null listener, and the recognition below must still use the loaded
        // grammar.
        recognizer.clearWuWAdaptation(null);
        recognizer.clearAdaptation(null);
        short[] audio = speech(80, 4, 9);
        MicrophoneRecorderSource mic = listen(audio);
        recognizer.startRecognition(mic, DIAL, null, resultListener());
        record(mic, audio);
        assertEquals("call alexander", lastResult().toString());
    }

    @Test
    public void clearingAdaptationWithoutAStateKeepsTheRecognizerInitialized()
    {
        // With a null InitializeListener the only expected event is "built".
        recognizer.initialize(new ElvisConfig(ElvisRecognizer.Languages.UNITED_STATES_ENGLISH, 16000), null);
        // Clearing when no state was saved must leave the recognizer initialized, as the following
        // "built" shows.
        recognizer.clearAdaptation(null);
        recognizer.loadGrammar(grammar(), rebuildListener());
        idle(0);
        assertEquals(Arrays.asList("built"), events);
    }

    @Test
    public void aSyncClearWaitsForTheEngineCallsQueuedBeforeIt() throws Exception
    {
        HandlerThread worker = new HandlerThread("elvis worker");
        worker.start();
        Handler workerHandler = new Handler(worker.getLooper());
        // Engine calls now run on this worker thread rather than on the main looper.
        recognizer = ElvisRecognizer.createElvisRecognizer(files, workerHandler);
        // The worker is busy when the recognizer is initialized and cleared.
        workerHandler.post(() -> {
            try
            {
                // Blocks the worker for 300 ms, so initialize and loadGrammar are still queued
                // when the clear is requested.
                Thread.sleep(300);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        });
        recognizer.initialize(new ElvisConfig(ElvisRecognizer.Languages.UNITED_STATES_ENGLISH, 16000), "base");
        recognizer.loadGrammar(grammar(), null);
        // The assertion right after idle(0) requires this callback to have already reported
        // success, although the calls queued before it were delayed.
        recognizer.clearAdaptation(true, success -> events.add("cleared " + success));
        idle(0);
        assertEquals(Arrays.asList("cleared true"), events);
        worker.quit();
    }

    @Test
    public void adaptationLearnsTheSpeakersRate()
    {
        ready(grammar());
        short[] slowName = speech(120, 9); // "alexander", slowly
        MicrophoneRecorderSource mic = listen(slowName);
        // Adapts on greet, which accepts a contact alone, so a single slow name fits.
        recognizer.startAdaptation(mic, "greet", true, speechListener(), new ElvisRecognizer.AdaptationProgressListener() {
            public void onComplete(boolean success)
            {
                events.add("adapted " + success);
            }

            public void onComplete(ElvisAdaptationResult result)
            {
                events.add("adapted " + result.getStatus());
            }
        });
        record(mic, slowName);
        // The status check is requested after the recording has drained, and its answer is
        // expected after "adapted true".
        recognizer.checkAdaptationStatus(new ElvisRecognizer.AdaptationCheckListener() {
            public void onComplete(boolean isAdaptable)
            {
                events.add("adaptable " + isAdaptable);
            }
        });
        idle(0);
        assertEquals(Arrays.asList("start of speech", "end of speech", "adapted true", "adaptable true"), events);

        // at the default rate this slow "call alexander" would be read as "message alexander"
        short[] slow = speech(120, 4, 9);
        mic = listen(slow);
        recognizer.startRecognition(mic, DIAL, null, resultListener());
        record(mic, slow);
        assertEquals("call alexander", lastResult().toString());

        // Clearing adaptation must remove the .adp file with the "base" prefix.
        recognizer.clearAdaptation(null);
        idle(0);
        assertFalse(files.exists("baseenus16000.adp"));
    }
}
