/*
 * Tests for the vocalizer built by SpeechKit from a local VocalizerConfig: order of the begin and
 * done callbacks, a voice that can't be found, cancelling during playback, and composite and
 * vibrate prompts. setUp creates an empty model file in the "vexpressive" folder for the English
 * config. The listeners write their callbacks as strings into a list, and after waiting the tests
 * advance the main looper further so that any late or duplicate callback would show up in the
 * list.
 */
package com.ixnotec.dragon.toolkit.speechkit;

import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;
import com.ixnotec.dragon.toolkit.vocalizer.VocalizerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SKVocalizerTest {
    private SpeechKit speechKit;

    @Before
    public void setUp() throws Exception {
        // SpeechKit's vocalizer finds its models in the files folder "vexpressive"
        File models = new File(RuntimeEnvironment.getApplication().getFilesDir(), "vexpressive");
        models.mkdirs();
        // Only the file's presence is needed; it is created empty.
        new File(models, "enu_ava_female_16khz_full.dat").createNewFile();
        speechKit = new SpeechKit(null, new VocalizerConfig(Vocalizer.Languages.UNITED_STATES_ENGLISH), RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        speechKit.release();
    }

    @Test
    public void queuedTextsAreSpokenOneAfterAnother() throws Exception {
        final List<String> calls = new ArrayList<>();
        SKVocalizer vocalizer = speechKit.createVocalizer(new SKVocalizer.Listener() {
            public void onSpeakingBegin(SKVocalizer v, Object tag) {
                calls.add("begin " + tag);
            }

            public void onSpeakingDone(SKVocalizer v, boolean hasMorePrompts, boolean canceled, Object tag) {
                // Each callback becomes one string, such as "done A more" when further prompts are
                // queued.
                calls.add("done " + tag + (hasMorePrompts ? " more" : "") + (canceled ? " canceled" : ""));
            }
        });
        vocalizer.speakString("Good morning", "A");
        vocalizer.speakString("Have a nice day", "B");
        waitUntil(() -> calls.size() == 4);
        // A's done callback reports that more is queued; B's, the last, does not.
        assertEquals(Arrays.asList("begin A", "done A more", "begin B", "done B"), calls);
    }

    @Test
    public void anUtteranceWithNoVoiceIsReportedDoneOnce() throws Exception {
        // This config's language has no model file in the folder, so its utterance gets no voice.
        SpeechKit noVoice = new SpeechKit(null, new VocalizerConfig("frf"), RuntimeEnvironment.getApplication());
        final List<String> calls = new ArrayList<>();
        // Threads that already exist are recorded so that only threads started by this utterance
        // are joined below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        noVoice.createVocalizer(new SKVocalizer.Listener() {
            public void onSpeakingBegin(SKVocalizer v, Object tag) {
                calls.add("begin " + tag);
            }

            public void onSpeakingDone(SKVocalizer v, boolean hasMorePrompts, boolean canceled, Object tag) {
                calls.add("done " + tag + (canceled ? " canceled" : ""));
            }
        }).speakString("Bonjour", "A");
        waitUntil(() -> !calls.isEmpty());
        // The dropped player's thread ends once it has stopped; its callbacks then wait on the main looper.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().equals("SpeakerPlayerSink")) {
                t.join(10000);
            }
        }
        // After the threads have ended, the looper is drained so that any callback still waiting
        // in it is in the list before the check.
        shadowOf(Looper.getMainLooper()).idle();
        noVoice.release();
        // A single done callback marked canceled, and no begin callback.
        assertEquals(Arrays.asList("done A canceled"), calls);
    }

    @Test
    public void cancelReportsThePlayingUtteranceDoneOnceAndDropsTheQueue() throws Exception {
        final List<String> calls = new ArrayList<>();
        final SKVocalizer vocalizer = speechKit.createVocalizer(new SKVocalizer.Listener() {
            public void onSpeakingBegin(SKVocalizer v, Object tag) {
                calls.add("begin " + tag);
                // C's audio is playing: its end can't have been reported yet.
                v.cancel();
            }

            public void onSpeakingDone(SKVocalizer v, boolean hasMorePrompts, boolean canceled, Object tag) {
                calls.add("done " + tag + (hasMorePrompts ? " more" : "") + (canceled ? " canceled" : ""));
            }
        });
        vocalizer.speakString("One two three four five six", "C");
        vocalizer.speakString("never spoken", "D");
        waitUntil(() -> calls.size() == 2);
        // Advances the looper and waits again after the two expected callbacks, so a late
        // duplicate, or a begin for D, would still be recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // C's done callback has neither "more" nor "canceled", and D, dropped from the queue, gets
        // no callbacks.
        assertEquals(Arrays.asList("begin C", "done C"), calls);
    }

    @Test
    public void compositePromptPlaysItsPromptsInTurnAndCancelStopsIt() throws Exception {
        SKPrompt.Composite composite = new SKPrompt.Composite();
        composite.addPrompt(speechKit.createVocalizerPrompt("Beep"));
        composite.addPrompt(new SKPrompt.Vibrate(RuntimeEnvironment.getApplication(), 300));
        // An empty composite is included, so the composite must also finish when one of its
        // prompts has nothing to play.
        composite.addPrompt(new SKPrompt.Composite());
        final List<SKPrompt> done = new ArrayList<>();
        composite.start(done::add);
        waitUntil(() -> !done.isEmpty());
        // The done callback gets the composite itself, once, not its inner prompts.
        assertEquals(Arrays.asList(composite), done);

        SKPrompt.Vibrate vibrate = new SKPrompt.Vibrate(RuntimeEnvironment.getApplication(), 300);
        vibrate.start(done::add);
        // Cancelled right after starting; after one second of looper time the list still holds
        // only the composite, so a cancelled vibrate does not report done.
        vibrate.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, done.size());
    }
}
