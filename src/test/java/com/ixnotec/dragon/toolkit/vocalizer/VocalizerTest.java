/*
 * Checks Vocalizer from loading to speech. A FileManager is rooted at a "tts" folder holding empty
 * model files, and the tests cover listener event order, word markers, SSML, sample rates, volume,
 * cancel, release, model lookup, JSON round trips and earcon mixing. Most tests load through
 * load(), which waits for the load callback. They speak through generateTts and connect a
 * Collector that gathers chunks until the source closes. The expected sample counts are compared
 * against VocalizerEngineStandIn.lastSpokenSamples, and the tests release the vocalizer at the
 * end.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import static com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.SingleSinkSource;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.file.FileManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VocalizerTest {
    /**
     * Rooted at the "tts" folder and made again for each test in setUp.
     */
    private FileManager fileManager;

    /** Installs model files where the engine stand-in looks for them. */
    static void installModels(File dir, String... names) throws Exception {
        // The files are created empty; the tests rely on their names, which give the language,
        // voice, gender, rate and model size.
        dir.mkdirs();
        for (String name : names) {
            new File(dir, name).createNewFile();
        }
    }

    /** Pulls every chunk of a source. */
    static final class Collector extends AudioSink<AudioChunk> {
        /**
         * The chunks are kept in the order they arrive, which the earcon test relies on.
         */
        final List<AudioChunk> chunks = new ArrayList<>();
        /**
         * Set by sourceClosed and polled by waitUntil to know when speaking is done.
         */
        boolean closed;

        public void chunksAvailable(AudioSource<AudioChunk> source) {
            chunks.addAll(source.getAllAudioChunksForSink(this));
        }

        public void framesDropped(AudioSource<AudioChunk> source) {
        }

        public void sourceClosed(AudioSource<AudioChunk> source) {
            // Takes any remaining chunks before setting closed, so waitUntil never sees closed
            // while chunks are still pending.
            chunksAvailable(source);
            closed = true;
        }

        int samples() {
            int n = 0;
            for (AudioChunk c : chunks) n += c.audioShorts.length;
            return n;
        }

        /**
         * The largest absolute sample value over all chunks, used to compare loudness between
         * runs.
         */
        int peak() {
            int p = 0;
            for (AudioChunk c : chunks) for (short s : c.audioShorts) p = Math.max(p, Math.abs(s));
            return p;
        }

        List<String> markers(String text) {
            List<String> words = new ArrayList<>();
            // Each marker's start and len index into the input text, so it reads as word@offset;
            // for "Hello big wide world", "big" starts at 6.
            for (AudioChunk c : chunks) for (com.ixnotec.dragon.toolkit.audio.TtsMarker m : c.markers) words.add(text.substring(m.start, m.start + m.len) + "@" + m.start);
            return words;
        }
    }

    /** Records the listener calls of one job. */
    static final class Events implements Vocalizer.TtsListener {
        /**
         * Each call is kept as "<event> <tag>"; the finished entry also records the completed
         * flag.
         */
        final List<String> calls = new ArrayList<>();

        public void ttsGenerationStarted(String text, Object tag, Vocalizer v) { calls.add("generating " + tag); }

        public void ttsStreamingStarted(String text, Object tag, Vocalizer v) { calls.add("streaming " + tag); }

        public void ttsStreamingFinished(String text, Object tag, Vocalizer v) { calls.add("streamed " + tag); }

        public void ttsGenerationFinished(String text, Object tag, Vocalizer v, boolean completed) { calls.add("finished " + tag + " " + completed); }
    }

    @Before
    public void setUp() throws Exception {
        // Four model names are installed, but zed is not a known voice, so lookups report only
        // three models.
        installModels(new File(RuntimeEnvironment.getApplication().getFilesDir(), "tts"),
                "enu_ava_female_22khz_full.dat", "enu_tom_male_16khz_compact.dat", "enu_zed_male_22khz_full.dat",
                "ged_anna_female_11khz_full.dat");
        fileManager = new FileManager(RuntimeEnvironment.getApplication(), "tts");
    }

    /**
     * The one-element array lets the lambda store the result. It stays null until the callback,
     * which waitUntil polls for, and then the result must match expected.
     */
    private static Vocalizer load(Vocalizer vocalizer, VocalizerConfig config, boolean expected) throws Exception {
        final Boolean[] loaded = new Boolean[1];
        vocalizer.load(config, (v, success) -> loaded[0] = success);
        waitUntil(() -> loaded[0] != null);
        assertEquals(expected, loaded[0]);
        return vocalizer;
    }

    /**
     * Speaks a dictionary request under the tag "job" and returns only once the source has closed.
     */
    private static Collector speak(Vocalizer vocalizer, Data.Dictionary param, Events events) throws Exception {
        TtsAudioSource source = vocalizer.generateTts(param, events, "job");
        Collector collector = new Collector();
        collector.connectAudioSource(source);
        waitUntil(() -> collector.closed);
        return collector;
    }

    /**
     * Builds the request dictionary from the text and its type, "text" or "ssml".
     */
    private static Data.Dictionary tts(String input, String type) {
        Data.Dictionary param = new Data.Dictionary();
        param.put("tts_input", input);
        param.put("tts_type", type);
        return param;
    }

    @Test
    public void expressiveVoiceSpeaksTextWithAMarkerPerWord() throws Exception {
        Vocalizer vocalizer = load(Vocalizer.createVocalizer(fileManager), new VocalizerConfig(Vocalizer.Languages.UNITED_STATES_ENGLISH), true);
        // US English loads at 22050 Hz, so the 22 kHz model is used rather than the 16 kHz one.
        assertEquals(22050, vocalizer.getAudioType().frequency);
        Events events = new Events();
        String text = "Hello big wide world";
        TtsAudioSource source = vocalizer.generateTts(text, events, "job");
        Collector collector = new Collector();
        collector.connectAudioSource(source);
        waitUntil(() -> collector.closed);

        assertEquals(Arrays.asList("generating job", "streaming job", "finished job true"), events.calls);
        assertEquals(Arrays.asList("Hello@0", "big@6", "wide@10", "world@15"), collector.markers(text));
        // the whole utterance arrives, the samples of a last overflowing engine buffer included
        assertEquals(VocalizerEngineStandIn.lastSpokenSamples, collector.samples());
        // Requires more samples than getSampleCount(200) gives for this audio type.
        assertTrue(collector.samples() > vocalizer.getAudioType().getSampleCount(200));
        vocalizer.release();
    }

    @Test
    public void markupIsSpokenWithoutItsTags() throws Exception {
        Vocalizer vocalizer = load(Vocalizer.createVocalizer(fileManager), new VocalizerConfig("enu", "tom"), true);
        // The marker offsets count within the markup: "Hi" starts after the 7-character <speak>
        // tag, and "there" starts at 28, after the 18-character break tag that begins at 10.
        String markup = "<speak>Hi <break time=\"1s\"/>there</speak>";
        Collector spoken = speak(vocalizer, tts(markup, "ssml"), new Events());
        assertEquals(Arrays.asList("Hi@7", "there@28"), spoken.markers(markup));
        Collector plain = speak(vocalizer, tts("Hi there", "text"), new Events());
        // Speaking the markup gives the same sample count as the plain text, so the tags and the
        // break add no audio.
        assertEquals(plain.samples(), spoken.samples());
        vocalizer.release();
    }

    @Test
    public void automotiveVoiceSpeaksAtItsModelRate() throws Exception {
        Vocalizer vocalizer = load(Vocalizer.createVocalizer(Vocalizer.Engine.VOCALIZER_FOR_AUTOMOTIVE, fileManager), new VocalizerConfig(Vocalizer.Languages.GERMAN), true);
        // German on the automotive engine runs at 11025 Hz, the rate in the anna model's name.
        assertEquals(11025, vocalizer.getAudioType().frequency);
        Collector collector = speak(vocalizer, tts("Guten Tag, wie geht es?", "text"), new Events());
        assertEquals(VocalizerEngineStandIn.lastSpokenSamples, collector.samples());
        assertTrue(collector.samples() > 0);
        vocalizer.release();
    }

    @Test
    public void volumeReachesTheEngineAndNotThePitch() throws Exception {
        // expressive engine through BaseVocalizer, and the older engine through ThreadedVocalizer
        for (Vocalizer vocalizer : new Vocalizer[]{Vocalizer.createVocalizer(fileManager), new ThreadedVocalizer(fileManager)}) {
            load(vocalizer, new VocalizerConfig(Vocalizer.Languages.GERMAN), true);
            // The pitch is set high so the test can show that it does not change the peak ratio
            // between the two volumes.
            vocalizer.setTtsPitch(200);
            vocalizer.setTtsVolume(40);
            int quiet = speak(vocalizer, tts("la", "text"), new Events()).peak();
            vocalizer.setTtsVolume(80);
            int loud = speak(vocalizer, tts("la", "text"), new Events()).peak();
            // Halving the volume from 80 to 40 must halve the peak, within 0.02.
            assertEquals(0.5, quiet / (double) loud, 0.02);
            vocalizer.release();
        }
    }

    @Test
    public void cancelEndsTheRunningJobAndDropsTheQueuedOnes() throws Exception {
        Vocalizer vocalizer = load(Vocalizer.createVocalizer(fileManager), new VocalizerConfig(Vocalizer.Languages.UNITED_STATES_ENGLISH), true);
        Events first = new Events();
        Events second = new Events();
        TtsAudioSource running = vocalizer.generateTts("A rather long sentence to speak", first, "first");
        TtsAudioSource queued = vocalizer.generateTts("Another one", second, "second");
        // The cancel comes straight after two jobs are queued, so only the first has started.
        vocalizer.cancelTts();
        // The running job reports its start and then finishes with completed false, with no
        // streaming calls.
        assertEquals(Arrays.asList("generating first", "finished first false"), first.calls);
        assertTrue(second.calls.isEmpty());
        assertFalse(running.isActive());
        // The queued job's source is closed without any listener calls.
        assertTrue(queued.isClosed());
        // the vocalizer goes on with later jobs
        Collector next = speak(vocalizer, tts("Next", "text"), new Events());
        assertEquals(VocalizerEngineStandIn.lastSpokenSamples, next.samples());
        vocalizer.release();
    }

    @Test
    public void loadFailsWithoutAModelAndTheJobIsCanceled() throws Exception {
        // No Japanese model file is installed, so the load callback reports false.
        Vocalizer vocalizer = load(Vocalizer.createVocalizer(fileManager), new VocalizerConfig(Vocalizer.Languages.JAPANESE), false);
        Events events = new Events();
        // A job on a vocalizer that failed to load does not throw. It reports generating and then
        // finished false, with no audio.
        Collector collector = speak(vocalizer, tts("konnichiwa", "text"), events);
        assertEquals(Arrays.asList("generating job", "finished job false"), events.calls);
        assertEquals(0, collector.samples());
        vocalizer.release();
    }

    @Test
    public void jobsNeedALoadAndAnUnreleasedVocalizer() throws Exception {
        Vocalizer vocalizer = Vocalizer.createVocalizer(fileManager);
        try {
            // generateTts before any load throws IllegalStateException.
            vocalizer.generateTts("too early", null, null);
            fail();
        } catch (IllegalStateException expected) {
        }
        load(vocalizer, new VocalizerConfig(Vocalizer.Languages.UNITED_STATES_ENGLISH), true);
        final boolean[] released = new boolean[1];
        // The release callback sets the flag and waitUntil waits for it, so the second generateTts
        // comes after the release is done.
        vocalizer.release(v -> released[0] = true);
        waitUntil(() -> released[0]);
        try {
            vocalizer.generateTts("too late", null, null);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void modelsVoicesAndLanguagesAreFoundByFrequency() throws Exception {
        Vocalizer vocalizer = Vocalizer.createVocalizer(fileManager);
        // zed is no known voice
        assertEquals(3, vocalizer.getAvailableModels().size());
        List<VocalizerModelInfo> models16 = vocalizer.getAvailableModels(Vocalizer.Frequencies.FREQ_16KHZ);
        assertEquals(1, models16.size());
        assertEquals(Vocalizer.Voices.TOM, models16.get(0).voice);
        assertEquals(16, models16.get(0).frequencyKhz);
        assertEquals("compact", models16.get(0).model);
        // Only AVA is reported for 22 kHz US English, because zed is skipped.
        assertEquals(Arrays.asList(Vocalizer.Voices.AVA), vocalizer.getAvailableVoices(22, Vocalizer.Languages.UNITED_STATES_ENGLISH));
        assertEquals(Arrays.asList(Vocalizer.Languages.GERMAN), vocalizer.getAvailableLanguages(11));
        // A frequency of 0 returns the languages of every rate, English first and then German.
        assertEquals(Arrays.asList(Vocalizer.Languages.UNITED_STATES_ENGLISH, Vocalizer.Languages.GERMAN), vocalizer.getAvailableLanguages(0));
        vocalizer.release();
    }

    @Test
    public void languagesAndVoicesAreLookedUpByName() throws Exception {
        // A voice is looked up by the "name" field of its JSON.
        assertEquals(Vocalizer.Voices.AVA, VocalizerVoice.createFromJSON(new JSONObject().put("name", "AVA")));
        assertEquals(Vocalizer.Languages.GERMAN, VocalizerLanguage.createFromJSON(Vocalizer.Languages.GERMAN.toJSON()));
        assertEquals("ged", Vocalizer.Voices.ANNA.language.name);
        try {
            // An unknown language name makes createFromJSON throw JSONException.
            VocalizerLanguage.createFromJSON(new JSONObject().put("name", "klingon"));
            fail();
        } catch (JSONException expected) {
        }
        // A config keeps its voice and frequency when it goes through toJSON and back.
        VocalizerConfig config = VocalizerConfig.createFromJSON(new VocalizerConfig("enu", "ava", 22, Vocalizer.Genders.FEMALE).toJSON());
        assertEquals("ava", config.voice);
        assertEquals(22, config.frequency);
        try {
            // A 44 kHz config is rejected when it is constructed.
            new VocalizerConfig("enu", 44);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /** An earcon: one chunk, then closed, told to its sink a moment after it connects (as a file source would). */
    static final class Beep extends SingleSinkSource<AudioChunk> {
        final AudioChunk chunk;
        boolean taken;

        Beep(AudioChunk chunk) { this.chunk = chunk; }

        /**
         * Hands out the chunk once; every later call returns null.
         */
        protected AudioChunk getAudioChunk() {
            AudioChunk c = taken ? null : chunk;
            taken = true;
            return c;
        }

        public AudioType getAudioType() { return chunk.audioType; }

        public int getChunksAvailable() { return taken ? 0 : 1; }

        public boolean isActive() { return false; }

        protected void onSinkConnected(AudioSink<AudioChunk> sink) {
            // Posting to the main looper delays both notices until after connectAudioSource has
            // returned.
            new Handler(Looper.getMainLooper()).post(() -> {
                notifyChunksAvailable();
                notifySourceClosed();
            });
        }
    }

    @Test
    public void earconsArePlayedBetweenTheSpokenParts() throws Exception {
        Vocalizer vocalizer = load(Vocalizer.createVocalizer(fileManager), new VocalizerConfig(Vocalizer.Languages.GERMAN), true);
        AudioType type = vocalizer.getAudioType();
        AudioChunk beep = new AudioChunk(type, new short[]{1, 2, 3});
        EarconTtsAudioSource source = new EarconTtsAudioSource(type);
        Collector collector = new Collector();
        collector.connectAudioSource(source);
        final List<String> calls = new ArrayList<>();
        EarconTtsAudioSource.Listener listener = new EarconTtsAudioSource.Listener() {
            public void onStarted(EarconTtsAudioSource s) { calls.add("started"); }

            public void onStopped(EarconTtsAudioSource s) { calls.add("stopped"); }

            public void onError(EarconTtsAudioSource s) { calls.add("error"); }
        };
        // The escape sequence places the "beep" earcon between "Guten" and "Tag".
        String text = "Guten \u001b\\earcon=beep\\ Tag";
        source.start(vocalizer, text, Collections.singletonMap("beep", new Beep(beep)), listener);
        waitUntil(() -> collector.closed);
        // The beep must be neither the first nor the last chunk, so speech comes both before and
        // after it.
        int at = collector.chunks.indexOf(beep);
        assertTrue(at > 0 && at < collector.chunks.size() - 1);
        try {
            // Starting a source that is already running throws IllegalStateException.
            source.start(vocalizer, "again", Collections.emptyMap(), null);
            fail();
        } catch (IllegalStateException expected) {
        }
        source.stop();
        // The listener saw started and then stopped, and no error.
        assertEquals(Arrays.asList("started", "stopped"), calls);
        try {
            // The text names "beep" but the map only holds "boop", so start throws
            // IllegalArgumentException.
            source.start(vocalizer, text, Collections.singletonMap("boop", new Beep(beep)), null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A source built for 8000 Hz PCM is rejected with IllegalArgumentException when
            // started on this German vocalizer.
            new EarconTtsAudioSource(new AudioType(AudioType.Encoding.PCM_16, 8000)).start(vocalizer, "Hallo", Collections.emptyMap(), null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        vocalizer.release();
    }
}
