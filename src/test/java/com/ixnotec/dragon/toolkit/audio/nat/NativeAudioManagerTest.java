/*
 * Tests NativeAudioManager's recorder source and player sink against ShadowNativeAudioImpl, which
 * takes microphone samples from feedMicrophone and collects what is played for takeSpeakerOutput.
 * Recording and playback do not finish within the calls, so the tests run the Looper through
 * waitUntil until a chunk count, a close or a listener event appears. Every signal is a ramp, so
 * any lost, repeated or reordered sample shows up in the exact array comparison.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.idle;
import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.ramp;
import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioTestSupport.CollectingSink;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.StreamingBufferAudioSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** NativeAudioManager over the dmt_audio stand-in, which records from and plays to buffers. */
@RunWith(RobolectricTestRunner.class)
public class NativeAudioManagerTest {

    /**
     * Each test gets its own manager, which release() frees afterwards.
     */
    private final NativeAudioManager manager = new NativeAudioManager();

    @After
    public void release() {
        manager.release();
    }

    @Test
    public void recorderSourceDeliversTheRecordedBuffersInOrder() {
        RecorderSource<AudioChunk> recorder = manager.createRecorderSource(AudioType.PCM_16k);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(recorder);

        // Two 400 ms buffers.
        ShadowNativeAudioImpl.feedMicrophone(ramp(12800, 0));
        recorder.startRecording();
        // The second feed waits until both chunks have arrived, so it lands in new buffers after
        // the first two.
        waitUntil(() -> sink.chunks.size() == 2);
        // The ramp goes on from 12800, so both feeds together form one ramp from 0 to 19199.
        ShadowNativeAudioImpl.feedMicrophone(ramp(6400, 12800));
        recorder.stopRecording();
        // stopRecording ends with sourceClosed, which collects any chunks still pending and sets
        // closed.
        waitUntil(() -> sink.closed);

        assertArrayEquals(ramp(19200, 0), sink.samples());
        // Consecutive chunks have no gap in time: each one starts where the previous one ends.
        assertEquals(sink.chunks.get(0).audioEndTimestamp, sink.chunks.get(1).audioTimestamp);
    }

    @Test
    public void playerSinkPlaysItsSourceAndStopsWhenDone() {
        StreamingBufferAudioSource<AudioChunk> source = new StreamingBufferAudioSource<AudioChunk>(AudioType.PCM_16k, null);
        source.start(null);
        // The source is started and the Looper is run before any pushAudio, as
        // AudioTestSupport.startedSource also does.
        idle();
        PlayerSink player = manager.createPlayerSink(AudioType.PCM_16k);
        player.connectAudioSource(source);
        final List<String> events = new CopyOnWriteArrayList<String>();
        player.startPlaying(new PlayerSink.Listener() {
            public void onStarted(PlayerSink sink) {
                events.add("started");
            }

            public void onStopped(PlayerSink sink) {
                events.add("stopped");
            }
        });

        source.pushAudio(new AudioChunk(AudioType.PCM_16k, ramp(3200, 0)));
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, ramp(1600, 3200)));
        // 3200 + 1600 = 4800 samples, or 300 ms. Stopping the source lets the player finish them
        // and then report onStopped.
        source.stop();
        waitUntil(() -> events.contains("stopped"));

        assertEquals("started", events.get(0));
        // Playback matches the pushed samples exactly and in order, as one ramp from 0 to 4799.
        assertArrayEquals(ramp(4800, 0), ShadowNativeAudioImpl.takeSpeakerOutput());
    }

    @Test
    public void playerSinkPlaysAgainAfterItStopped() {
        PlayerSink player = manager.createPlayerSink(AudioType.PCM_16k);
        final List<String> events = new CopyOnWriteArrayList<String>();
        PlayerSink.Listener listener = new PlayerSink.Listener() {
            public void onStarted(PlayerSink sink) {
                events.add("started");
            }

            public void onStopped(PlayerSink sink) {
                events.add("stopped");
            }
        };
        // The same player is reused for two rounds, each with a new started source connected to
        // it.
        for (int i = 0; i < 2; i++) {
            StreamingBufferAudioSource<AudioChunk> source = new StreamingBufferAudioSource<AudioChunk>(AudioType.PCM_16k, null);
            source.start(null);
            idle();
            player.connectAudioSource(source);
            player.startPlaying(listener);
            idle();
            source.pushAudio(new AudioChunk(AudioType.PCM_16k, ramp(1600, 0)));
            source.stop();
            final int played = i + 1;
            // Each round adds "started" and "stopped", so the list holds 2 entries after the first
            // round and 4 after the second.
            waitUntil(() -> events.size() == 2 * played);
            // Each round's output equals its own 1600 samples alone, which shows that taking the
            // output also clears the previous round's samples.
            assertArrayEquals(ramp(1600, 0), ShadowNativeAudioImpl.takeSpeakerOutput());
        }
        assertEquals(Arrays.asList("started", "stopped", "started", "stopped"), events);
    }
}
