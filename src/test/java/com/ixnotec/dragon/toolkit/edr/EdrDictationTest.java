/*
 * Tests the EDR datapack installer and recognizer against datapacks packed in a zip that serves as
 * the app's assets. setUp writes that zip with an "enu" pack (version 2.1 and a model file) and a
 * "notes" folder without version.txt, then creates an empty install folder. Events implements
 * every listener and logs one string per callback; next() takes them oldest first, so each step
 * asserts the exact order of callbacks. load() installs the packs and initializes a recognizer,
 * and tearDown releases it, since a loaded recognizer blocks any other from loading. recognize()
 * pushes audio in 100 ms chunks and collects events up to "end" or an error.
 */
package com.ixnotec.dragon.toolkit.edr;

import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.waitUntil;
import static com.ixnotec.dragon.toolkit.file.FileManagerTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.StreamingBufferAudioSource;
import com.ixnotec.dragon.toolkit.edr.internal.ContactWordSetBuilder;
import com.ixnotec.dragon.toolkit.edr.internal.DefaultWordSetBuilder;
import com.ixnotec.dragon.toolkit.edr.internal.EdrDatapackInstallerImpl;
import com.ixnotec.dragon.toolkit.edr.internal.EdrParamConfig;
import com.ixnotec.dragon.toolkit.edr.internal.EdrRecognizerImpl;
import com.ixnotec.dragon.toolkit.edr.internal.UserVocabularyImpl;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.file.FileManagerTest.AssetContext;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.content.ContentProviderStandIn;
import com.ixnotec.dragon.toolkit.grammar.content.SimpleContentManager;
import com.ixnotec.dragon.toolkit.grammar.content.StructuredContactManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EdrDictationTest {

    private Context context;
    private File installFolder;
    private final Events events = new Events();
    private EdrRecognizerImpl recognizer;

    /** Every listener of the API, noting what it is told. */
    static final class Events implements EdrRecognizer.InitializeListener, EdrRecognizer.ReleaseListener,
            EdrRecognizer.RecognitionListener, EdrRecognizer.RebuildListener, EdrRecognizer.ProfileListener,
            EdrRecognizer.AwakeStateListener, EdrDatapackInstaller.DatapackInstallerListener {
        /**
         * Synchronized because next() removes entries from the same list that the callbacks add
         * to.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());

        public void onLoaded(EdrRecognizer r, boolean success) { log.add("loaded " + success); }
        public void onInstanceAlreadyLoaded(EdrRecognizer r, EdrRecognizer active) { log.add("already loaded"); }
        public void onRelease(EdrRecognizer r) { log.add("released"); }
        public void onResult(EdrResult result) {
            List<String> choices = new ArrayList<String>();
            for (int i = 0; i < result.getChoiceCount(); i++) {
                choices.add(result.getChoiceAtIndex(i));
            }
            // The end-of-recognition result is logged only as "end", without its choices; every
            // other result lists its choices in order.
            log.add(result.isAtEndOfRecognition() ? "end" : "result " + choices);
        }
        public void onError(EdrError error) { log.add("error " + error.getReason()); }
        public void onComplete(UserVocabulary v) { log.add(v == null ? "cleared" : "built"); }
        public void onSpeakerProfileReset() { log.add("profile reset"); }
        public void onAwaken() { log.add("awake"); }
        public void onSleeping() { log.add("sleeping"); }
        public void datapacksInstallNeeded(List<String> names) { log.add("needed " + names); }
        public void datapacksInstalled(boolean success) { log.add("installed " + success); }
        public void datapacksRemoved(boolean success) { log.add("removed " + success); }
        public void datapacksSynced(boolean success) { log.add("synced " + success); }

        /** Runs the main Looper until the next event arrives, and returns it. */
        String next() {
            waitUntil(() -> !log.isEmpty());
            // Removing the oldest entry keeps the log in arrival order for the next call.
            return log.remove(0);
        }
    }

    @Before
    public void setUp() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getFilesDir(), "edr.apk");
        // Robolectric's AssetManager.list names a folder only from its own zip entry (and lists the
        // files below it at every depth), so the folders get entries.
        zip(apk, false, "assets/edr/", "", "assets/edr/datapacks/", "", "assets/edr/datapacks/enu/", "",
                "assets/edr/datapacks/enu/models/", "", "assets/edr/datapacks/notes/", "",
                "assets/edr/datapacks/enu/version.txt", "2.1",
                "assets/edr/datapacks/enu/models/acmod.bin", "acoustic model",
                "assets/edr/datapacks/notes/readme.txt", "a folder without version.txt is no datapack");
        // The AssetManager reads the zip, and AssetContext hands it to the code under test as the
        // context's assets.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        context = new AssetContext(app, assets);
        installFolder = new File(app.getFilesDir(), "datapacks");
        installFolder.mkdirs();
    }

    @After
    public void tearDown() {
        if (recognizer != null) {
            Events released = new Events();
            // A fresh listener, so the release confirmation cannot be mistaken for an event a test
            // left unread.
            recognizer.release(released);
            assertEquals("released", released.next());
        }
    }

    private void install() {
        EdrDatapackInstallerImpl installer = new EdrDatapackInstallerImpl(context, installFolder.getPath(), events);
        installer.syncAssetsAndInstalledDatapacks();
        assertEquals("synced true", events.next());
    }

    private EdrConfig config() {
        EdrConfig config = new EdrParamConfig();
        // Points at the installed "enu" pack; the failing init test points at a "fra" folder that
        // was never installed.
        config.setParam("datapack.path", installFolder.getPath() + "/enu");
        return config;
    }

    private void load() {
        install();
        recognizer = new EdrRecognizerImpl();
        recognizer.initialize(config(), events);
        assertEquals("loaded true", events.next());
    }

    private void loadVocabulary(WordSet... sets) {
        UserVocabulary vocabulary = new UserVocabularyImpl();
        for (WordSet set : sets) {
            vocabulary.addWordSet(set);
        }
        recognizer.loadUserVocabulary(vocabulary, events);
        assertEquals("built", events.next());
    }

    private WordSet words(String id, String... words) {
        // Word set caches live under the "edrdata" folder.
        FileManager fm = new FileManager(context, "edrdata");
        Word[] content = new Word[words.length];
        for (int i = 0; i < words.length; i++) {
            content[i] = new Word(words[i]);
        }
        // Each set's content manager caches to "<id>.cache".
        return new DefaultWordSetBuilder(id, new SimpleContentManager(id + ".cache", fm, false, false, context, content), fm);
    }

    /** Speech bursts of the given lengths in 100 ms steps, 300 ms of silence after each. */
    private static short[] speech(int... steps) {
        // A step is 1600 samples, 100 ms at 16 kHz, and each burst is followed by 4800 zero
        // samples; speech(3, 1) gives 4800 + 4800 + 1600 + 4800 = 16000 samples.
        List<Short> s = new ArrayList<Short>();
        for (int n : steps) {
            for (int i = 0; i < n * 1600; i++) {
                s.add((short) (3000 * Math.sin(i * 0.3)));
            }
            for (int i = 0; i < 4800; i++) {
                s.add((short) 0);
            }
        }
        short[] out = new short[s.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = s.get(i);
        }
        return out;
    }

    /** Recognizes the audio, pushed in 100 ms chunks, and returns what the listener got. */
    private List<String> recognize(short[] audio) {
        // This source gets no task runner, unlike the cloud tests.
        StreamingBufferAudioSource<AudioChunk> source = new StreamingBufferAudioSource<AudioChunk>(AudioType.PCM_16k, null);
        source.start(null);
        recognizer.startRecognition(source, null, events);
        // Chunks of 1600 samples, with the last one cut at the array end; 16000 samples give ten
        // chunks.
        for (int at = 0; at < audio.length; at += 1600) {
            source.pushAudio(new AudioChunk(AudioType.PCM_16k, Arrays.copyOfRange(audio, at, Math.min(audio.length, at + 1600))));
        }
        source.stop();
        List<String> got = new ArrayList<String>();
        // Events are read until one ends the recognition, either "end" or an error.
        do {
            got.add(events.next());
        } while (!got.get(got.size() - 1).equals("end") && !got.get(got.size() - 1).startsWith("error"));
        return got;
    }

    @Test
    public void installerSyncsAssetDatapacksToTheFolder() throws IOException {
        // A trailing "//" on the folder path still finds the installed pack below.
        EdrDatapackInstallerImpl installer = new EdrDatapackInstallerImpl(context, installFolder.getPath() + "//", events);
        // Only "enu" is listed; "notes" has no version.txt.
        assertEquals(Arrays.asList("enu"), installer.getAssetDatapacks());
        // A pack that is installed but not in the assets, which the sync deletes.
        File stale = new File(installFolder, "old");
        stale.mkdirs();
        Files.write(new File(stale, "version.txt").toPath(), "1".getBytes());

        installer.syncAssetsAndInstalledDatapacks();
        assertEquals("synced true", events.next());
        assertEquals(Arrays.asList("enu"), installer.getInstalledDatapacks());
        assertFalse(stale.exists());
        assertEquals("acoustic model", new String(Files.readAllBytes(new File(installFolder, "enu/models/acmod.bin").toPath())));

        // an installed version that differs from the asset's asks for an install
        installer.getDatapacksInstallNeeded();
        // Right after a sync the versions match, so nothing is needed.
        assertEquals("needed []", events.next());
        // 2.0 differs from the asset's 2.1, so "enu" is now reported as needed.
        Files.write(new File(installFolder, "enu/version.txt").toPath(), "2.0".getBytes());
        installer.getDatapacksInstallNeeded();
        assertEquals("needed [enu]", events.next());
        installer.installDatapacks(Arrays.asList("enu"));
        assertEquals("installed true", events.next());
        assertEquals("2.1", new String(Files.readAllBytes(new File(installFolder, "enu/version.txt").toPath())));

        installer.removeInstalledDatapacks(Arrays.asList("enu"));
        assertEquals("removed true", events.next());
        installer.removeInstalledDatapacks(Arrays.asList("enu"));
        // Removing a pack that is no longer installed reports failure.
        assertEquals("removed false", events.next());

        // a pack missing from the assets fails the install, but the packs after it are installed
        installer.installDatapacks(Arrays.asList("fra", "enu"));
        assertEquals("installed false", events.next());
        // "enu" was installed even though "fra" came before it in the list and failed.
        assertEquals(Arrays.asList("enu"), installer.getInstalledDatapacks());

        // without a valid folder nothing is installed
        EdrDatapackInstallerImpl nowhere = new EdrDatapackInstallerImpl(context, installFolder.getPath() + "/missing", events);
        // A folder that does not exist gives null, not an empty list.
        assertNull(nowhere.getInstalledDatapacks());
        nowhere.syncAssetsAndInstalledDatapacks();
        assertEquals("synced false", events.next());
    }

    @Test
    public void initializeNeedsAnInstalledDatapackAndOneLoadedRecognizer() {
        install();
        EdrConfig noPack = new EdrParamConfig();
        noPack.setParam("datapack.path", installFolder.getPath() + "/fra");
        EdrRecognizerImpl failing = new EdrRecognizerImpl();
        failing.initialize(noPack, events);
        // No pack at the "fra" path, so loading fails; the test then shows this does not block the
        // next init.
        assertEquals("loaded false", events.next());
        failing.release(null);

        // a failed init does not block the next one, but a loaded recognizer does
        load();
        EdrRecognizerImpl second = new EdrRecognizerImpl();
        second.initialize(config(), events);
        // While one recognizer is loaded, any other one gets onInstanceAlreadyLoaded instead of
        // loading.
        assertEquals("already loaded", events.next());
        second.release(events);
        assertEquals("released", events.next());
        EdrRecognizerImpl third = new EdrRecognizerImpl();
        third.initialize(config(), events);
        assertEquals("already loaded", events.next());
        // A recognizer that never loaded is released here with no listener.
        third.release(null);

        recognizer.release(events);
        assertEquals("released", events.next());
        second = new EdrRecognizerImpl();
        second.initialize(config(), events);
        assertEquals("loaded true", events.next());
        // Assigned so tearDown releases the recognizer that is now loaded.
        recognizer = second;
    }

    @Test
    public void recognitionAnswersChoicesFromTheVocabularyPickedByTheAudio() {
        load();
        loadVocabulary(words("colors", "red", "green", "blue"), words("animals", "cat", "dog"));
        // Bursts of 300 ms and 100 ms; the expected choices mix words from both loaded sets.
        assertEquals(Arrays.asList("result [blue red, cat green, dog blue]", "end"), recognize(speech(3, 1)));

        // stopListening ends the recognition of the audio taken so far
        StreamingBufferAudioSource<AudioChunk> live = new StreamingBufferAudioSource<AudioChunk>(AudioType.PCM_16k, null);
        live.start(null);
        recognizer.startRecognition(live, null, events);
        live.pushAudio(new AudioChunk(AudioType.PCM_16k, speech(1)));
        // Running the looper first lets the pushed audio be taken before listening stops, so the
        // result covers it.
        shadowOf(Looper.getMainLooper()).idle();
        recognizer.stopListening();
        assertEquals("result [red, green, blue]", events.next());
        assertEquals("end", events.next());

        // silence gives no choices; only 16 kHz PCM is taken
        assertEquals(Arrays.asList("end"), recognize(new short[16000]));
        StreamingBufferAudioSource<AudioChunk> narrow = new StreamingBufferAudioSource<AudioChunk>(new AudioType(AudioType.Encoding.PCM_16, 8000), null);
        // An 8 kHz source is refused with a "failed" error; it is never started.
        recognizer.startRecognition(narrow, null, events);
        assertEquals("error failed", events.next());
    }

    @Test
    public void userVocabularyIsReplacedClearedAndTheProfileReset() {
        load();
        loadVocabulary(words("colors", "red", "green", "blue"));
        loadVocabulary(words("animals", "cat", "dog"));
        // The second load replaced the colors set, so only animal words come back.
        assertEquals(Arrays.asList("result [dog, cat]", "end"), recognize(speech(2)));

        recognizer.clearUserVocabulary(events);
        assertEquals("cleared", events.next());
        // With the vocabulary cleared, the same audio gives no choices.
        assertEquals(Arrays.asList("end"), recognize(speech(2)));

        recognizer.resetSpeakerProfile(events);
        assertEquals("profile reset", events.next());
        StreamingBufferAudioSource<AudioChunk> open = new StreamingBufferAudioSource<AudioChunk>(AudioType.PCM_16k, null);
        open.start(null);
        recognizer.startRecognition(open, null, events);
        // Resetting the profile while a recognition is open fails; the recognition is then
        // canceled so tearDown can release.
        recognizer.resetSpeakerProfile(events);
        assertEquals("error invalid in current state", events.next());
        recognizer.cancelRecognition();
    }

    @Test
    public void contactWordSetTakesTheNamesOfTheContactsProvider() {
        // Two contacts: Bob has the middle name "J" and Ann has none.
        ContentProviderStandIn.install().setRows(ContactsContract.Data.CONTENT_URI,
                contact(1, "Ann", null, "Lee"), contact(2, "Bob", "J", "Ray"));
        load();
        FileManager fm = new FileManager(context, "edrdata");
        loadVocabulary(new ContactWordSetBuilder("contacts", new StructuredContactManager("contacts.cache", fm, context), fm));
        // Each choice joins the full names of both contacts, in the order the expected list sets.
        assertEquals(Arrays.asList("result [Bob Ray J Ann Lee, Ann Lee Bob Ray J]", "end"), recognize(speech(2, 1)));
    }

    private static ContentValues contact(int id, String given, String middle, String family) {
        // One StructuredName row as key and value pairs; the display name is the given and family
        // names joined by a space.
        return ContentProviderStandIn.row("mimetype", StructuredName.CONTENT_ITEM_TYPE, "lookup", "k" + id,
                "display_name", given + " " + family, "in_visible_group", 1, "_id", id,
                StructuredName.GIVEN_NAME, given, StructuredName.MIDDLE_NAME, middle, StructuredName.FAMILY_NAME, family);
    }

    @Test
    public void sleepingRecognizerTakesNoAudioUntilWoken() {
        load();
        recognizer.sleep(events);
        assertEquals("sleeping", events.next());
        // A sleeping recognizer rejects the recognition with an error that ends it.
        assertEquals(Arrays.asList("error invalid in current state"), recognize(speech(1)));
        recognizer.wake(events);
        assertEquals("awake", events.next());
        recognizer.wake(events);
        // Waking a recognizer that is already awake is an error.
        assertEquals("error invalid in current state", events.next());
        // After waking it takes audio again; with no user vocabulary loaded the burst ends with no
        // choices.
        assertEquals(Arrays.asList("end"), recognize(speech(1)));
    }
}
