/*
 * Checks how AlignedMergerPipe joins a primary and a secondary 16 kHz source into
 * MultiChannelAudioChunk output. Each test starts two StreamingBufferAudioSources and connects the
 * primary with connectAudioSource and the secondary with connectSecondarySource. It then hangs a
 * CollectingSink on the merger and pushes 20 ms chunks with millisecond stamps. After stopping
 * both sources it waits for the sink's close before it checks channel counts and samples. A
 * two-channel chunk is counted as paired only when both of its channels hold the same samples.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.idle;
import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.ramp;
import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioTestSupport.CollectingSink;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.audio.sources.StreamingBufferAudioSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Random;

/** AlignedMergerPipe over the dmt_native_utils stand-in, which correlates the two microphones. */
@RunWith(RobolectricTestRunner.class)
public class AlignedMergerPipeTest {

    /**
     * Starts the source and runs pending work through idle, so the source is already running when
     * a pipe connects to it.
     */
    static StreamingBufferAudioSource<AudioChunk> started() {
        StreamingBufferAudioSource<AudioChunk> source = new StreamingBufferAudioSource<AudioChunk>(AudioType.PCM_16k, null);
        source.start(null);
        idle();
        return source;
    }

    /** Pushes the samples from..to of sound in 20 ms chunks stamped from t0. */
    static void push(StreamingBufferAudioSource<AudioChunk> source, short[] sound, int from, int to, long t0) {
        // Only whole 320-sample chunks (20 ms at 16 kHz) are pushed; a remainder shorter than 320
        // before to is dropped.
        for (int i = from; i + 320 <= to; i += 320) {
            // At 16 samples per millisecond the stamp is t0 plus the offset divided by 16, so with
            // i - from = 480 a chunk is stamped t0 + 30.
            source.pushAudio(new AudioChunk(AudioType.PCM_16k, Arrays.copyOfRange(sound, i, i + 320), t0 + (i - from) / 16));
        }
    }

    @Test
    public void pairsTheSecondaryMicrophoneAtTheLagFoundByCorrelation() {
        // One second of audio plus 480 samples, so that the secondary, read from offset 480, still
        // gets a full 16000 samples.
        short[] sound = new short[16000 + 480];
        // The fixed seed gives the same noise on every run.
        Random random = new Random(7);
        for (int i = 0; i < sound.length; i++) {
            sound[i] = (short) random.nextInt(20000);
        }
        StreamingBufferAudioSource<AudioChunk> primary = started();
        StreamingBufferAudioSource<AudioChunk> secondary = started();
        // A lag of 0 to 50 ms, found over a 100 ms window.
        AlignedMergerPipe merger = new AlignedMergerPipe(AudioType.PCM_16k, 20, 0, 50, 100);
        merger.connectAudioSource(primary);
        merger.connectSecondarySource(secondary);
        CollectingSink<MultiChannelAudioChunk> sink = new CollectingSink<MultiChannelAudioChunk>();
        sink.connectAudioSource(merger);

        // The secondary microphone stamps a sound 30 ms (480 samples) before the primary one does.
        push(primary, sound, 0, 16000, 1000);
        // Sample 480 of the sound is stamped 1000 here and 1030 on the primary, which puts the
        // secondary 30 ms ahead.
        push(secondary, sound, 480, 16480, 1000);
        primary.stop();
        secondary.stop();
        waitUntil(() -> sink.closed);

        // The first 30 ms of primary audio (rounded up to whole 20 ms frames) have no partner; after
        // that both channels hold the same sound. The primary channel keeps its order.
        assertEquals(1, sink.chunks.get(0).channelCount);
        // 480 samples of lag over 320 per frame is 1.5 frames, rounded up to 2, so the first chunk
        // holds 640 primary samples in a single channel.
        assertEquals(640, sink.chunks.get(0).audioShorts.length);
        // Channel 0 of every chunk is appended in arrival order, growing the array by one chunk
        // each time, to rebuild the primary stream.
        short[] primaryOut = new short[0];
        int paired = 0;
        for (MultiChannelAudioChunk chunk : sink.chunks) {
            short[] first = chunk.getSingleChannelChunk(0).audioShorts;
            if (chunk.channelCount == 2) {
                assertArrayEquals(first, chunk.getSingleChannelChunk(1).audioShorts);
                paired += first.length;
            }
            primaryOut = Arrays.copyOf(primaryOut, primaryOut.length + first.length);
            System.arraycopy(first, 0, primaryOut, primaryOut.length - first.length, first.length);
        }
        // Beyond the 640 leading samples, one more 20 ms frame may go unpaired: 16000 - 640 - 320
        // = 15040.
        assertTrue(paired >= 16000 - 640 - 320);
        // The rebuilt primary must be a prefix of the sound, so samples may be missing at the end
        // but none may be reordered or repeated.
        assertArrayEquals(Arrays.copyOf(sound, primaryOut.length), primaryOut);
    }

    @Test
    public void aClosingPartialFrameIsPaddedToAWholeFrameAndStillPaired() {
        StreamingBufferAudioSource<AudioChunk> primary = started();
        StreamingBufferAudioSource<AudioChunk> secondary = started();
        // The three-argument constructor is used here, with no lag-search range.
        AlignedMergerPipe merger = new AlignedMergerPipe(AudioType.PCM_16k, 20, 0);
        merger.connectAudioSource(primary);
        merger.connectSecondarySource(secondary);
        CollectingSink<MultiChannelAudioChunk> sink = new CollectingSink<MultiChannelAudioChunk>();
        sink.connectAudioSource(merger);

        // 20 ms and then 100 samples, on both microphones.
        short[] sound = ramp(740, 0);
        push(primary, sound, 0, 640, 1000);
        push(secondary, sound, 0, 640, 1000);
        primary.pushAudio(new AudioChunk(AudioType.PCM_16k, Arrays.copyOfRange(sound, 640, 740), 1040));
        secondary.pushAudio(new AudioChunk(AudioType.PCM_16k, Arrays.copyOfRange(sound, 640, 740), 1040));
        // The secondary is stopped before the primary, the reverse of the first test.
        secondary.stop();
        primary.stop();
        waitUntil(() -> sink.closed);

        MultiChannelAudioChunk last = sink.chunks.get(sink.chunks.size() - 1);
        assertEquals(2, last.channelCount);
        // copyOf pads the 100-sample tail with 220 zeros up to a whole 320-sample frame.
        short[] tail = Arrays.copyOf(Arrays.copyOfRange(sound, 640, 740), 320);
        assertArrayEquals(tail, last.getSingleChannelChunk(0).audioShorts);
        assertArrayEquals(tail, last.getSingleChannelChunk(1).audioShorts);
    }

    @Test
    public void secondaryAudioAfterAGapIsPairedAtItsTime() {
        StreamingBufferAudioSource<AudioChunk> primary = started();
        StreamingBufferAudioSource<AudioChunk> secondary = started();
        AlignedMergerPipe merger = new AlignedMergerPipe(AudioType.PCM_16k, 20, 0);
        merger.connectAudioSource(primary);
        merger.connectSecondarySource(secondary);
        CollectingSink<MultiChannelAudioChunk> sink = new CollectingSink<MultiChannelAudioChunk>();
        sink.connectAudioSource(merger);

        // The secondary microphone misses its 20..40 ms chunk.
        short[] sound = ramp(1280, 0);
        // The secondary sends 0..320 at 1000 and 640..960 at 1040, so samples 320..640 never
        // arrive.
        push(secondary, sound, 0, 320, 1000);
        push(secondary, sound, 640, 960, 1040);
        push(primary, sound, 0, 1280, 1000);
        // The last secondary chunk comes after all of the primary audio, so pairing cannot rely on
        // arrival order.
        push(secondary, sound, 960, 1280, 1060);
        secondary.stop();
        primary.stop();
        waitUntil(() -> sink.closed);

        int paired = 0;
        for (MultiChannelAudioChunk chunk : sink.chunks) {
            if (chunk.channelCount == 2) {
                assertArrayEquals(chunk.getSingleChannelChunk(0).audioShorts, chunk.getSingleChannelChunk(1).audioShorts);
                // The chunk's combined array holds both channels, so half its length is the sample
                // count of one channel.
                paired += chunk.audioShorts.length / 2;
            }
        }
        // Three of the four primary frames (0..20, 40..60 and 60..80 ms) have a partner, 3 × 320 =
        // 960.
        assertEquals(960, paired);
    }
}
