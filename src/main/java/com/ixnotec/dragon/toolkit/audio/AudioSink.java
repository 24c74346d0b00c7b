package com.ixnotec.dragon.toolkit.audio;

import com.ixnotec.dragon.toolkit.oem.impl.TaskRunnerImpl;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;

/**
 * A consumer of audio chunks, connected to at most one source at a time.
 *
 * @param <T> the chunk type
 */
public abstract class AudioSink<T extends AbstractAudioChunk> {

    /**
     * The queue on which the sink runs its callbacks; the given one, else one on the creating
     * thread's Looper (the main Looper when it has none).
     */
    protected final TaskQueue _mainThreadHandler;

    private AudioSource<T> source;

    protected AudioSink() {
        this(null);
    }

    protected AudioSink(TaskQueue mainThreadHandler) {
        this._mainThreadHandler = mainThreadHandler != null ? mainThreadHandler : new TaskRunnerImpl();
    }

    /** Chunks are waiting in the source for this sink. */
    public abstract void chunksAvailable(AudioSource<T> source);

    /** The source lost audio. */
    public abstract void framesDropped(AudioSource<T> source);

    /** The source closed; chunks may still be waiting. */
    public abstract void sourceClosed(AudioSource<T> source);

    /** Connects to source, disconnecting from the previous one first. */
    public void connectAudioSource(AudioSource<T> source) {
        if (this.source != null) {
            disconnectAudioSource();
        }
        this.source = source;
        if (source != null) {
            source.audioSinkConnected(this);
        }
    }

    /** @return the source that was connected, or null. */
    public AudioSource<T> disconnectAudioSource() {
        AudioSource<T> old = this.source;
        this.source = null;
        if (old != null) {
            old.audioSinkDisconnected(this);
        }
        return old;
    }

    /** @return the connected source, or null. */
    protected AudioSource<T> getConnectedSource() {
        return this.source;
    }
}
