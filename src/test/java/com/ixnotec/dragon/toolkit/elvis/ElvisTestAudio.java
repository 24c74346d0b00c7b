package com.ixnotec.dragon.toolkit.elvis;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;

/** Test audio: tone bursts standing for words, played through Robolectric's AudioRecord. */
final class ElvisTestAudio
{
    static final int RATE = 16000;

    /**
     * 300 ms of silence, then per value a tone of value * msPerLetter ms followed by 200 ms of
     * silence (a negative value is that many ms of silence instead), then 800 ms of silence.
     */
    static short[] speech(int msPerLetter, int... letters)
    {
        int ms = 1100;
        for (int v : letters)
            ms += v < 0 ? -v : v * msPerLetter + 200;
        short[] audio = new short[ms * RATE / 1000];
        int pos = 300 * RATE / 1000;
        for (int v : letters)
        {
            if (v < 0)
            {
                pos += -v * RATE / 1000;
                continue;
            }
            int n = v * msPerLetter * RATE / 1000;
            for (int i = 0; i < n; i++)
                audio[pos + i] = (short) (3000 * Math.sin(2 * Math.PI * 440 * i / RATE));
            pos += n + 200 * RATE / 1000;
        }
        return audio;
    }

    /** The microphone records this audio, then fails to read (the source closes). */
    static void microphone(final short[] audio)
    {
        final int[] pos = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking)
            {
                int n = Math.min(size, audio.length - pos[0]);
                if (n <= 0)
                    return -1;
                System.arraycopy(audio, pos[0], buffer, offset, n);
                pos[0] += n;
                return n;
            }
        });
    }

    static void idle(long ms)
    {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
