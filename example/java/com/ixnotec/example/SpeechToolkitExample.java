package com.ixnotec.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServerStandIn;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.GrammarDepot;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.content.ContactManager;
import com.ixnotec.dragon.toolkit.grammar.content.ContentProviderStandIn;
import com.ixnotec.dragon.toolkit.speechkit.SKCloudConfig;
import com.ixnotec.dragon.toolkit.speechkit.SKCloudRecognizer;
import com.ixnotec.dragon.toolkit.speechkit.SKCloudVocalizer;
import com.ixnotec.dragon.toolkit.speechkit.SpeechKit;
import com.ixnotec.dragon.toolkit.vocon.DynamicSlot;
import com.ixnotec.dragon.toolkit.vocon.Grammar;
import com.ixnotec.dragon.toolkit.vocon.VoconConfig;
import com.ixnotec.dragon.toolkit.vocon.VoconContext;
import com.ixnotec.dragon.toolkit.vocon.VoconError;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.Writer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The example: plays the host app's part. It starts the library's entries the way an app does, on
 * input it makes itself (tones for speech, fed through the host's microphone), against the engine
 * and server stand-ins, and prints what came back. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechToolkitExample {
    /**
     * Sample rate of the audio built by speech(); it matches the PCM_16k type given to the
     * microphone source, and cloud() uses it to turn played samples into milliseconds.
     */
    private static final int RATE = 16000;
    /** How much of the audio given to the microphone it has not read yet. */
    private static final AtomicInteger unread = new AtomicInteger();

    @Test
    public void run() throws Exception {
        // Each of the three steps creates and releases its own recognizers and servers; cloud and
        // vocon each call microphone(), which replaces the recorder source and resets unread.
        final Context context = RuntimeEnvironment.getApplication();
        cloud(context);
        vocon(context);
        grammar(context);
    }

    /** A GrammarDepot from JSON whose scenario and grammar use the contacts, uploaded to the cloud stand-in. */
    private void grammar(Context context) throws Exception {
        // Serves two visible name rows, with lookup keys k1 and k2, for
        // ContactsContract.Data.CONTENT_URI; the ContactManager below is built on the same
        // context.
        final ContentProviderStandIn contactsProvider = ContentProviderStandIn.install();
        contactsProvider.setRows(ContactsContract.Data.CONTENT_URI,
                ContentProviderStandIn.row("mimetype", "vnd.android.cursor.item/name", "lookup", "k1",
                        "display_name", "Ann Lee", "in_visible_group", 1),
                ContentProviderStandIn.row("mimetype", "vnd.android.cursor.item/name", "lookup", "k2",
                        "display_name", "Bo Chen", "in_visible_group", 1));
        final FileManager files = new FileManager(context, "grammar");
        // Written with single quotes and turned into valid JSON by the replace, so no text in it
        // may contain an apostrophe. The id "contacts" ties together the scenario's contactlistid,
        // the elvis slot, the vocon dynamic slot and the ContentManagerEntry name.
        final JSONObject config = new JSONObject(("{'grammars':[{'language':'eng-USA',"
                + "'scenarios':{'call':{'name':'call','cmd':{'grammarid':'dial','language':'eng-USA',"
                + "'dictationtype':'dictation','grammarList':[],'contactlistid':'contacts'}}},"
                + "'elvis_grammar':{'slots':[{'id':'contacts','slot_type':1,'rebuild_mode':0,'requires_wordlist':true,'words':[]}],"
                + "'constraints':[{'id':'call','from':['_CONSTRAINT_CLASS_START','contacts'],"
                + "'to':['contacts','_CONSTRAINT_CLASS_END'],'pen':[0,0]}]},"
                + "'vocon_grammar':{'contexts':[{'id':'dial','slotids':['contacts']}],"
                + "'dynmslot':[{'id':'contacts','domain':'normal','rebuildmode':2,'words':[]}]}}]}").replace('\'', '"'));
        final GrammarDepot depot = GrammarDepot.createFromJSON(config, files,
                new GrammarDepot.ContentManagerEntry("contacts", new ContactManager("contacts.cm", files, context)));
        System.out.println("grammar: depot for " + depot.getAvailableLanguages() + ", scenario call has "
                + (depot.getScenario("call").getCloudRecogSpec() == null ? "no" : "a") + " cloud spec");

        final CloudServerStandIn server = new CloudServerStandIn();
        final CloudServices cloudServices = CloudServices.createCloudServices(context,
                new SKCloudConfig("127.0.0.1", server.getPort(), "example-app", new byte[] {1}, false));
        try {
            // Null means the listener has not run yet; the boxed int result then ends the wait.
            final Object[] status = new Object[1];
            depot.uploadServerWordLists(cloudServices, new GrammarDepot.GrammarUploadListener() {
                public void onComplete(String id, int result) {
                    status[0] = result;
                }
            });
            // runUntil gives up after 15 s, in which case the status prints as null.
            runUntil(() -> status[0] != null);
            System.out.println("grammar: upload status " + status[0] + ", the server keeps contacts "
                    + server.getList("contacts") + ", accepted checksum " + depot.getAcceptedWordListChecksum("contacts"));
        } finally {
            // Services are released before the server they talk to is closed.
            cloudServices.release();
            server.close();
        }
    }

    /** SpeechKit against the cloud server stand-in: recognize microphone audio, then speak a text. */
    private void cloud(Context context) throws Exception {
        final CloudServerStandIn server = new CloudServerStandIn();
        final SpeechKit speechKit = new SpeechKit(
                new SKCloudConfig("127.0.0.1", server.getPort(), "example-app", new byte[] {1}, false), null, context);
        try {
            // Three words: three tones between silences.
            microphone(speech(300, 300, 300));
            // Holds either a CloudRecognitionResult or a CloudRecognitionError, whichever callback
            // comes first; the instanceof check below tells them apart.
            final Object[] outcome = new Object[1];
            final SKCloudRecognizer recognizer = speechKit.createCloudRecognizer(
                    itemList("yes", "no thank you", "call me later please"), SKCloudRecognizer.EndPointerTypes.NONE,
                    new SKCloudRecognizer.Listener() {
                        public void onListeningStart(SKCloudRecognizer r) {
                            System.out.println("cloud: listening");
                        }

                        public void onListeningStop(SKCloudRecognizer r) {
                            System.out.println("cloud: stopped listening");
                        }

                        public void onResult(SKCloudRecognizer r, CloudRecognitionResult result) {
                            outcome[0] = result;
                        }

                        public void onError(SKCloudRecognizer r, CloudRecognitionError error) {
                            outcome[0] = error;
                        }
                    });
            recognizer.start();
            // The recorder reads on its own thread: stop listening once it has read all the audio.
            runUntil(() -> unread.get() == 0);
            // Gives the main looper 500 ms of further callbacks after the last read; with
            // EndPointerTypes.NONE, the test itself ends listening.
            idle(500);
            recognizer.stopListening();
            runUntil(() -> outcome[0] != null);
            if (outcome[0] instanceof CloudRecognitionResult) {
                // Takes the first entry of the result's "choices" sequence and its "trans" string;
                // a result without them throws here.
                final Data.Dictionary best = ((CloudRecognitionResult) outcome[0]).getDictionary()
                        .getSequence("choices").getDictionary(0);
                System.out.println("cloud: recognized \"" + best.getString("trans").value + "\"");
            } else {
                System.out.println("cloud: recognition error " + outcome[0]);
            }
            System.out.println("cloud: signed in; the connection greeted with token " + server.getGreetingTokens());

            final AtomicInteger played = new AtomicInteger();
            // Counts the bytes written to any AudioTrack; halving gives 16-bit samples, so 32000
            // bytes print as 16000 samples and 1000 ms at RATE.
            final ShadowAudioTrack.OnAudioDataWrittenListener counter = (track, data, format) -> played.addAndGet(data.length);
            ShadowAudioTrack.addAudioDataListener(counter);
            final boolean[] done = {false};
            speechKit.createCloudVocalizer(new SKCloudVocalizer.Listener() {
                public void onSpeakingBegin(SKCloudVocalizer v, Object tag) {
                    System.out.println("cloud: speaking " + tag);
                }

                public void onSpeakingDone(SKCloudVocalizer v, boolean next, TransactionError error, Object tag) {
                    System.out.println("cloud: done speaking " + tag + (error == null ? "" : ", error " + error.getErrorText()));
                    done[0] = true;
                }
            }).speakString("Welcome to the speech toolkit", false, new SKCloudVocalizer.Language("eng-USA"), "greeting");
            runUntil(() -> done[0]);
            // Removed so that audio played later is not added to this count.
            ShadowAudioTrack.removeAudioDataListener(counter);
            System.out.println("cloud: played " + played.get() / 2 + " samples (" + played.get() / 2 * 1000 / RATE + " ms)");
        } finally {
            speechKit.release();
            server.close();
        }
    }

    /** A VoCon recognizer on a small grammar with a contact slot, recognizing fed microphone audio. */
    private void vocon(Context context) throws Exception {
        // Writes three files into the recognizer's directory; nav.fcf is a BNF grammar whose
        // <contact> rule refers to the slot named "contact" added below.
        final FileManager files = new FileManager(context, new File(context.getFilesDir(), "vocon").getAbsolutePath());
        write(files, "acmod3_900_enu_gen_car_f16_v1.dat", "model");
        write(files, "clc_enu_cfg3_v1.dat", "model");
        write(files, "nav.fcf", "#BNF+EMV2.1;\n!grammar nav;\n!start <main>;\n<main>: call <contact> | go home;\n");
        // Callbacks are posted to the main looper, so they only run while runUntil idles it.
        final VoconRecognizer recognizer = VoconRecognizer.createVoconRecognizer(files, new Handler(Looper.getMainLooper()));
        final Object[] outcome = new Object[1];
        // outcome is reused for each stage; here it receives the boolean passed to onLoaded.
        recognizer.initialize(new VoconConfig(VoconRecognizer.Languages.UNITED_STATES_ENGLISH), "state",
                new VoconRecognizer.InitializeListener() {
                    public void onLoaded(VoconRecognizer r, boolean initialized) {
                        outcome[0] = initialized;
                    }
                });
        runUntil(() -> outcome[0] != null);
        System.out.println("vocon: initialized " + outcome[0]);

        // Slot words carry ids 1 and 2; the context links nav.fcf to the slot by the name
        // "contact", the same name as the grammar rule.
        final DynamicSlot contact = new DynamicSlot("contact");
        contact.addWords(Arrays.asList(new Word(1, "anna", null), new Word(2, "bob", null)));
        final VoconContext nav = VoconContext.createVoconContext("nav.fcf", Collections.singletonList("contact"));
        // Cleared before each reuse, otherwise runUntil would return at once on the previous
        // stage's value.
        outcome[0] = null;
        recognizer.loadGrammar(Grammar.createGrammar(Collections.singletonList(nav), Collections.singletonList(contact)),
                new VoconRecognizer.RebuildListener() {
                    public void onComplete(Grammar grammar, List<SkippedWord> skipped) {
                        outcome[0] = "grammar loaded";
                    }

                    public void onError(VoconError error) {
                        outcome[0] = error;
                    }
                });
        runUntil(() -> outcome[0] != null);
        System.out.println("vocon: " + outcome[0]);

        outcome[0] = null;
        // One 100 ms tone between silences: 700 ms, or 11200 samples.
        final MicrophoneRecorderSource mic = microphone(speech(100));
        // Recognition is set up on the source before recording begins; the listener stores a
        // VoconResult or a VoconError.
        recognizer.startRecognition(mic, Collections.singletonList(nav), null, null, new VoconRecognizer.ResultListener() {
            public void onResult(VoconResult result) {
                outcome[0] = result;
            }

            public void onError(VoconError error) {
                outcome[0] = error;
            }
        });
        mic.startRecording();
        runUntil(() -> outcome[0] != null);
        // Recording stops once a result or error arrived, or after the 15 s limit.
        mic.stopRecording();
        if (outcome[0] instanceof VoconResult) {
            final VoconResult result = (VoconResult) outcome[0];
            System.out.println("vocon: recognized \"" + result.toString().trim() + "\" of " + result.getChoiceCount()
                    + " choices, confidence " + result.getConfidence());
        } else {
            System.out.println("vocon: error " + outcome[0]);
        }
        recognizer.release();
    }

    /** A RecogSpec whose grammar goes with the request as an instant item list. */
    private static RecogSpec itemList(final String... items) {
        // An anonymous RecogSpec whose delayed params carry one GRAMMAR dictionary of type
        // instant_item_list with the items in the given order; each call builds a new dictionary,
        // and no items give an empty list.
        return new RecogSpec("NVC_ASR_CMD", new Data.Dictionary(), "AUDIO_INFO") {
            @Override
            public List<DataParam> getDelayedParams() {
                final Data.Dictionary grammar = new Data.Dictionary();
                grammar.put("id", "answers");
                grammar.put("type", "instant_item_list");
                final Data.Sequence list = new Data.Sequence();
                for (String item : items) {
                    list.add(item);
                }
                grammar.put("item_list", list);
                return Collections.<DataParam>singletonList(new DictionaryParam("GRAMMAR", grammar));
            }
        };
    }

    /** Silence, then each tone (ms) followed by 300 ms of silence: 16 kHz PCM. */
    private static short[] speech(int... tonesMs) {
        // Total length in ms: 300 ms of leading silence plus each tone and its trailing 300 ms;
        // for (100) that is 700.
        int total = 300;
        for (int ms : tonesMs) {
            total += ms + 300;
        }
        final short[] audio = new short[total * RATE / 1000];
        int at = 300 * RATE / 1000;
        for (int ms : tonesMs) {
            for (int i = 0; i < ms * RATE / 1000; i++) {
                // A 440 Hz sine at amplitude 8000; i restarts at 0 for each tone, so every tone
                // starts at phase zero.
                audio[at + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
            }
            // Skips past the tone and the silence after it, landing on the next tone's first
            // sample.
            at += (ms + 300) * RATE / 1000;
        }
        return audio;
    }

    /** The host's microphone records this audio, then ends. */
    private static MicrophoneRecorderSource microphone(final short[] audio) {
        // A one-element array so the anonymous source can advance the read position.
        final int[] pos = {0};
        // Set before any read so a waiter on unread == 0 does not return early.
        unread.set(audio.length);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                final int n = Math.min(size, audio.length - pos[0]);
                // Once every sample has been handed out, each further read returns -1 instead of
                // copying.
                if (n <= 0) {
                    return -1;
                }
                System.arraycopy(audio, pos[0], buffer, offset, n);
                pos[0] += n;
                // Updated on the recorder's read thread; the AtomicInteger lets the test thread
                // see it while polling.
                unread.set(audio.length - pos[0]);
                return n;
            }
        });
        // PCM_16k matches the 16 kHz samples served by the source above.
        return new MicrophoneRecorderSource(AudioType.PCM_16k);
    }

    private static void write(FileManager files, String name, String text) throws Exception {
        // try-with-resources closes the writer, so the text is written out before the recognizer
        // reads the file.
        try (Writer writer = files.openFileForWritingChar(name)) {
            writer.write(text);
        }
    }

    /** Lets the app's main looper run for this long (recorders and players go on meanwhile). */
    private static void idle(int ms) throws InterruptedException {
        // Runs ms/50 steps, rounded up, each advancing the looper's clock 50 ms and sleeping 20 ms
        // of real time so other threads progress; 500 ms gives 10 steps.
        for (int t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // A real-time limit of 15 s; on timeout it returns silently and callers print whatever
        // their holders contain.
        final long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each turn advances the looper 50 ms so posted callbacks and delayed tasks run, then
            // sleeps 5 ms for background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }
}
