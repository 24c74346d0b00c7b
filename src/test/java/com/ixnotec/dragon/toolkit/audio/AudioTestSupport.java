package com.ixnotec.dragon.toolkit.audio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.sources.StreamingBufferAudioSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers shared by the audio tests. */
public final class AudioTestSupport {

    private AudioTestSupport() {
    }

    /** A sink that takes every chunk its source offers and notes the close. */
    public static class CollectingSink<T extends AbstractAudioChunk> extends AudioSink<T> {
        public final List<T> chunks = new ArrayList<T>();
        public boolean closed;

        @Override
        public void chunksAvailable(AudioSource<T> source) {
            source.getAllAudioChunksForSink(this, chunks);
        }

        @Override
        public void framesDropped(AudioSource<T> source) {
        }

        @Override
        public void sourceClosed(AudioSource<T> source) {
            source.getAllAudioChunksForSink(this, chunks);
            closed = true;
        }

        public short[] samples() {
            int n = 0;
            for (T c : chunks) {
                n += c.audioShorts.length;
            }
            short[] all = new short[n];
            int at = 0;
            for (T c : chunks) {
                System.arraycopy(c.audioShorts, 0, all, at, c.audioShorts.length);
                at += c.audioShorts.length;
            }
            return all;
        }
    }

    /**
     * Runs the main Looper, moving the clock on 10 ms at a time (so delayed tasks of worker Loopers
     * come due too), until the condition holds; fails after 10 s of real time.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what is due on the main Looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A started buffer source of this type, with no chunks yet. */
    public static StreamingBufferAudioSource<AudioChunk> startedSource(AudioType type) {
        StreamingBufferAudioSource<AudioChunk> source = new StreamingBufferAudioSource<AudioChunk>(type, null);
        source.start(null);
        idle();
        return source;
    }

    public static short[] ramp(int n, int start) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            s[i] = (short) (start + i);
        }
        return s;
    }

    /** A chunk of n samples of a square wave of the given amplitude (0 gives silence). */
    public static AudioChunk tone(AudioType type, int n, int amplitude) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            s[i] = (short) ((i / 8) % 2 == 0 ? amplitude : -amplitude);
        }
        return new AudioChunk(type, s);
    }
}
