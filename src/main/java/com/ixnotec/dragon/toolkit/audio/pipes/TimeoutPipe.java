package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;

/**
 * A buffering pipe that notifies its listener once a given duration of audio
 * has been buffered.
 * 
 * @param <AudioChunkType>
 *            The pipe's input and output types.
 * 
 */
public class TimeoutPipe<AudioChunkType extends AudioChunk> extends BufferingPipe<AudioChunkType>
{
    /**
     * A listener for when this pipe's timeout occurs.
     * 
     */
    public interface Listener
    {
        /**
         * Called when this pipe times out.
         */
        public void onTimeout();
    }

    /**
     * Amount of audio duration, not wall-clock time, after which the listener fires.
     */
    private final int timeoutMs;
    private final Listener listener;
    private int bufferedMs;
    private boolean timedOut;

    /**
     * Creates a new instance of a TimeoutPipe, that times out when at least
     * <code>timeoutMs</code> milliseconds of audio has passed through this
     * pipe.
     * 
     * <p>
     * Note that the concept of "time" in this class corresponds only to the
     * audio duration that has passed through this pipe, which is unrelated to
     * the actual "wall clock" time.
     * 
     * @param timeoutMs
     *            The amount of audio (in milliseconds) after which the timeout occurs.
     *            Must be greater than zero.
     * @param listener
     *            The object to call when this timeout occurs. Must be non-null.
     */
    public TimeoutPipe(int timeoutMs, Listener listener)
    {
        Preconditions.checkArgument("timeoutMs", "greater than 0", timeoutMs > 0);
        Preconditions.checkNotNull("listener", listener);
        this.timeoutMs = timeoutMs;
        this.listener = listener;
    }

    @Override
    protected void onChunkBuffered(AudioChunkType chunk)
    {
        // The chunk is buffered by the parent before the duration check, so it is already stored
        // when onTimeout() runs.
        super.onChunkBuffered(chunk);
        bufferedMs += chunk.audioDuration;

        // Example: timeoutMs 100 with 20 ms chunks fires on the fifth chunk; later chunks keep
        // adding to bufferedMs without firing again.
        if (bufferedMs >= timeoutMs)
        {
            if (!timedOut)
            {
                timedOut = true;
                listener.onTimeout();
            }
        }
    }

    @Override
    public void connectAudioSource(AudioSource<AudioChunkType> source)
    {
        // The count and the fired flag reset before the new source is attached, so each source
        // connection can time out once.
        this.bufferedMs = 0;
        this.timedOut = false;
        super.connectAudioSource(source);
    }
}
