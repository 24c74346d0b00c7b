/*
 * End-to-end tests for Session against a local server object on a loopback port. They cover
 * recognition from a shadowed microphone and from PCM files, service transactions, errors,
 * cancellation, default languages, spoken text played on the session's player, and a TLS session.
 * setUp builds a session on the "nmsp" scheme with language "fra-CAN", and tearDown releases it,
 * closes the current server and clears the global audio-record source. The Events listener logs
 * each callback's name and keeps its payload. Its done flag, set by onSuccess or onError, is what
 * tests poll with runUntil. runUntil and sample are also used by AudioTest.
 */
package com.ixnotec.nmdp.speechkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * The TLS test replaces this field, so tearDown always closes whichever server is current.
     */
    private CloudServerStandIn server;
    private Context context;
    private Session session;

    @Before
    public void setUp() throws IOException {
        server = new CloudServerStandIn();
        context = RuntimeEnvironment.getApplication();
        // Options that carry no language later receive "fra-CAN" from this session, as the
        // microphone test asserts.
        session = Session.Factory.session(context, uri("nmsp"), new byte[] {1, 2, 3}, "fra-CAN");
    }

    @After
    public void tearDown() {
        session.release();
        server.close();
        // The audio-record source provider is global, so it is reset here to keep one test's
        // microphone samples out of the next test.
        ShadowAudioRecord.clearSource();
    }

    private Uri uri(String scheme) {
        // The URI carries user info test-app, the loopback host and the server's port; only the
        // scheme varies, and the TLS test uses "nmsps".
        return Uri.parse(scheme + "://test-app@127.0.0.1:" + server.getPort());
    }

    /** Runs the main looper, moving its clock so that recorders and players go on, until done. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 15 s of wall time with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the paused main looper by 50 ms and runs whatever falls due, so that timed
            // recorder and player work moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The short sleep gives worker threads time to run between passes.
            Thread.sleep(5);
        }
    }

    /** 16 kHz audio: the words are 300 ms tones after 300 ms of silence each, then silence. */
    static short sample(int i, int words) {
        // 4800 samples are 300 ms at 16 kHz, and each word takes 9600 samples. Only odd
        // 4800-blocks are tones, so with words=1 the samples 4800–9599 are a sine of amplitude
        // 6000 (0.2 rad per sample), and sample 9600 onward is 0.
        return i < words * 9600 && (i / 4800) % 2 == 1 ? (short) (6000 * Math.sin(i * 0.2)) : 0;
    }

    /** A raw little-endian PCM file holding that many words and 300 ms of silence after them. */
    static Uri pcmFile(Context context, String name, int words) throws IOException {
        File file = new File(context.getFilesDir(), name);
        // (words*2+1)*4800 samples of 2 bytes each; words=1 gives 14400 samples, 28800 bytes:
        // silence, tone, then trailing silence.
        byte[] pcm = new byte[(words * 2 + 1) * 4800 * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = sample(i, words);
            // Low byte first, then the high byte.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pcm);
        }
        return Uri.fromFile(file);
    }

    /** Notes each callback in order, with what it carried. */
    static class Events extends Transaction.Listener {
        /**
         * Appended on callback threads and read by the polling loop, so a copy-on-write list is
         * used.
         */
        final List<String> log = new CopyOnWriteArrayList<String>();
        Recognition recognition;
        Interpretation interpretation;
        JSONObject response;
        TransactionException error;
        /**
         * Volatile so that the polling loop on the test thread sees the write made in onSuccess or
         * onError.
         */
        volatile boolean done;

        @Override
        public void onStartedRecording(Transaction t) {
            log.add("started");
        }

        @Override
        public void onFinishedRecording(Transaction t) {
            log.add("finished");
        }

        @Override
        public void onRecognition(Transaction t, Recognition recognition) {
            log.add("recognition");
            this.recognition = recognition;
        }

        @Override
        public void onInterpretation(Transaction t, Interpretation interpretation) {
            log.add("interpretation");
            this.interpretation = interpretation;
        }

        @Override
        public void onServiceResponse(Transaction t, JSONObject response) {
            log.add("response");
            this.response = response;
        }

        @Override
        public void onSuccess(Transaction t, String suggestion) {
            log.add("success");
            done = true;
        }

        @Override
        public void onError(Transaction t, String suggestion, TransactionException e) {
            log.add("error");
            error = e;
            done = true;
        }
    }

    /**
     * Dictation options with a single grammar and no language, so the session fills the language
     * in.
     */
    private static Transaction.Options grammar(GrammarDefinition definition, DetectionType detection) {
        Transaction.Options options = new Transaction.Options();
        options.setRecognitionType(RecognitionType.DICTATION);
        options.setDetection(detection);
        options.setGrammars(Collections.singletonList(definition));
        return options;
    }

    @Test
    public void recognizesMicrophoneSpeechUntilItEnds() throws Exception {
        // A one-element array, so the lambda can advance the read position across calls.
        final int[] next = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Reads past the three words return silence indefinitely, which lets long
                    // detection find the end of speech and stop recording.
                    data[offset + i] = sample(next[0]++, 3);
                }
                // Every read is filled completely.
                return size;
            }
        });
        Transaction.Options options = grammar(GrammarDefinition.Factory.clientDefinition(
                Arrays.asList("yes", "no thank you", "call me later please"), "answers"), DetectionType.Long);
        Events events = new Events();

        Transaction transaction = session.recognize(options, events);
        runUntil(() -> events.done);

        // The end of speech stops the recording; the session's language fills the options.
        assertEquals(Arrays.asList("started", "finished", "recognition", "success"), events.log);
        assertEquals("fra-CAN", options.getLanguage().toString());
        assertTrue(transaction.getAudioLevel() >= 0);
        assertEquals("no thank you", events.recognition.getText());
        RecognizedPhrase best = events.recognition.getDetails().get(0);
        // Details come best first; the top phrase holds three words, and the one at index 1 is
        // "thank".
        assertEquals(3, best.size());
        assertEquals("thank", best.get(1).getText());
        assertTrue(best.getConfidence() > events.recognition.getDetails().get(1).getConfidence());
    }

    @Test
    public void recognizesAudioFromAUriWithAService() throws Exception {
        Transaction.Options options = grammar(GrammarDefinition.Factory.clientDefinition(
                Arrays.asList("good morning", "hello"), "greetings"), DetectionType.None);
        Events events = new Events();

        session.recognizeWithService("greeter", new JSONObject("{\"mood\":\"glad\",\"times\":[1,2]}"),
                pcmFile(context, "one-word.pcm", 1), options, events);
        runUntil(() -> events.done);

        assertEquals(Arrays.asList("started", "finished", "recognition", "interpretation", "response", "success"), events.log);
        assertEquals("hello", events.recognition.getText());
        assertEquals("intent", events.interpretation.getFormat());
        assertEquals("greeter", events.interpretation.getResult().getString("intent"));
        // Comparing strings checks that the data object comes back with the same keys in the same
        // order.
        assertEquals("{\"mood\":\"glad\",\"times\":[1,2]}", events.response.getJSONObject("data").toString());
        assertEquals("hello", events.response.getString("literal"));
    }

    @Test
    public void transactionWithServiceSendsOnlyData() throws Exception {
        Events events = new Events();
        // No audio is given, so there are no recording or recognition callbacks, only the service
        // response.
        session.transactionWithService("lookup", new JSONObject("{\"q\":\"weather\"}"), null, events);
        runUntil(() -> events.done);

        assertEquals(Arrays.asList("response", "success"), events.log);
        assertEquals("lookup", events.response.getString("service"));
        assertEquals("weather", events.response.getJSONObject("data").getString("q"));
    }

    @Test
    public void recognitionErrorsReachTheListener() throws Exception {
        // A grammar the server doesn't hold leaves it nothing to recognize with.
        Events unknown = new Events();
        session.recognize(pcmFile(context, "word.pcm", 1),
                grammar(GrammarDefinition.Factory.serverDefinition("places"), DetectionType.Short), unknown);
        runUntil(() -> unknown.done);
        // Recording callbacks may come first, so only the last entry is checked.
        assertEquals("error", unknown.log.get(unknown.log.size() - 1));
        assertTrue(unknown.error instanceof ServerException);
        assertEquals("No grammar to recognize with", unknown.error.getMessage());

        // Audio that can't be opened: no transaction.
        Events missing = new Events();
        // The error is checked right after the call returns, without polling: an unopenable URI
        // gets a null transaction and onError runs before recognize returns.
        assertNull(session.recognize(Uri.fromFile(new File(context.getFilesDir(), "none.pcm")),
                grammar(GrammarDefinition.Factory.serverDefinition("places"), DetectionType.None), missing));
        assertTrue(missing.error instanceof RecognitionException);
    }

    @Test
    public void canceledRecognitionTellsNothingMore() throws Exception {
        Events events = new Events();
        Transaction transaction = session.recognize(grammar(GrammarDefinition.Factory.clientDefinition(
                Arrays.asList("yes"), "answers"), DetectionType.None), events);
        runUntil(() -> events.log.contains("started"));
        // stopRecording after cancel must not bring back finished or any later callback.
        transaction.cancel();
        transaction.stopRecording();
        long end = System.currentTimeMillis() + 500;
        // Half a second of settling shows that nothing arrives late.
        runUntil(() -> System.currentTimeMillis() > end);
        assertEquals(Collections.singletonList("started"), events.log);
    }

    @Test
    public void recognitionCanceledOnItsResultTellsNothingMore() throws Exception {
        Events events = new Events() {
            @Override
            public void onRecognition(Transaction t, Recognition recognition) {
                super.onRecognition(t, recognition);
                // Cancels inside the recognition callback, so success must not follow.
                t.cancel();
            }
        };
        session.recognize(pcmFile(context, "hello.pcm", 1), grammar(GrammarDefinition.Factory.clientDefinition(
                Arrays.asList("hello"), "greetings"), DetectionType.None), events);
        runUntil(() -> events.log.contains("recognition"));
        long end = System.currentTimeMillis() + 500;
        runUntil(() -> System.currentTimeMillis() > end);
        assertEquals(Arrays.asList("started", "finished", "recognition"), events.log);
    }

    @Test
    public void sessionKeepsTheLanguageItIsGiven() {
        Transaction.Options given = new Transaction.Options();
        given.setLanguage(Language.RUS_RUS);
        // This overload takes options rather than a language string; a language already set is
        // left in place.
        Session.Factory.session(context, uri("nmsp"), new byte[] {1}, given).release();
        assertSame(Language.RUS_RUS, given.getLanguage());

        Transaction.Options none = new Transaction.Options();
        Session.Factory.session(context, uri("nmsp"), new byte[] {1}, none).release();
        // Options without a language get ENG_USA from this overload.
        assertSame(Language.ENG_USA, none.getLanguage());
    }

    @Test
    public void spokenTextPlaysOnTheSessionPlayer() throws Exception {
        final AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener counter = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(counter);
        final List<String> player = new CopyOnWriteArrayList<String>();
        session.getAudioPlayer().setListener(new AudioPlayer.Listener() {
            public void onBeginPlaying(AudioPlayer p, Audio audio) {
                player.add("begin");
            }

            public void onFinishedPlaying(AudioPlayer p, Audio audio) {
                player.add("end");
            }
        });
        // The player is started before speaking, so the queued audio plays as soon as it arrives.
        session.getAudioPlayer().play();
        Events events = new Events();

        // The default onAudio queues the audio on the session's player.
        session.speakString("Hello there", null, events);
        // Waits for the transaction, the begin/end pair and all expected bytes together, because
        // they complete on different paths.
        runUntil(() -> events.done && player.size() == 2 && played.get() >= 11 * 960 * 2);
        ShadowAudioTrack.removeAudioDataListener(counter);

        assertEquals(Collections.singletonList("success"), events.log);
        assertEquals(Arrays.asList("begin", "end"), player);
        // 60 ms of 16 kHz 16-bit audio per character.
        assertEquals(11 * 960 * 2, played.get());

        // Markup without text: the server refuses it.
        Events empty = new Events();
        // Markup holding no text makes the server reply with a ServerException.
        session.speakMarkup("<speak></speak>", null, empty);
        runUntil(() -> empty.done);
        assertTrue(empty.error instanceof ServerException);
        assertEquals("No text to read", empty.error.getMessage());
    }

    @Test
    public void nmspsSessionTrustsTheCertificateItIsGiven() throws Exception {
        // Releases the plain session before it is replaced.
        session.release();
        // Made before the plain one closes, so that it can't take its port.
        CloudServerStandIn tls = new CloudServerStandIn(true);
        server.close();
        server = tls;
        // Built directly so the server's certificate can be passed; the last argument is null.
        session = new CloudSession(context, uri("nmsps"), new byte[] {1, 2, 3}, new Transaction.Options(), server.getCertificate(), null);
        // Reruns the service-recognition test unchanged over the TLS session, since it uses the
        // session and context fields.
        recognizesAudioFromAUriWithAService();
    }
}
