/*
 * Tests the speech-enhancement pipes SsePipe, VoconSsePipe and SseMultiChannelPipe, the last
 * served by an SseProxy. Input comes either from a stereo recorder reading a ShadowAudioRecord
 * source or from StreamingBufferAudioSources through AlignedMergerPipe. The tests check that the
 * output holds the first microphone's audio once and in order. The proxy's initialize and release
 * report back through callbacks, which the tests await with waitUntil before going on.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.idle;
import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.ramp;
import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioTestSupport.CollectingSink;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.StereoMicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.StreamingBufferAudioSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

/** The SSE pipes over the dmt_sse stand-in, which passes the first microphone through. */
@RunWith(RobolectricTestRunner.class)
public class SsePipeTest {

    /**
     * Robolectric's application serves as the Android context for the pipes and the proxy.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Starts the source and idles, so it is running before the merger connects.
     */
    static StreamingBufferAudioSource<AudioChunk> started() {
        StreamingBufferAudioSource<AudioChunk> source = new StreamingBufferAudioSource<AudioChunk>(AudioType.PCM_16k, null);
        source.start(null);
        idle();
        return source;
    }

    /** Pushes n samples of ramp(n, start) in 20 ms chunks stamped from t0. */
    static void push(StreamingBufferAudioSource<AudioChunk> source, int n, int start, long t0) {
        // The loop steps by 320 without checking the end, so the last chunk is a full 320 samples
        // even when n is not a multiple of 320.
        for (int i = 0; i < n; i += 320) {
            // Chunk i is ramp(320, start + i), so the chunks join into one continuous ramp, each
            // stamped t0 + i / 16 ms.
            source.pushAudio(new AudioChunk(AudioType.PCM_16k, ramp(320, start + i), t0 + i / 16));
        }
    }

    @Test
    public void ssePipeEnhancesTheStereoMicrophoneOnceInOrder() {
        // Interleaved left, right: left counts up, right down.
        final int[] next = new int[1];
        // Even counter values go to the left channel as counter / 2 and odd ones to the right as
        // its negative, so counters 0..5 give 0, 0, 1, -1, 2, -2.
        final ShadowAudioRecord.AudioRecordSource stereo = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, next[0]++) {
                    // The counter lives outside the read, so each read carries on where the last
                    // one ended.
                    data[offset + i] = (short) (next[0] % 2 == 0 ? next[0] / 2 : -(next[0] / 2));
                }
                return size;
            }
        };
        // Every AudioRecord the recorder creates reads from this source.
        ShadowAudioRecord.setSourceProvider(record -> stereo);
        // 5 ms reads: every chunk is half an SSE frame of 160 samples.
        StereoMicrophoneRecorderSource mic = new StereoMicrophoneRecorderSource(400, AudioType.PCM_16k, 5, null);
        // A 160-sample frame shift is 10 ms at 16 kHz.
        SsePipe pipe = new SsePipe(context, new SseInitParam.Builder().setFrameShift(160).build(), null, null);
        pipe.connectAudioSource(mic);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(pipe);

        mic.startRecording();
        // The test waits for at least three enhanced chunks before stopping the microphone.
        waitUntil(() -> sink.chunks.size() >= 3);
        mic.stopRecording();
        waitUntil(() -> sink.closed);

        // The left channel, held back until whole frames are there and not also passed through raw.
        short[] out = sink.samples();
        // The output must equal a ramp from 0, which is the left channel with no gaps and no
        // repeats.
        assertArrayEquals(ramp(out.length, 0), out);
        for (AudioChunk chunk : sink.chunks) {
            // Every output chunk is exactly one 160-sample frame.
            assertEquals(160, chunk.audioShorts.length);
        }
        // The SsePipe output type carries no sse configuration.
        assertNull(pipe.getAudioType().sse);
    }

    @Test
    public void voconSsePipeEnhancesOneChannelAndCarriesTheVoconConfig() {
        StreamingBufferAudioSource<AudioChunk> primary = started();
        // The merger has no secondary source connected.
        AlignedMergerPipe merger = new AlignedMergerPipe(AudioType.PCM_16k, 20, 0);
        merger.connectAudioSource(primary);
        VoconSsePipe pipe = new VoconSsePipe(context);
        pipe.connectAudioSource(merger);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(pipe);

        // No secondary microphone: the merger gives one-channel chunks.
        push(primary, 3200, 0, 1000);
        primary.stop();
        waitUntil(() -> sink.closed);
        // With one microphone the enhanced output is the pushed ramp itself, all 3200 samples (200
        // ms).
        assertArrayEquals(ramp(3200, 0), sink.samples());
        // The output type's sse bytes, read as text, hold the configuration with rate 16000, one
        // microphone, one reference and a shift of 160.
        assertTrue(new String(pipe.getAudioType().sse).contains("rate=16000;mics=1;refs=1;shift=160"));
    }

    @Test
    public void proxyEngineServesTheMultiChannelPipe() {
        SseProxy proxy = new SseProxy(context);
        final Boolean[] loaded = new Boolean[1];
        // loaded stays null until the callback reports whether loading worked.
        proxy.initialize(AudioType.PCM_16k, new SseInitParam.Builder().build(), null, null, result -> loaded[0] = result);
        waitUntil(() -> loaded[0] != null);
        assertTrue(loaded[0]);

        // Two microphones in step, merged into two-channel chunks.
        StreamingBufferAudioSource<AudioChunk> primary = started();
        StreamingBufferAudioSource<AudioChunk> secondary = started();
        AlignedMergerPipe merger = new AlignedMergerPipe(AudioType.PCM_16k, 20, 0);
        merger.connectAudioSource(primary);
        merger.connectSecondarySource(secondary);
        SseMultiChannelPipe pipe = new SseMultiChannelPipe(proxy);
        pipe.connectAudioSource(merger);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(pipe);

        push(primary, 16000, 0, 1000);
        // The secondary ramp starts at 20000, so an output equal to the primary ramp shows which
        // microphone came through.
        push(secondary, 16000, 20000, 1000);
        idle();
        // One second processed; an SPL window of 400..900 ms is -600..-100 ms back.
        assertEquals(1000, pipe.getSseProcessedAudioDuration());
        // The window is kept relative to the end of the processed audio: 400 - 1000 = -600 and 900
        // - 1000 = -100.
        pipe.setSseSplTimeWindow(400, 900);
        assertEquals(Arrays.toString(new short[] {-600, -100}),
                Arrays.toString(pipe.getSseValue(SseLabels.sse_SplLookBackTimeWindowMs.getLabel())));

        primary.stop();
        secondary.stop();
        waitUntil(() -> sink.closed);
        assertArrayEquals(ramp(16000, 0), sink.samples());

        final boolean[] released = new boolean[1];
        // Release also finishes through a callback.
        proxy.release(() -> released[0] = true);
        waitUntil(() -> released[0]);
    }

    @Test
    public void aReleasedProxyLoadsAgain() {
        SseProxy proxy = new SseProxy(context);
        // Two load and release rounds show that the proxy loads again after a release.
        for (int round = 0; round < 2; round++) {
            final Boolean[] loaded = new Boolean[1];
            proxy.initialize(AudioType.PCM_16k, new SseInitParam.Builder().build(), null, null, result -> loaded[0] = result);
            waitUntil(() -> loaded[0] != null);
            assertTrue(loaded[0]);
            final boolean[] released = new boolean[1];
            proxy.release(() -> released[0] = true);
            waitUntil(() -> released[0]);
        }
    }
}
