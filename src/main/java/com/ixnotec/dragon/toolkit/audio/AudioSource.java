package com.ixnotec.dragon.toolkit.audio;

import com.ixnotec.dragon.toolkit.oem.impl.TaskRunnerImpl;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * A producer of audio chunks. Sinks connect to it ({@link AudioSink#connectAudioSource}), are told
 * when chunks are available, and take them per sink.
 *
 * @param <T> the chunk type
 */
public abstract class AudioSource<T extends AbstractAudioChunk> {

    /**
     * The queue on which the source runs its callbacks; the given one, else one on the creating
     * thread's Looper (the main Looper when it has none).
     */
    protected TaskQueue _mainThreadHandler;

    protected AudioSource() {
        this(null);
    }

    protected AudioSource(TaskQueue mainThreadHandler) {
        this._mainThreadHandler = mainThreadHandler != null ? mainThreadHandler : new TaskRunnerImpl();
    }

    public abstract AudioType getAudioType();

    /** @return the number of chunks waiting, whichever sink reads them. */
    public abstract int getChunksAvailable();

    /** @return false once the source has closed and will produce no more audio. */
    public abstract boolean isActive();

    public boolean isEmpty() {
        return getChunksAvailable() == 0;
    }

    public abstract int getChunksAvailableForSink(AudioSink<T> sink);

    public boolean isEmptyForSink(AudioSink<T> sink) {
        return getChunksAvailableForSink(sink) == 0;
    }

    /** @return the next chunk for this sink, or null when none is waiting. */
    public abstract T getAudioChunkForSink(AudioSink<T> sink);

    /** Takes every chunk waiting for this sink. */
    public List<T> getAllAudioChunksForSink(AudioSink<T> sink) {
        List<T> chunks = new ArrayList<T>();
        getAllAudioChunksForSink(sink, chunks);
        return chunks;
    }

    /** Takes every chunk waiting for this sink and appends them to out. */
    public void getAllAudioChunksForSink(AudioSink<T> sink, List<T> out) {
        while (getChunksAvailableForSink(sink) > 0) {
            T chunk = getAudioChunkForSink(sink);
            if (chunk == null) {
                break;
            }
            out.add(chunk);
        }
    }

    protected abstract void audioSinkConnected(AudioSink<T> sink);

    protected abstract void audioSinkDisconnected(AudioSink<T> sink);
}
