/*
 * Tests NVSLIdentifier end to end (loading configs, enrolling, identifying, adapting, detecting
 * language and managing groups) on synthetic sine-tone voices written to 16-bit PCM files. Each
 * listener turns its callbacks into short strings on the events queue. next() idles the main
 * looper and takes the next string, so each test starts one operation, waits for its outcome, and
 * only then starts the next. setUp writes the engine and package files into filesDir/nvsl, and the
 * FileManager reads them through the same folder. frames(short[]) counts speech frames with
 * ShadowNativeNVSLImpl.Stats, so the test can predict what an adapted voiceprint file holds.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;
import com.ixnotec.dragon.toolkit.file.FileManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NVSLIdentifierTest {
    /**
     * Sample rate in Hz used by voice() to size buffers and place tones, and the rate of the
     * PCM_16k sources built by source(audio).
     */
    static final int RATE = 16000;
    /** Two synthetic voices: pitch (Hz) and amplitude. */
    static final int[] ALICE = {220, 8000};
    static final int[] BOB = {120, 5000};

    File dir;
    FileManager files;
    NVSLIdentifier identifier;
    /**
     * Filled from listener callbacks, which may run off the test thread, and drained by next(); a
     * blocking queue lets next() wait with a timeout.
     */
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * Keeps every result, partial or final, so a test can check the order in which they arrived.
     */
    final List<NVSLResult> results = new ArrayList<NVSLResult>();
    final List<NVSLAudioInfo> updates = new ArrayList<NVSLAudioInfo>();

    /** 200 ms of silence, then syllables of 400 ms tone and 250 ms silence, ms long in all. */
    static short[] voice(int[] voice, int ms) {
        // One short per sample, so 2000 ms gives 2000 * 16000 / 1000 = 32000 samples, all zero
        // until set below.
        short[] audio = new short[ms * RATE / 1000];
        // Starting at RATE / 5 = 3200 samples leaves the first 200 ms silent.
        for (int i = RATE / 5; i < audio.length; i++) {
            // The syllable period is RATE * 13 / 20 = 10400 samples (650 ms), and the first 6400
            // samples (400 ms) of each period carry the tone. For 2000 ms this gives tones at
            // 200–600, 850–1250 and 1500–1900 ms; the last 1900–2000 ms stays silent.
            if ((i - RATE / 5) % (RATE * 13 / 20) < RATE * 2 / 5) {
                // The phase follows the absolute sample index, so every syllable continues one
                // sine wave; the amplitudes used (8000, 5000) stay within short range.
                audio[i] = (short) (voice[1] * Math.sin(2 * Math.PI * voice[0] * i / RATE));
            }
        }
        return audio;
    }

    /** A file source of the audio, already recording. */
    BurstFileRecorderSource source(short[] audio) throws Exception {
        return source(audio, AudioType.PCM_16k);
    }

    /**
     * The file always holds 16-bit samples; type only tells the source how to read them, which
     * lets a test present the same samples as another rate.
     */
    BurstFileRecorderSource source(short[] audio, AudioType type) throws Exception {
        File file = File.createTempFile("audio", ".pcm", dir);
        byte[] bytes = new byte[audio.length * 2];
        for (int i = 0; i < audio.length; i++) {
            // Low byte first, then the high byte, so the file is little-endian 16-bit PCM.
            bytes[2 * i] = (byte) audio[i];
            bytes[2 * i + 1] = (byte) (audio[i] >> 8);
        }
        Files.write(file.toPath(), bytes);
        BurstFileRecorderSource source = new BurstFileRecorderSource(type, file.getAbsolutePath());
        source.startRecording();
        return source;
    }

    static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Waits up to 15 s for the next event and fails the test if none comes.
     */
    String next() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Callbacks posted to the main looper only run when the Robolectric looper is idled,
            // so it is idled before each short poll.
            shadowOf(Looper.getMainLooper()).idle();
            String event = events.poll(5, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        fail("no event");
        return null;
    }

    final NVSLIdentifier.EnrollmentListener enrollment = new NVSLIdentifier.EnrollmentListener() {
        public void onComplete() {
            events.add("complete");
        }

        public void onError(NVSLError error) {
            events.add("error " + error.getReasonCode());
        }
    };

    final NVSLIdentifier.ResultListener resultListener = new NVSLIdentifier.ResultListener() {
        public void onResult(NVSLResult result) {
            results.add(result);
            // Partial results are only recorded; only a final one produces an event, so identify()
            // wakes once per identification.
            if (result.isFinal()) {
                events.add("result");
            }
        }

        public void onError(NVSLError error) {
            events.add("error " + error.getReasonCode());
        }
    };

    final NVSLIdentifier.SignalListener signal = new NVSLIdentifier.SignalListener() {
        public void onUpdate(NVSLAudioInfo info) {
            updates.add(info);
        }
    };

    final NVSLIdentifier.GroupListener groupListener = new NVSLIdentifier.GroupListener() {
        public void onDone(NVSLGroup group, boolean success) {
            // The group id is part of the event so save and delete outcomes can be checked per
            // group.
            events.add("group " + group.getGroupId() + " " + success);
        }
    };

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Tests read files written through files directly from dir, so both must refer to
        // filesDir/nvsl.
        dir = new File(context.getFilesDir(), "nvsl");
        dir.mkdirs();
        files = new FileManager(context, "nvsl");
        write(new File(dir, "NVSLEngine.xml"), "<nvsl/>");
        write(new File(dir, "spk.nsrpkg"), "speaker id");
        // One language per line with a code, a number and a description; the test checks the codes
        // and descriptions in detection results.
        write(new File(dir, "lang.nsrpkg"), "eng-USA 120 English\nfra-FRA 220 French\n");
        // A new identifier per test, released in tearDown; a test that replaces it leaves tearDown
        // to release the replacement.
        identifier = NVSLIdentifier.createNVSLIdentifier(files);
    }

    @After
    public void tearDown() {
        identifier.release();
    }

    void initialize(NVSLConfig config) throws Exception {
        identifier.initialize(config, new NVSLIdentifier.InitializeListener() {
            public void onLoaded(NVSLIdentifier id, boolean success) {
                events.add("loaded " + success);
            }
        });
    }

    NVSLGroup group(String name) throws Exception {
        // One-element array because the anonymous listener can only write through a final
        // reference.
        final NVSLGroup[] created = new NVSLGroup[1];
        identifier.createGroup(name, new NVSLIdentifier.GroupListener() {
            public void onDone(NVSLGroup group, boolean success) {
                created[0] = group;
                events.add("group " + success);
            }
        });
        assertEquals("group true", next());
        return created[0];
    }

    String enroll(NVSLVoiceprint vp, short[] audio) throws Exception {
        identifier.startEnrollment(source(audio), vp, signal, enrollment);
        return next();
    }

    NVSLResult identify(List<NVSLVoiceprint> vps, short[] audio) throws Exception {
        results.clear();
        // No signal listener is passed, so identification produces no audio updates.
        identifier.startIdentification(source(audio), vps, new IdentifyParam.Builder().build(), null, resultListener);
        assertEquals("result", next());
        return results.get(results.size() - 1);
    }

    @Test
    public void initializesFromConfigFilesOnly() throws Exception {
        initialize(new NVSLConfig("missing.nsrpkg"));
        // The config file doesn't exist, so loading reports false.
        assertEquals("loaded false", next());
        // not initialized: operations are refused
        identifier.startEnrollment(source(voice(ALICE, 2000)), new NVSLVoiceprint("home"), null, enrollment);
        assertEquals("error " + NVSLError.Reason.NOT_INITIALIZED, next());

        // Initialization can be retried on the same identifier after a failed load.
        initialize(new NVSLConfig("spk.nsrpkg"));
        assertEquals("loaded true", next());
    }

    @Test
    public void enrollsSpeakersFromCheckedAudioSegments() throws Exception {
        initialize(new NVSLConfig("spk.nsrpkg"));
        assertEquals("loaded true", next());
        NVSLGroup family = group("family");
        NVSLVoiceprint alice = family.createSpeaker("alice").createVoiceprint("home");
        NVSLVoiceprint bob = family.createSpeaker("bob").createVoiceprint("home");

        assertEquals("complete", enroll(alice, voice(ALICE, 2000)));
        assertEquals("complete", enroll(bob, voice(BOB, 2000)));
        assertFalse("the audio check reports the audio", updates.isEmpty());
        // (segment file names are timestamped to the second)
        // a second segment of the same speaker passes the consistency check against the first
        Thread.sleep(1100);
        assertEquals("complete", enroll(alice, voice(ALICE, 2500)));

        // The voiceprint path is group folder, then speaker_voiceprint_configset.svm.
        assertEquals("family/alice_home_spk.svm", alice.getVpFileName());
        assertEquals("spk", alice.getConfigSetName());
        assertEquals(2, alice.getNumOfAudioSegFiles());
        // Segment 1 is the 2500 ms one: 2500 * 16 samples/ms * 2 bytes = 80000 bytes.
        assertEquals(2500 * RATE / 1000 * 2, files.getSize(alice.getAudioSegFile(1)));
        assertTrue(files.exists(alice.getVpFileName()));
        assertTrue(files.exists(bob.getVpFileName()));
    }

    @Test
    public void rejectsAudioThatFailsTheChecks() throws Exception {
        initialize(new NVSLConfig("spk.nsrpkg"));
        assertEquals("loaded true", next());
        NVSLGroup family = group("family");
        NVSLVoiceprint alice = family.createSpeaker("alice").createVoiceprint("home");

        // shorter than the config's minimum audio length (1 s)
        assertEquals("error " + NVSLError.Reason.AUDIO_TOO_SHORT, enroll(alice, voice(ALICE, 600)));
        // A rejected enrollment stores no segment on the voiceprint or on disk.
        assertEquals(0, alice.getNumOfAudioSegFiles());
        assertEquals(0, countSegments());

        assertEquals("complete", enroll(alice, voice(ALICE, 2000)));
        Thread.sleep(1100);
        // another voice is not consistent with the stored segment
        assertEquals("error " + NVSLError.Reason.AUDIO_INCONSISTENT, enroll(alice, voice(BOB, 2000)));
        assertEquals(1, alice.getNumOfAudioSegFiles());
        assertEquals(1, countSegments());
        // audio of another type than the stored segment's is not added either
        identifier.startEnrollment(source(voice(ALICE, 2000), new AudioType(AudioType.Encoding.PCM_16, 8000)), alice, null, enrollment);
        assertEquals("error " + NVSLError.Reason.AUDIO_INCONSISTENT, next());
        assertEquals(1, alice.getNumOfAudioSegFiles());
        assertEquals(1, countSegments());
    }

    /**
     * Counts alice's stored segment files in the folder; temporary source files start with "audio"
     * and are not counted.
     */
    int countSegments() {
        String[] names = dir.list();
        int n = 0;
        for (String name : names) {
            if (name.startsWith("alice") && name.endsWith(".pcm")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void identifiesTheSpeaker() throws Exception {
        initialize(new NVSLConfig("spk.nsrpkg"));
        assertEquals("loaded true", next());
        NVSLGroup family = group("family");
        NVSLVoiceprint alice = family.createSpeaker("alice").createVoiceprint("home");
        NVSLVoiceprint bob = family.createSpeaker("bob").createVoiceprint("home");
        assertEquals("complete", enroll(alice, voice(ALICE, 2000)));
        assertEquals("complete", enroll(bob, voice(BOB, 2000)));

        // 2600 ms holds four tone syllables (200–600, 850–1250, 1500–1900, 2150–2550 ms), which is
        // what the interval count below expects.
        NVSLResult result = identify(Arrays.asList(alice, bob), voice(BOB, 2600));
        assertTrue("partial results come first", results.size() > 1 && !results.get(0).isFinal());
        NVSLResult.Speaker speaker = result.getSpeakers().get(0);
        // Entries are ordered by raw score, best first, as the next assertions check.
        assertEquals("bob_home", speaker.getIdentEntries().get(0).voiceId);
        assertEquals("alice_home", speaker.getIdentEntries().get(1).voiceId);
        assertTrue(speaker.getIdentEntries().get(0).rawScore > speaker.getIdentEntries().get(1).rawScore);
        assertEquals('M', speaker.getGenderChar());
        assertEquals(4, speaker.getIntervals().size());

        assertEquals("alice_home", identify(Arrays.asList(alice, bob), voice(ALICE, 1500))
                .getSpeakers().get(0).getIdentEntries().get(0).voiceId);
    }

    @Test
    public void identificationErrors() throws Exception {
        initialize(new NVSLConfig("spk.nsrpkg"));
        assertEquals("loaded true", next());
        NVSLVoiceprint alice = group("family").createSpeaker("alice").createVoiceprint("home");
        assertEquals("complete", enroll(alice, voice(ALICE, 2000)));

        // listening stopped before any speech: no speaker found
        BurstFileRecorderSource silent = new BurstFileRecorderSource(AudioType.PCM_16k, new File(dir, "none").getPath());
        identifier.startIdentification(silent, Arrays.asList(alice), null, resultListener);
        identifier.stopListening();
        assertEquals("error " + NVSLError.Reason.NO_RESULT, next());
        // no enrolled voiceprint to identify from
        identifier.startIdentification(source(voice(ALICE, 2000)), Arrays.asList(new NVSLVoiceprint("new")),
                null, resultListener);
        assertEquals("error " + NVSLError.Reason.CANT_START, next());
        // audio that never comes, canceled
        BurstFileRecorderSource waiting = new BurstFileRecorderSource(AudioType.PCM_16k, new File(dir, "none").getPath());
        identifier.startIdentification(waiting, Arrays.asList(alice), null, resultListener);
        // Lets the session start and wait for audio before it is canceled.
        Thread.sleep(100);
        identifier.cancel();
        assertEquals("error " + NVSLError.Reason.CANCELED, next());
        // the engine goes on with the next operation
        assertEquals("alice_home", identify(Arrays.asList(alice), voice(ALICE, 1500))
                .getSpeakers().get(0).getIdentEntries().get(0).voiceId);
    }

    @Test
    public void adaptsAVoiceprintWithNewAudio() throws Exception {
        initialize(new NVSLConfig("spk.nsrpkg"));
        assertEquals("loaded true", next());
        NVSLVoiceprint alice = group("family").createSpeaker("alice").createVoiceprint("home");
        assertEquals("complete", enroll(alice, voice(ALICE, 2000)));
        // Voiceprint file text before adaptation, for comparing frame counts.
        String before = new String(Files.readAllBytes(new File(dir, alice.getVpFileName()).toPath()));

        Thread.sleep(1100);
        // A slightly higher-pitched 3000 ms sample, close enough to alice's voice for adaptation
        // to complete.
        identifier.startAdaptation(source(voice(new int[] {230, 8000}, 3000)), alice, null, enrollment);
        assertEquals("complete", next());
        assertEquals(2, alice.getNumOfAudioSegFiles());
        String after = new String(Files.readAllBytes(new File(dir, alice.getVpFileName()).toPath()));
        // the voiceprint now holds the frames of both segments
        assertEquals(frames(before) + frames(voice(new int[] {230, 8000}, 3000)), frames(after));

        // a voiceprint of another speaker ID config can't be adapted
        write(new File(dir, "other.nsrpkg"), "speaker id");
        initialize(new NVSLConfig("other.nsrpkg"));
        assertEquals("loaded true", next());
        identifier.startAdaptation(source(voice(ALICE, 2000)), alice, null, enrollment);
        assertEquals("error " + NVSLError.Reason.CONFIG_NOT_COMPATIBLE, next());
    }

    @Test
    public void voiceprintFilesStayInTheirOwnGroupsFolder() throws Exception {
        initialize(new NVSLConfig("spk.nsrpkg"));
        assertEquals("loaded true", next());
        NVSLGroup family = group("family");
        group("work");
        NVSLVoiceprint alice = family.createSpeaker("alice").createVoiceprint("home");
        assertEquals("complete", enroll(alice, voice(ALICE, 2000)));
        assertEquals("family/alice_home_spk.svm", alice.getVpFileName());
        identifier.saveGroup(family, groupListener);
        assertEquals("group family true", next());

        // A fresh identifier can only see the group through the saved files.
        identifier.release();
        identifier = NVSLIdentifier.createNVSLIdentifier(files);
        initialize(new NVSLConfig("spk.nsrpkg"));
        assertEquals("loaded true", next());
        NVSLGroup loaded = NVSLGroup.createFromJSON(new JSONObject(
                new String(Files.readAllBytes(new File(dir, "family/group.json").toPath()))));
        // a voiceprint with no file can't be adapted: the failed session leaves it unnamed
        NVSLVoiceprint bob = loaded.createSpeaker("bob").createVoiceprint("home");
        identifier.startAdaptation(source(voice(BOB, 2000)), bob, null, enrollment);
        assertEquals("error " + NVSLError.Reason.CANT_START, next());
        assertEquals("", bob.getVpFileName());

        Thread.sleep(1100);
        // The voiceprint rebuilt from JSON keeps its file name, so it can be adapted.
        NVSLVoiceprint loadedAlice = loaded.getSpeaker("alice").getVoiceprint("home");
        identifier.startAdaptation(source(voice(ALICE, 2000)), loadedAlice, null, enrollment);
        assertEquals("complete", next());
        assertEquals("family/alice_home_spk.svm", loadedAlice.getVpFileName());
        assertEquals("alice_home", identify(Arrays.asList(loadedAlice), voice(ALICE, 1500))
                .getSpeakers().get(0).getIdentEntries().get(0).voiceId);
    }

    static int frames(String voiceprint) {
        // Reads the second space-separated field of the voiceprint's third line as the frame
        // count.
        return Integer.parseInt(voiceprint.split("\n")[2].split(" ")[1]);
    }

    static int frames(short[] audio) {
        // Counts over the whole buffer, as one enrollment segment would be.
        return new ShadowNativeNVSLImpl.Stats(audio, audio.length).speechFrames;
    }

    @Test
    public void detectsTheLanguage() throws Exception {
        // The second file enables language detection.
        initialize(new NVSLConfig("spk.nsrpkg", "lang.nsrpkg"));
        assertEquals("loaded true", next());
        identifier.startLanguageDetection(source(voice(ALICE, 2000)), signal, resultListener);
        assertEquals("result", next());
        List<NVSLResult.Language> languages = results.get(results.size() - 1).getLanguages();
        // Languages are listed best match first.
        assertEquals("fra-FRA", languages.get(0).langCode);
        assertEquals("French", languages.get(0).langDescr);
        assertEquals("eng-USA", languages.get(1).langCode);
        assertFalse(updates.isEmpty());

        // a config without a language ID file can't detect languages
        initialize(new NVSLConfig("spk.nsrpkg"));
        assertEquals("loaded true", next());
        identifier.startLanguageDetection(source(voice(ALICE, 2000)), null, resultListener);
        assertEquals("error " + NVSLError.Reason.LANGID_NOT_SUPPORTED, next());
    }

    @Test
    public void createsSavesAndDeletesGroups() throws Exception {
        initialize(new NVSLConfig("spk.nsrpkg"));
        assertEquals("loaded true", next());
        NVSLGroup family = group("family");
        // Creating a group also creates its folder.
        assertTrue(new File(dir, "family").isDirectory());
        NVSLVoiceprint alice = family.createSpeaker("alice").createVoiceprint("home");
        NVSLVoiceprint bob = family.createSpeaker("bob").createVoiceprint("home");
        assertEquals("complete", enroll(alice, voice(ALICE, 2000)));
        assertEquals("complete", enroll(bob, voice(BOB, 2000)));

        identifier.saveGroup(family, groupListener);
        assertEquals("group family true", next());
        String saved = new String(Files.readAllBytes(new File(dir, "family/group.json").toPath()));
        NVSLGroup loaded = NVSLGroup.createFromJSON(new JSONObject(saved));
        // A group saved to JSON and read back equals the original.
        assertEquals(family, loaded);

        results.clear();
        // Identifies against every voiceprint of the loaded group.
        identifier.startIdentification(source(voice(ALICE, 1500)), loaded, new IdentifyParam.Builder().build(), null,
                resultListener);
        assertEquals("result", next());
        assertEquals("alice_home", results.get(results.size() - 1).getSpeakers().get(0).getIdentEntries().get(0).voiceId);

        identifier.deleteGroup(family, groupListener);
        assertEquals("group family true", next());
        assertFalse(new File(dir, "family").exists());
        // Deleting removes the folder and clears the in-memory speakers.
        assertTrue(family.getSpeakers().isEmpty());
        identifier.deleteGroup(family, groupListener);
        // The folder is already gone, so a second delete reports failure.
        assertEquals("group family false", next());
    }
}
