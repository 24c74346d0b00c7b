/*
 * Exercises single-input pipes: TimeoutPipe, DuplicatorPipe, the Speex encoder and decoder,
 * EndPointerPipe, AudioEnergyCalculatorPipe, ResamplerPipe and BufferingPipe. Each chain starts
 * from startedSource and pushes chunks. It calls idle so queued work runs, then checks a
 * CollectingSink or a listener. Stopping a source, or disconnecting a pipe's input, closes the
 * pipe's sinks.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.idle;
import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.ramp;
import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.startedSource;
import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.tone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioTestSupport.CollectingSink;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.sources.StreamingBufferAudioSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPipesTest {

    @Test
    public void timeoutPipeFiresOnceAfterTheAudioDuration() {
        StreamingBufferAudioSource<AudioChunk> source = startedSource(AudioType.PCM_16k);
        final int[] timeouts = new int[1];
        // The count is kept in a one-element array because the lambda can only capture an
        // effectively final variable.
        TimeoutPipe<AudioChunk> pipe = new TimeoutPipe<AudioChunk>(100, () -> timeouts[0]++);
        pipe.connectAudioSource(source);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(pipe);

        // 20 ms chunks: the fifth one reaches 100 ms.
        for (int i = 0; i < 4; i++) {
            // Each chunk is 320 samples, 20 ms at 16 kHz, so four of them reach 80 ms, still short
            // of 100.
            source.pushAudio(new AudioChunk(AudioType.PCM_16k, new short[320]));
        }
        idle();
        assertEquals(0, timeouts[0]);
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, new short[320]));
        // The sixth chunk passes through without a second timeout: the sink gets all 6 chunks and
        // the count stays at 1.
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, new short[320]));
        source.stop();
        idle();
        assertEquals(1, timeouts[0]);
        assertEquals(6, sink.chunks.size());
        assertTrue(sink.closed);

        // A new source may time out again.
        StreamingBufferAudioSource<AudioChunk> second = startedSource(AudioType.PCM_16k);
        // Connecting a new source lets the pipe time out again, and a single 1600-sample chunk is
        // 100 ms on its own.
        pipe.connectAudioSource(second);
        second.pushAudio(new AudioChunk(AudioType.PCM_16k, new short[1600]));
        idle();
        assertEquals(2, timeouts[0]);
    }

    @Test(expected = IllegalArgumentException.class)
    public void timeoutPipeNeedsAPositiveTimeout() {
        // A timeout of zero must be refused with IllegalArgumentException.
        new TimeoutPipe<AudioChunk>(0, () -> { });
    }

    @Test
    public void duplicatorGivesEverySinkAllChunks() {
        StreamingBufferAudioSource<AudioChunk> source = startedSource(AudioType.PCM_16k);
        DuplicatorPipe<AudioChunk> duplicator = new DuplicatorPipe<AudioChunk>();
        duplicator.connectAudioSource(source);
        CollectingSink<AudioChunk> first = new CollectingSink<AudioChunk>();
        first.connectAudioSource(duplicator);
        // ramp(n, start) gives n samples counting up from start, so ramp(100, 0) followed by
        // ramp(100, 100) equals ramp(200, 0).
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, ramp(100, 0)));
        idle();

        // The first sink took that chunk already, so a sink connecting now starts with what comes
        // next.
        CollectingSink<AudioChunk> second = new CollectingSink<AudioChunk>();
        second.connectAudioSource(duplicator);
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, ramp(100, 100)));
        source.stop();
        idle();

        // The first sink got both chunks in order.
        assertArrayEquals(ramp(200, 0), first.samples());
        assertArrayEquals(ramp(100, 100), second.samples());
        assertTrue(first.closed && second.closed);
        // Once the source has ended and every sink has had the close, the duplicator reports
        // itself inactive.
        assertFalse(duplicator.isActive());
    }

    @Test
    public void duplicatorKeepsChunksUntilEverySinkTookThem() {
        StreamingBufferAudioSource<AudioChunk> source = startedSource(AudioType.PCM_16k);
        DuplicatorPipe<AudioChunk> duplicator = new DuplicatorPipe<AudioChunk>();
        duplicator.connectAudioSource(source);
        CollectingSink<AudioChunk> fast = new CollectingSink<AudioChunk>();
        fast.connectAudioSource(duplicator);
        // A sink that takes its chunks only when asked to.
        CollectingSink<AudioChunk> slow = new CollectingSink<AudioChunk>() {
            @Override
            public void chunksAvailable(AudioSource<AudioChunk> s) {
            }
        };
        slow.connectAudioSource(duplicator);
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, ramp(10, 0)));
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, ramp(10, 10)));
        idle();
        assertEquals(2, fast.chunks.size());
        // The queue is kept per sink: two chunks wait for the slow sink and none for the fast one.
        assertEquals(2, duplicator.getChunksAvailableForSink(slow));
        assertEquals(0, duplicator.getChunksAvailableForSink(fast));

        // Pulling for the slow sink returns the oldest chunk first.
        assertArrayEquals(ramp(10, 0), duplicator.getAudioChunkForSink(slow).audioShorts);
        slow.disconnectAudioSource();
        // Disconnecting the slow sink drops the chunk it had not taken, and since the fast sink is
        // caught up nothing is left.
        assertEquals(0, duplicator.getChunksAvailable());
    }

    @Test
    public void speexRoundTripKeepsTheAudio() {
        StreamingBufferAudioSource<AudioChunk> source = startedSource(AudioType.PCM_16k);
        SpeexEncoderPipe encoder = new SpeexEncoderPipe();
        encoder.connectAudioSource(source);
        SpeexDecoderPipe decoder = new SpeexDecoderPipe();
        decoder.connectAudioSource(encoder);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(decoder);

        // A 500-sample tone at level 3000; the check allows each decoded sample to differ by 3000
        // / 16 = 187.
        short[] samples = tone(AudioType.PCM_16k, 500, 3000).audioShorts;
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, samples));
        source.stop();
        idle();

        assertSame(AudioType.SPEEX_WB, encoder.getAudioType());
        assertSame(AudioType.PCM_16k, decoder.getAudioType());
        assertTrue(sink.closed);
        // 500 samples make one full 20 ms frame and one padded with silence.
        assertEquals(2, sink.chunks.size());
        short[] out = sink.samples();
        // The 500 samples make one 320-sample frame and a 180-sample frame padded with 140 zeros,
        // 640 in all.
        assertEquals(640, out.length);
        for (int i = 0; i < samples.length; i++) {
            assertEquals(samples[i], out[i], 3000 / 16);
        }
        // The padding must decode to exact silence.
        for (int i = samples.length; i < out.length; i++) {
            assertEquals(0, out[i]);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void speexEncoderRefusesEncodedInput() {
        // The encoder rejects a source that is already SPEEX_WB when it is connected.
        new SpeexEncoderPipe().connectAudioSource(startedSource(AudioType.SPEEX_WB));
    }

    @Test
    public void endPointerFindsSpeechInEncodedAudio() {
        // As SKCloudRecognizer joins them: recorder, Speex encoder, end pointer.
        StreamingBufferAudioSource<AudioChunk> source = startedSource(AudioType.PCM_16k);
        SpeexEncoderPipe encoder = new SpeexEncoderPipe();
        encoder.connectAudioSource(source);
        final List<String> events = new ArrayList<String>();
        // The listener records each callback as a string, so both order and count can be checked.
        EndPointerPipe endPointer = new EndPointerPipe(new SpeechDetectionListener() {
            @Override
            public void onStartOfSpeech() {
                events.add("start");
            }

            @Override
            public void onEndOfSpeech() {
                events.add("end");
            }
        });
        endPointer.connectAudioSource(encoder);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(endPointer);

        // The third argument of tone is the level: 0 is silence, 60 is quiet noise and 4000 counts
        // as speech.
        source.pushAudio(tone(AudioType.PCM_16k, 3200, 0)); // 200 ms of silence
        source.pushAudio(tone(AudioType.PCM_16k, 1600, 60)); // 100 ms of noise
        idle();
        assertTrue(events.isEmpty());
        source.pushAudio(tone(AudioType.PCM_16k, 8000, 4000)); // 500 ms of speech
        idle();
        // The 500 ms of speech give the single start event.
        assertEquals(1, events.size());
        source.pushAudio(tone(AudioType.PCM_16k, 12800, 0)); // 800 ms of silence
        idle();
        // 800 ms of silence is not yet enough to end speech, but 1200 ms is, as the next step
        // shows.
        assertEquals(1, events.size());
        source.pushAudio(tone(AudioType.PCM_16k, 6400, 0)); // 400 ms more
        idle();
        assertEquals(2, events.size());
        assertEquals("end", events.get(1));
        // Every encoded chunk passes unchanged.
        assertEquals((3200 + 1600 + 8000 + 12800 + 6400) / 320, sink.chunks.size());
    }

    @Test
    public void energyCalculatorReportsLevelsAndSpeech() {
        StreamingBufferAudioSource<AudioChunk> source = startedSource(AudioType.PCM_16k);
        final List<Float> levels = new ArrayList<Float>();
        final List<Boolean> speech = new ArrayList<Boolean>();
        // The callback receives one level and one speech flag for each chunk.
        AudioEnergyCalculatorPipe pipe = new AudioEnergyCalculatorPipe((level, isSpeech) -> {
            levels.add(level);
            speech.add(isSpeech);
        });
        pipe.connectAudioSource(source);
        source.pushAudio(tone(AudioType.PCM_16k, 320, 0));
        source.pushAudio(tone(AudioType.PCM_16k, 320, 100));
        source.pushAudio(tone(AudioType.PCM_16k, 320, 10000));
        idle();
        // The expected levels rise by 40 for each hundredfold rise in the tone's level: 0 gives 0,
        // 100 gives 40 and 10000 gives 80.
        assertEquals(0f, levels.get(0), 0.01f);
        assertEquals(40f, levels.get(1), 0.01f);
        assertEquals(80f, levels.get(2), 0.01f);
        assertFalse(speech.get(1));
        assertTrue(speech.get(2));
        // Audio waits in the pipe for a sink.
        assertEquals(3, pipe.getChunksAvailable());
    }

    @Test
    public void resamplerHalvesTheRateByInterpolation() {
        StreamingBufferAudioSource<AudioChunk> source = startedSource(AudioType.PCM_16k);
        AudioType pcm8k = new AudioType(AudioType.Encoding.PCM_16, 8000);
        // An 8 kHz, 16-bit PCM type as the target.
        ResamplerPipe resampler = new ResamplerPipe(pcm8k);
        resampler.connectAudioSource(source);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(resampler);
        // A ramp split across chunks stays a ramp of every other value.
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, ramp(101, 0)));
        // The 101 + 99 split puts a chunk boundary on an odd sample, so the check also covers
        // interpolation across chunks; 200 samples in give 100 out.
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, ramp(99, 101)));
        idle();
        short[] out = sink.samples();
        assertEquals(100, out.length);
        for (int i = 0; i < out.length; i++) {
            assertEquals(2 * i, out[i]);
        }
        // Output chunks carry the very AudioType instance that was passed to the constructor.
        assertSame(pcm8k, sink.chunks.get(0).audioType);
    }

    @Test
    public void bufferingPipeHandedOutBeforeItsInputStaysOpen() {
        // As HybridVocalizer uses it: the caller gets the pipe, the audio is connected later.
        BufferingPipe<AudioChunk> pipe = new BufferingPipe<AudioChunk>(AudioType.PCM_16k);
        // A BufferingPipe counts as active and already has its type before any source is
        // connected.
        assertTrue(pipe.isActive());
        assertSame(AudioType.PCM_16k, pipe.getAudioType());
        StreamingBufferAudioSource<AudioChunk> source = startedSource(AudioType.PCM_16k);
        pipe.connectAudioSource(source);
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, ramp(10, 0)));
        source.stop();
        idle();
        // The pipe becomes inactive once its source has stopped.
        assertFalse(pipe.isActive());

        // A sink connected after the end still gets the audio and the close.
        CollectingSink<AudioChunk> late = new CollectingSink<AudioChunk>();
        // No idle runs between the connect and the checks, so the buffered audio and the close are
        // already available to the sink on return.
        late.connectAudioSource(pipe);
        assertArrayEquals(ramp(10, 0), late.samples());
        assertTrue(late.closed);
        // A sink that never connected gets null.
        assertNull(pipe.getAudioChunkForSink(new CollectingSink<AudioChunk>()));
    }

    @Test
    public void disconnectingAPipesInputEndsIt() {
        StreamingBufferAudioSource<AudioChunk> source = startedSource(AudioType.PCM_16k);
        SpeexEncoderPipe encoder = new SpeexEncoderPipe();
        encoder.connectAudioSource(source);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(encoder);
        // 100 samples are less than one 320-sample frame, so the encoder holds them and sends
        // nothing.
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, new short[100]));
        idle();
        assertTrue(sink.chunks.isEmpty());
        // disconnectAudioSource returns the source that was connected.
        assertSame(source, encoder.disconnectAudioSource());
        // The samples short of a frame go out padded, then the close.
        assertEquals(1, sink.chunks.size());
        assertTrue(sink.closed);

        // So does disconnecting a pipe that never had an input (HybridVocalizer's failed request).
        BufferingPipe<AudioChunk> unused = new BufferingPipe<AudioChunk>(AudioType.PCM_16k);
        // The sink waits on a pipe that has no input.
        CollectingSink<AudioChunk> waiting = new CollectingSink<AudioChunk>();
        waiting.connectAudioSource(unused);
        // With no input, disconnecting returns null but still closes the waiting sink.
        assertNull(unused.disconnectAudioSource());
        assertTrue(waiting.closed);
    }
}
