/*
 * Runs the hybrid recognizer end to end under Robolectric. Each test builds a local engine (Elvis
 * or VoCon) over a FileManager and pairs it with CloudServices connected to a CloudServerStandIn
 * on 127.0.0.1. It feeds generated tone audio through a microphone source and drives the main
 * looper until the listener reports one result or error. setUp and tearDown give every test a
 * fresh server and cloud connection, and the shared events list collects build callbacks and
 * listener calls in arrival order. run ends each recognition: it checks that exactly one outcome
 * arrived and then empties events for the next one.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import static android.os.Looper.getMainLooper;
import static com.ixnotec.dragon.toolkit.vocon.VoconRecognizerTest.microphone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.cloudservices.CloudRecognizerTest;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServerStandIn;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.NvcAsrSpec;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.elvis.Constraint;
import com.ixnotec.dragon.toolkit.elvis.ElvisConfig;
import com.ixnotec.dragon.toolkit.elvis.ElvisError;
import com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer;
import com.ixnotec.dragon.toolkit.elvis.Grammar;
import com.ixnotec.dragon.toolkit.elvis.WordSlot;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Scenario;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.recognition.CloudInterpreter;
import com.ixnotec.dragon.toolkit.recognition.ElvisInterpreter;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.NvcAsrCloudInterpreter;
import com.ixnotec.dragon.toolkit.recognition.VoconArbitrationInterpreter;
import com.ixnotec.dragon.toolkit.recognition.VoconInterpreter;
import com.ixnotec.dragon.toolkit.speechkit.SKCloudConfig;
import com.ixnotec.dragon.toolkit.vocon.DynamicSlot;
import com.ixnotec.dragon.toolkit.vocon.FuzzyMatchData;
import com.ixnotec.dragon.toolkit.vocon.VoconConfig;
import com.ixnotec.dragon.toolkit.vocon.VoconContext;
import com.ixnotec.dragon.toolkit.vocon.VoconError;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;

import org.junit.After;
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

/** Elvis or VoCon with the cloud server stand-in on the same microphone audio. */
@RunWith(RobolectricTestRunner.class)
public class HybridRecognizerTest {
    /**
     * Sample rate in Hz for all generated audio: 16 samples per millisecond, so every ms count in
     * speech is scaled by RATE / 1000.
     */
    static final int RATE = 16000;

    CloudServerStandIn server;
    CloudServices cloud;
    FileManager files;
    /**
     * Written from listener and rebuild callbacks and read by the test thread, hence the
     * synchronized wrapper; outcome() holds its lock while iterating, as
     * Collections.synchronizedList requires for iteration.
     */
    final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());

    @Before
    public void setUp() throws Exception {
        server = new CloudServerStandIn();
        // Reaches the server started just above through its port over loopback; tearDown releases
        // this before closing the server.
        cloud = CloudServices.createCloudServices(RuntimeEnvironment.getApplication(),
                new SKCloudConfig("127.0.0.1", server.getPort(), "test-app", new byte[] {1, 2, 3}, false));
        Context context = RuntimeEnvironment.getApplication();
        // Engine files for this class live in the files directory's "hybrid" folder; vocon()
        // writes its model and grammar files there.
        files = new FileManager(context, new File(context.getFilesDir(), "hybrid").getAbsolutePath());
    }

    @After
    public void tearDown() {
        // The cloud is released before the server it talks to is closed.
        cloud.release();
        server.close();
    }

    /** 300 ms of silence, then per value a tone of value * msPerUnit ms and 200 ms of silence, then 800 ms. */
    static short[] speech(int msPerUnit, int... units) {
        // 1100 ms covers the 300 ms lead-in and the 800 ms tail. For speech(80, 1, 3): 1100 + (80
        // + 200) + (240 + 200) = 1820 ms, which is 29120 samples.
        int ms = 1100;
        for (int v : units) {
            ms += v * msPerUnit + 200;
        }
        short[] audio = new short[ms * RATE / 1000];
        // Sample positions use integer arithmetic, so the first tone starts at sample 300 * 16000
        // / 1000 = 4800.
        int pos = 300 * RATE / 1000;
        for (int v : units) {
            int n = v * msPerUnit * RATE / 1000;
            for (int i = 0; i < n; i++) {
                // A 440 Hz sine at amplitude 8000, within the short range; i restarts at 0 for
                // each tone, so every tone begins at phase zero.
                audio[pos + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
            }
            // Skips the tone and its 200 ms (3200 samples) of silence, which stay zero; after the
            // last tone the remaining 800 ms stay silent.
            pos += n + 200 * RATE / 1000;
        }
        return audio;
    }

    /** The cloud recognizes with these phrases (an instant item list sent with the request). */
    static NvcAsrSpec cloudSpec(final String... items) {
        // Only createRecogSpec is overridden, so the request carries CloudRecognizerTest's item
        // list built from the given phrases, while "g" and "eng-USA" go to the NvcAsrSpec
        // constructor.
        return new NvcAsrSpec("g", "eng-USA") {
            @Override
            public RecogSpec createRecogSpec() {
                return CloudRecognizerTest.itemListSpec(items);
            }
        };
    }

    HybridRecognizer.Listener listener() {
        // Records each callback into events: the speech markers as strings and the result or error
        // object itself, which outcome() later searches for.
        return new HybridRecognizer.Listener() {
            public void onStartOfSpeech() {
                events.add("start of speech");
            }

            public void onEndOfSpeech() {
                events.add("end of speech");
            }

            public void onResult(HybridRecognitionResult result) {
                events.add(result);
            }

            public void onError(HybridRecognitionError error) {
                events.add(error);
            }
        };
    }

    /** Records the microphone and runs the main looper until the listener has its outcome. */
    Object run(MicrophoneRecorderSource mic) throws Exception {
        // Callers call startRecognition before run; run only starts the audio flowing.
        mic.startRecording();
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds, advancing the Robolectric main looper 20 ms per step so
        // callbacks posted there run; the short sleep gives background threads time to work.
        while (outcome() == null && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        // Stops the audio whether or not an outcome arrived, then fails with all collected events
        // in the message if none came.
        mic.stopRecording();
        assertNotNull("no outcome: " + events, outcome());
        // nothing more comes for this recognition
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        Object outcome = outcome();
        // outcome() returns the first result or error, so a difference of 1 means it is the last
        // event; a second outcome or any later callback makes it larger.
        assertEquals(events.toString(), 1, events.size() - events.indexOf(outcome));
        // Cleared so the next recognition in the same test starts from an empty list.
        events.clear();
        return outcome;
    }

    /**
     * Returns the first HybridRecognitionResult or HybridRecognitionError in events, or null if
     * none has arrived; string markers such as "start of speech" are skipped.
     */
    Object outcome() {
        synchronized (events) {
            for (Object e : events) {
                if (e instanceof HybridRecognitionResult || e instanceof HybridRecognitionError) {
                    return e;
                }
            }
        }
        return null;
    }

    // Elvis

    ElvisRecognizer elvis() {
        // The rebuild callback comes through this main-looper handler, which is why idling that
        // looper below delivers it.
        ElvisRecognizer elvis = ElvisRecognizer.createElvisRecognizer(files, new Handler(Looper.getMainLooper()));
        elvis.initialize(new ElvisConfig(ElvisRecognizer.Languages.UNITED_STATES_ENGLISH, ElvisRecognizer.Frequencies.FREQ_16KHZ),
                "base", null);
        // "call"/"message" then "mom"/"alexander" (dial); anything then "now" (ask)
        WordSlot action = new WordSlot("action");
        action.addWords(Arrays.asList(new Word("call"), new Word("message")));
        WordSlot contact = new WordSlot("contact", WordSlot.Types.WORDSLOT_NAME);
        contact.addWords(Arrays.asList(new Word("mom"), new Word("alexander")));
        // query gets no words; its WORDSLOT_GENERIC_SHORT type is what lets the ask constraint
        // begin with free speech.
        WordSlot query = new WordSlot("query", WordSlot.Types.WORDSLOT_GENERIC_SHORT);
        WordSlot now = new WordSlot("now");
        now.addWord(new Word("now"));
        Constraint dial = new Constraint("dial");
        // Each constraint is a chain from START to END through slot names: dial is action then
        // contact, ask is query then now; every transition passes 0 as its last argument.
        dial.addTransition(Constraint.START, "action", 0);
        dial.addTransition("action", "contact", 0);
        dial.addTransition("contact", Constraint.END, 0);
        Constraint ask = new Constraint("ask");
        ask.addTransition(Constraint.START, "query", 0);
        ask.addTransition("query", "now", 0);
        ask.addTransition("now", Constraint.END, 0);
        // The slot list holds every slot the two constraints name; the listener puts "built" or
        // the ElvisError into events.
        elvis.loadGrammar(Grammar.createGrammar(Arrays.asList(action, contact, query, now), Arrays.asList(dial, ask)),
                new ElvisRecognizer.RebuildListener() {
                    public void onComplete(Grammar grammar, List<ElvisRecognizer.RebuildListener.SkippedWord> skipped) {
                        events.add("built");
                    }

                    public void onError(ElvisError error) {
                        events.add(error);
                    }
                });
        // A single idle is enough here, and the assert demands exactly one "built" event, so any
        // ElvisError fails the setup.
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singletonList("built"), events);
        events.clear();
        return elvis;
    }

    Object elvisHybrid(HybridRecognizer hybrid, short[] audio) throws Exception {
        MicrophoneRecorderSource mic = microphone(audio);
        // Names both constraints so either can match, passes no VoCon contexts, and gives the
        // cloud three phrases; the Elvis and cloud interpreters and the combiner are passed
        // explicitly.
        hybrid.startRecognition(mic, new Scenario("s", Arrays.asList("dial", "ask"), null,
                cloudSpec("weather", "play music", "news of the day")), new ElvisInterpreter(),
                new CloudInterpreter(null), new HybridRecognitionCombiner(), listener());
        return run(mic);
    }

    @Test
    public void elvisAndCloudGenericSpeechIsFilledInFromTheCloud() throws Exception {
        // One hybrid serves both recognitions below, each with its own microphone source.
        HybridRecognizer hybrid = HybridRecognizer.createHybridRecognizer(elvis(), cloud);
        // a short burst Elvis hears as generic speech, then "now": the interpreter waits for the cloud
        HybridRecognitionResult result = (HybridRecognitionResult) elvisHybrid(hybrid, speech(80, 1, 3));
        // The cloud picks "play music", Elvis reports the ask constraint, and the combined text
        // puts the cloud phrase in the generic query slot before "now".
        assertEquals("play music", result.getRemoteResult().toString());
        assertEquals("ask", result.getLocalResult().getFirstChoice().getRecognitionType());
        assertEquals("play music now", result.getResult().toString());

        // all recognized locally: the cloud is not waited for
        result = (HybridRecognitionResult) elvisHybrid(hybrid, speech(80, 4, 9));
        assertNull(result.getRemoteResult());
        assertEquals("call alexander", result.getResult().toString());
        // The combined result still exposes Elvis's slot phrases, here the contact slot.
        assertEquals("alexander", result.getResult().getFirstChoice().getPhrase("contact").toString());
    }

    @Test
    public void elvisAndCloudFailingTogetherReportBothErrors() throws Exception {
        HybridRecognizer hybrid = HybridRecognizer.createHybridRecognizer(elvis(), cloud);
        // One second of all-zero samples gives neither side anything to recognize, so the error
        // carries both the Elvis reason and the cloud error code.
        HybridRecognitionError error = (HybridRecognitionError) elvisHybrid(hybrid, new short[RATE]);
        assertEquals(ElvisError.Reason.NO_RESULT, error.getElvisError().getReasonCode());
        assertEquals(CloudServerStandIn.ERROR_NO_MATCH, error.getCloudError().getErrorCode());

        // without default interpreters the short form is refused
        try {
            // IllegalArgumentException is the expected path; reaching the next line means the call
            // was accepted and fails the test.
            hybrid.startRecognition(microphone(new short[RATE]), new Scenario("s", Arrays.asList("dial"), null, null), listener());
            throw new AssertionError("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    // VoCon

    static final String NAV = "#BNF+EMV2.1;\n!grammar nav;\n!start <main>;\n<main>: <contact> please | go home;\n";

    VoconRecognizer vocon() throws Exception {
        // Writes two model files holding just the text "model" and the NAV grammar as nav.fcf,
        // where <main> is a contact followed by "please" or "go home".
        for (String[] file : new String[][] {{"acmod3_900_enu_gen_car_f16_v1.dat", "model"},
                {"clc_enu_cfg3_v1.dat", "model"}, {"nav.fcf", NAV}}) {
            // Each writer is closed before the next file, so its content is flushed before the
            // engine reads it.
            Writer writer = files.openFileForWritingChar(file[0]);
            writer.write(file[1]);
            writer.close();
        }
        VoconRecognizer vocon = VoconRecognizer.createVoconRecognizer(files, new Handler(Looper.getMainLooper()));
        vocon.initialize(new VoconConfig(VoconRecognizer.Languages.UNITED_STATES_ENGLISH), "state", null);
        // "<...>" is the engine's generic speech
        DynamicSlot contact = new DynamicSlot("contact");
        // The words get ids 1 and 2; "<...>" is what later shows up as "<...> please" when short
        // speech is heard.
        contact.addWords(Arrays.asList(new Word(1, "anna", null), new Word(2, "<...>", null)));
        // The grammar ties the nav.fcf context to the contact slot filled above.
        vocon.loadGrammar(com.ixnotec.dragon.toolkit.vocon.Grammar.createGrammar(Collections.singletonList(context()),
                Collections.singletonList(contact)), new VoconRecognizer.RebuildListener() {
            public void onComplete(com.ixnotec.dragon.toolkit.vocon.Grammar grammar,
                    List<VoconRecognizer.RebuildListener.SkippedWord> skipped) {
                events.add("built");
            }

            public void onError(VoconError error) {
                events.add(error);
            }
        });
        // The build is awaited by polling for up to 5 seconds until any event arrives, rather than
        // by a single idle; that event must be exactly "built".
        long end = System.currentTimeMillis() + 5000;
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        assertEquals(Collections.singletonList("built"), events);
        events.clear();
        return vocon;
    }

    static VoconContext context() {
        // The context loads nav.fcf and names "contact" as its slot, matching the DynamicSlot
        // given to the grammar.
        return VoconContext.createVoconContext("nav.fcf", Collections.singletonList("contact"));
    }

    static Scenario voconScenario() {
        // No Elvis constraints, only the nav context locally, and the same three cloud phrases as
        // the Elvis tests; each call builds a fresh Scenario.
        return new Scenario("s", null, Collections.singletonList(context()), cloudSpec("weather", "play music", "news of the day"));
    }

    @Test
    public void voconAndCloudGenericSpeechWaitsForTheCloud() throws Exception {
        HybridRecognizer hybrid = HybridRecognizer.createHybridRecognizer(vocon(), cloud);
        // 100 ms of speech: the engine's second phrase, "<...> please"
        MicrophoneRecorderSource mic = microphone(speech(100, 1));
        hybrid.startRecognition(mic, voconScenario(), new VoconInterpreter(), new CloudInterpreter(null),
                new HybridRecognitionCombiner(), listener());
        HybridRecognitionResult result = (HybridRecognitionResult) run(mic);
        assertEquals("<...> please", result.getLocalResult().toString());
        assertEquals("weather", result.getRemoteResult().toString());
        // The cloud's "weather" takes the place of the generic "<...>" in the local phrase.
        assertEquals("weather please", result.getResult().toString());

        // 200 ms: "go home", nothing for the cloud
        mic = microphone(speech(200, 1));
        hybrid.startRecognition(mic, voconScenario(), new VoconInterpreter(), new CloudInterpreter(null),
                new HybridRecognitionCombiner(), listener());
        result = (HybridRecognitionResult) run(mic);
        assertNull(result.getRemoteResult());
        assertEquals("go home", result.getResult().toString());
        // The in-grammar result's recognition type is the grammar's start rule name.
        assertEquals("main", result.getResult().getFirstChoice().getRecognitionType());
    }

    @Test
    public void voconWithOnlyTableResultsStillAsksTheCloud() throws Exception {
        VoconRecognizer vocon = vocon();
        // One fuzzy-match entry, "queen" under "artist", is compiled into music.zcf; on success
        // the compile listener adds that name, which the assert checks.
        FuzzyMatchData queen = new FuzzyMatchData();
        queen.addSpeakableString("artist", "queen");
        vocon.compileFuzzyMatchContext(Collections.singletonList(queen), "music.zcf", new VoconRecognizer.CompileListener() {
            public void onComplete(String name) {
                events.add(name);
            }

            public void onError(VoconError error) {
                events.add(error);
            }
        });
        long end = System.currentTimeMillis() + 5000;
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        assertEquals(Collections.singletonList("music.zcf"), events);
        events.clear();
        // The hybrid is created only after music.zcf exists, and the scenario uses only that
        // context, so the local side has table entries alone.
        HybridRecognizer hybrid = HybridRecognizer.createHybridRecognizer(vocon, cloud);
        MicrophoneRecorderSource mic = microphone(speech(100, 1));
        hybrid.startRecognition(mic, new Scenario("s", null, Collections.singletonList(new VoconContext("music.zcf")),
                cloudSpec("weather", "play music", "news of the day")), new VoconInterpreter(), new CloudInterpreter(null),
                new HybridRecognitionCombiner(), listener());
        HybridRecognitionResult result = (HybridRecognitionResult) run(mic);
        assertEquals("weather", result.getRemoteResult().toString());
    }

    @Test
    public void voconAndNvcCloudGiveTheInterpretationAndTheListsToUpdate() throws Exception {
        HybridRecognizer hybrid = HybridRecognizer.createHybridRecognizer(vocon(), cloud);
        // the cloud's list, and a contact list whose checksum the server does not hold
        final RecogSpec items = cloudSpec("weather", "play music", "news of the day").createRecogSpec();
        NvcAsrSpec spec = new NvcAsrSpec("g", "eng-USA") {
            @Override
            public RecogSpec createRecogSpec() {
                // The command, an empty dictionary and the audio param name are given here
                // directly; only the delayed params come from the item-list spec.
                return new RecogSpec("NVC_ASR_CMD", new Data.Dictionary(), "AUDIO_INFO") {
                    @Override
                    public List<DataParam> getDelayedParams() {
                        Data.Dictionary contacts = new Data.Dictionary();
                        contacts.put("id", "contacts");
                        contacts.put("type", "contacts");
                        contacts.put("checksum", "7");
                        Data.Sequence checksums = new Data.Sequence();
                        checksums.add(contacts);
                        Data.Dictionary info = new Data.Dictionary();
                        info.put("checksum_list", checksums);
                        // Copies the item-list params into a new list before appending
                        // REQUEST_INFO, so the list items returns is not modified.
                        List<DataParam> params = new ArrayList<DataParam>(items.getDelayedParams());
                        params.add(new DictionaryParam("REQUEST_INFO", info));
                        return params;
                    }
                };
            }
        };
        MicrophoneRecorderSource mic = microphone(speech(100, 1));
        hybrid.startRecognition(mic, new Scenario("s", null, Collections.singletonList(context()), spec), new VoconInterpreter(),
                new NvcAsrCloudInterpreter(), new HybridRecognitionCombiner(), listener());
        HybridRecognitionResult result = (HybridRecognitionResult) run(mic);
        InterpretedRecognition.Choice remote = result.getRemoteResult().getFirstChoice();
        assertEquals("weather", remote.toString());
        assertEquals("g", remote.getRecognitionType());
        assertEquals("weather", remote.getPhrase("g").toString());
        assertEquals("weather please", result.getResult().toString());
        // Only the contacts entry sent in REQUEST_INFO comes back as a slot to update.
        assertEquals(Collections.singletonList("contacts"), result.getSlotsToUpdate());
    }

    @Test
    public void voconCloudHybridRecognizerCombinesOrPassesTheRawResultsOn() throws Exception {
        // Built with its constructor rather than createHybridRecognizer; both startRecognition
        // forms are exercised on it.
        VoconCloudHybridRecognizer hybrid = new VoconCloudHybridRecognizer(vocon(), cloud);
        MicrophoneRecorderSource mic = microphone(speech(100, 1));
        hybrid.startRecognition(mic, voconScenario(), new VoconInterpreter(), new CloudInterpreter(null),
                new HybridRecognitionCombiner(), listener());
        HybridRecognitionResult result = (HybridRecognitionResult) run(mic);
        assertEquals("weather please", result.getResult().toString());

        mic = microphone(speech(100, 1));
        // With VoconArbitrationInterpreter the outcome is a CompositeRecognitionResult holding raw
        // results; the raw VoCon text ends with a space, unlike the interpreted "<...> please".
        hybrid.startRecognition(mic, voconScenario(), new VoconArbitrationInterpreter(), listener());
        CompositeRecognitionResult composite = (CompositeRecognitionResult) run(mic);
        assertEquals("<...> please ", composite.getRawLocalResult().toString());
        assertEquals(1, composite.getRawRemoteResults().size());
    }

    @Test
    public void voconArbitrationPassesTheRawResultsOn() throws Exception {
        HybridRecognizer hybrid = HybridRecognizer.createHybridRecognizer(vocon(), cloud);
        MicrophoneRecorderSource mic = microphone(speech(100, 1));
        hybrid.startRecognition(mic, voconScenario(), new VoconArbitrationInterpreter(), listener());
        CompositeRecognitionResult result = (CompositeRecognitionResult) run(mic);
        assertEquals("<...> please ", ((VoconResult) result.getRawLocalResult()).toString());
        assertEquals(1, result.getRawRemoteResults().size());
        // The raw remote result is the server's dictionary: the first entry of "choices" holds the
        // transcription under "trans".
        assertEquals("weather", result.getRawRemoteResults().get(0).getDictionary().getSequence("choices")
                .getDictionary(0).getString("trans").value);
        // No cloud error is held for later reporting when the cloud succeeded.
        assertNull(result.getEventualRemoteError());

        // in grammar: the cloud is not waited for, and its outcome is not reported
        mic = microphone(speech(200, 1));
        hybrid.startRecognition(mic, voconScenario(), new VoconArbitrationInterpreter(), listener());
        result = (CompositeRecognitionResult) run(mic);
        assertEquals("go home ", result.getRawLocalResult().toString());
        assertTrue(result.getRawRemoteResults().isEmpty());
    }

    @Test
    public void voconAndCloudErrorsReachTheListener() throws Exception {
        HybridRecognizer hybrid = HybridRecognizer.createHybridRecognizer(vocon(), cloud);
        // a context whose grammar file is missing, and silence for the cloud
        MicrophoneRecorderSource mic = microphone(new short[RATE]);
        // missing.fcf is never written by vocon(), so the context cannot be defined; with silence
        // and a single phrase, the cloud finds no match either.
        hybrid.startRecognition(mic, new Scenario("s", null, Collections.singletonList(
                VoconContext.createVoconContext("missing.fcf", Collections.<String>emptyList())), cloudSpec("weather")), new VoconInterpreter(),
                new CloudInterpreter(null), new HybridRecognitionCombiner(), listener());
        HybridRecognitionError error = (HybridRecognitionError) run(mic);
        assertEquals(VoconError.Reason.CONTEXT_DEF_ERROR, error.getVoconError().getReasonCode());
        assertEquals(CloudServerStandIn.ERROR_NO_MATCH, error.getCloudError().getErrorCode());
        // The failure lies in recognition, not in interpreting a result, so no interpretation
        // error is set.
        assertNull(error.getVoconInterpretationError());

        // the combined path needs interpreters; this form is not supported
        try {
            // UnsupportedOperationException is expected; reaching the next line means the call was
            // accepted and fails the test.
            hybrid.startRecognition(mic, voconScenario(), listener());
            throw new AssertionError("accepted");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
