package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioPipe;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;

/**
 * A pipe with at most one output sink: the pipe counterpart of SingleSinkSource. Subclasses keep their
 * output chunks and decide when to notify the sink.
 */
public abstract class SingleSinkPipe<I extends AbstractAudioChunk, O extends AbstractAudioChunk> extends AudioPipe<I, O> {

    private AudioSink<O> sink;

    protected SingleSinkPipe() {
        this(null);
    }

    protected SingleSinkPipe(TaskQueue mainThreadHandler) {
        super(mainThreadHandler);
    }

    /** @return the next output chunk, or null when none is waiting. */
    protected abstract O getAudioChunk();

    protected void notifyChunksAvailable() {
        if (sink != null) {
            sink.chunksAvailable(this);
        }
    }

    protected void notifyFramesDropped() {
        if (sink != null) {
            sink.framesDropped(this);
        }
    }

    protected void notifySourceClosed() {
        if (sink != null) {
            sink.sourceClosed(this);
        }
    }

    /** Called when the sink is connected. */
    protected void onSinkConnected(AudioSink<O> sink) {
    }

    /** Called when the sink is disconnected. */
    protected void onSinkDisconnected(AudioSink<O> sink) {
    }

    @Override
    public final int getChunksAvailableForSink(AudioSink<O> sinkOfConcern) {
        return sinkOfConcern == sink ? getChunksAvailable() : 0;
    }

    @Override
    public final boolean isEmptyForSink(AudioSink<O> sinkOfConcern) {
        return sinkOfConcern == sink ? isEmpty() : true;
    }

    @Override
    public final O getAudioChunkForSink(AudioSink<O> sinkOfConcern) {
        return sinkOfConcern == sink ? getAudioChunk() : null;
    }

    @Override
    protected final void audioSinkConnected(AudioSink<O> audioSink) {
        this.sink = audioSink;
        onSinkConnected(audioSink);
    }

    @Override
    protected final void audioSinkDisconnected(AudioSink<O> audioSink) {
        if (audioSink == sink) {
            this.sink = null;
            onSinkDisconnected(audioSink);
        } else {
            Logger.warn(this, "Wrong sink disconnected");
        }
    }
}
