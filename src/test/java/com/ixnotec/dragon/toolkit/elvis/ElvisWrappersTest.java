/*
 * Tests lighter wrappers around the recognizer, reusing ElvisRecognizerTest's audio, microphone
 * and looper helpers. It covers an impersonator that runs without an engine, MainThreadElvis and
 * WorkerThreadElvis fed audio directly through start, feed and stop, and DefaultResultFilter
 * applied to a hand-built n-best list. The shared listener turns each onDone into one string:
 * "result" with the choice count and text, "error" with the reason, or "speech" when neither is
 * given.
 */
package com.ixnotec.dragon.toolkit.elvis;

import static com.ixnotec.dragon.toolkit.elvis.ElvisRecognizerTest.DIAL;
import static com.ixnotec.dragon.toolkit.elvis.ElvisRecognizerTest.idle;
import static com.ixnotec.dragon.toolkit.elvis.ElvisRecognizerTest.speech;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.file.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ElvisWrappersTest
{
    final List<Object> events = new ArrayList<Object>();

    final AbstractElvis.Listener listener = new AbstractElvis.Listener() {
        public void onDone(AbstractElvis.Task task, ElvisResult result, ElvisError error)
        {
            // With no choices the text part is empty, which leaves the trailing space that "result
            // 0 " expects.
            events.add(result != null ? "result " + result.getChoiceCount() + " " + (result.getChoiceCount() > 0 ? result : "")
                    : error != null ? "error " + error.getReasonCode() : "speech");
        }
    };

    @Test
    public void impersonatorListensWithoutAnEngine()
    {
        ElvisRecognizer impersonator = ElvisRecognizer.createElvisImpersonator();
        // The config gives only a rate. The fresh ElvisRecognizerTest supplies the initialize
        // helper, and its "loaded" event goes to that instance's list, not this one's.
        new ElvisRecognizerTest().initialize(impersonator, new ElvisConfig(16000));
        short[] audio = speech(80, 4);
        ElvisRecognizerTest.microphone(audio);
        MicrophoneRecorderSource mic = new MicrophoneRecorderSource(AudioType.PCM_16k);
        impersonator.startRecognition(mic, DIAL, null, new ElvisRecognizer.ResultListener() {
            public void onResult(ElvisResult result)
            {
                events.add("result " + result.getChoiceCount());
            }

            public void onError(ElvisError error)
            {
                events.add(error);
            }
        });
        // the null engine hears speech until the audio ends, then has no choices
        ElvisRecognizerTest.record(mic, audio);
        assertEquals(Arrays.asList("result 0"), events);
    }

    @Test
    public void mainThreadElvisFeedsTheNoOpEngine()
    {
        MainThreadElvis elvis = new MainThreadElvis();
        AbstractElvis.Task task = elvis.start(DIAL, false, listener);
        // 160 zero samples are 10 ms at 16 kHz.
        elvis.feed(task, new short[160]);
        elvis.stop(task);
        // Feeding after stop is expected to add nothing.
        elvis.feed(task, new short[160]);
        idle(0);
        // audio while listening is speech, stop gives the engine's empty result, later audio is dropped
        assertEquals(Arrays.asList("speech", "result 0 "), events);
    }

    @Test
    public void workerThreadElvisRecognizesFromASavedState()
    {
        ElvisRecognizerTest saved = new ElvisRecognizerTest();
        // setUp is called by hand because JUnit does not run this instance. saveState then writes
        // into the "elvis" directory, which files() resolves again below.
        saved.setUp();
        saved.ready(ElvisRecognizerTest.grammar());
        saved.recognizer.saveState();
        idle(0);

        FileManager files = ElvisRecognizerTest.files();
        WorkerThreadElvis elvis = new WorkerThreadElvis(files, new Handler(Looper.getMainLooper()));
        // Loads the "base" state for "enus" at 16000 instead of a grammar.
        elvis.load("enus", 16000, null, "base");
        AbstractElvis.Task task = elvis.start(DIAL, false, listener);
        // The whole clip is fed at once; units 7 and 9 match "message" and "alexander".
        elvis.feed(task, speech(80, 7, 9));
        idle(0);
        assertEquals(Arrays.asList("result 4 message alexander"), events);

        // a constraint the state does not hold cannot be started
        elvis.start(Arrays.asList("nothing"), true, listener);
        idle(0);
        assertEquals("error " + ElvisError.Reason.CANT_START, events.get(1));
        elvis.release();
        idle(0);
    }

    @Test
    public void defaultFilterDropsRepeatedChoices()
    {
        // The scores differ so the test can see which duplicate survives: the earlier entry is
        // kept, and a change of constraint or words keeps an entry.
        ElvisNbestList.Entry first = entry("dial", 10, "call", "mom");
        ElvisNbestList.Entry same = entry("dial", 20, "call", "mom");
        ElvisNbestList.Entry otherConstraint = entry("greet", 30, "call", "mom");
        ElvisNbestList.Entry otherWords = entry("dial", 40, "call", "alexander");
        ElvisResult result = new ElvisResult(new ElvisNbestList(first, same, otherConstraint, otherWords), 50, -1, -1, -1, -1, 1, "log");

        ElvisResult filtered = new DefaultResultFilter().applyFilter(result);
        assertEquals(Arrays.asList(first, otherConstraint, otherWords), new ArrayList<ElvisNbestList.Entry>(filtered.getChoiceList()));
        assertEquals(50, filtered.getGateConfidence());
        assertEquals("log", filtered.getMiscLogging());
        // (30 - 10) from the two best left
        assertEquals(20, filtered.getConfidence());
        // An empty n-best list filters to null.
        assertNull(new DefaultResultFilter().applyFilter(new ElvisResult(new ElvisNbestList(), -1, -1, -1, -1, -1, 1, null)));
    }

    static ElvisNbestList.Entry entry(String constraint, int score, String... words)
    {
        // Every word goes into a slot named "slot", and createRealEntry turns the builder into the
        // entry type that ElvisNbestList holds.
        NbestEntryJni jni = new NbestEntryJni(constraint, score);
        for (String word : words)
            jni.addWord("slot", word, null, word, new int[] {1}, 0);
        return jni.createRealEntry(null);
    }
}
