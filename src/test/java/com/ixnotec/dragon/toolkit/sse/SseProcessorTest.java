/*
 * Checks SseProcessor and SseAudioFilter with planar chunks built from numeric ramps, so each
 * output sample can be matched by value to the channel and position it came from. The helpers give
 * channel c the values c*10000+start onward, so an output equal to ramp(n, start) shows which
 * samples of channel 0 came through. The multichannel tests feed chunks that are not whole frames
 * and check that only whole frames of the frame shift come out, while the leftover samples stay
 * queued in order for the next call.
 */
package com.ixnotec.dragon.toolkit.sse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.audio.pipes.SseInitParam;
import com.ixnotec.dragon.toolkit.audio.pipes.SseTuningType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SseProcessor and SseAudioFilter over the dmt_sse stand-in, which passes mic 0 through. */
@RunWith(RobolectricTestRunner.class)
public class SseProcessorTest {

    /**
     * Returns n consecutive values from start, cast to short; for example ramp(3, 5) gives {5, 6,
     * 7}.
     */
    static short[] ramp(int n, int start) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            s[i] = (short) (start + i);
        }
        return s;
    }

    /** A planar chunk: channel c holds ramp(n, c * 10000 + start). */
    static MultiChannelAudioChunk planar(int channels, int n, int start) {
        // The channels are stored one after another, not interleaved: channel c fills all[c*n,
        // c*n+n). For planar(2, 250, 0), the first 250 shorts are 0..249 and the next 250 are
        // 10000..10249.
        short[] all = new short[channels * n];
        for (int c = 0; c < channels; c++) {
            System.arraycopy(ramp(n, c * 10000 + start), 0, all, c * n, n);
        }
        return new MultiChannelAudioChunk(AudioType.PCM_16k, all, channels, AbstractAudioChunk.SpeechStatus.UNKNOWN);
    }

    static SseInitParam param(int mics, int frameShift) {
        // Vocon ASR is on in every param built here, and only the microphone count and frame shift
        // vary.
        return new SseInitParam.Builder().setMicrophoneNumber(mics).setFrameShift(frameShift).setVoconASR(true).build();
    }

    @Test
    public void processorEnhancesOneAndTwoChannelAudio() {
        SseProcessor sse = new SseProcessor();
        assertTrue(sse.initializeWithTuning(AudioType.PCM_16k, null, null, SseTuningType.ECHO_AND_NOISE, true));
        assertNotNull(sse.getVoconConfig());

        AudioChunk mono = new AudioChunk(AudioType.PCM_16k, ramp(250, 0), 40L);
        // A single-channel chunk comes back with the same samples and with its timestamp of 40
        // kept.
        AudioChunk out = sse.processChunk(mono);
        assertArrayEquals(mono.audioShorts, out.audioShorts);
        assertEquals(40L, out.audioTimestamp);

        // Two channels, engine frame shift 160 (10 ms): whole frames only, the rest waits.
        assertArrayEquals(ramp(160, 0), sse.processMultiChannel(planar(2, 250, 0)).audioShorts);
        sse.release();
    }

    @Test
    public void queuedSamplesComeOutBeforeALaterWholeFrameChunk() {
        SseProcessor sse = new SseProcessor();
        assertTrue(sse.initialize(AudioType.PCM_16k, param(1, 160), null, null));
        // 100 samples are less than one 160-sample frame, so this call returns null and keeps them
        // queued.
        assertNull(sse.processMultiChannel(planar(2, 100, 0)));
        // 320 samples are two whole frames, yet the 100 queued ones go first.
        assertArrayEquals(ramp(320, 0), sse.processMultiChannel(planar(2, 320, 100)).audioShorts);
        // After the last call, 420 samples had gone in and 320 came out, so 320..419 are still
        // queued. Adding 60 more (420..479) makes exactly one frame, which is 320..479.
        assertArrayEquals(ramp(160, 320), sse.processMultiChannel(planar(2, 60, 420)).audioShorts);

        // The PIC path keeps the order the same way.
        assertNull(sse.processMultiChannelPic(planar(2, 100, 0)));
        // The 100 queued samples plus these 160 make 260. One 160-sample frame (0..159) comes out
        // and 100 stay queued.
        assertArrayEquals(ramp(160, 0), sse.processMultiChannelPic(planar(2, 160, 100)).audioShorts);
    }

    @Test(expected = IllegalArgumentException.class)
    public void frameShiftMustSuitTheSampleRate() {
        // A frame shift of 80 at 16 kHz is rejected by initialize, which throws
        // IllegalArgumentException instead of returning false.
        new SseProcessor().initialize(AudioType.PCM_16k, param(1, 80), null, null);
    }

    @Test
    public void filterSplitsMicsAndReferencesAndKeepsOrder() {
        SseAudioFilter filter = new SseAudioFilter();
        SseInitParam twoMics = param(2, 160);
        assertTrue(filter.initialize(AudioType.PCM_16k, twoMics, null, null));
        // The Vocon config bytes are read as text and must carry the microphone count, one
        // reference channel and the frame shift.
        assertTrue(new String(filter.getVoconConfig()).contains("mics=2;refs=1;shift=160"));

        // Three channels: two mics, one reference. 100 samples are only buffered.
        AudioChunk buffered = filter.processMultiChannel(planar(3, 100, 0));
        // When the filter only buffers, it returns an empty chunk, not the null that
        // SseProcessor.processMultiChannel returns.
        assertEquals(0, buffered.audioShorts.length);
        // 100 buffered plus 320 new makes 420 samples. Two whole frames (320) come out, equal to
        // channel 0's samples 0..319, and 100 stay buffered.
        assertArrayEquals(ramp(320, 0), filter.processMultiChannel(planar(3, 320, 100)).audioShorts);

        // Mic and reference of the PIC path.
        SseAudioFilter pic = new SseAudioFilter();
        assertTrue(pic.initialize(AudioType.PCM_16k, param(1, 160), null, null));
        // processDualChannel takes a mic channel and a reference channel. 100 samples are not a
        // whole frame, so the chunk is empty.
        assertEquals(0, pic.processDualChannel(planar(2, 100, 0)).audioShorts.length);
        // 100 buffered plus 160 new makes 260, so one frame comes out and 100 wait.
        assertArrayEquals(ramp(160, 0), pic.processDualChannel(planar(2, 160, 100)).audioShorts);
    }
}
