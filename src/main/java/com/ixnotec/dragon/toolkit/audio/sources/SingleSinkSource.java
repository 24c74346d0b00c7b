package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.util.Logger;

/**
 * Base for audio sources for use by a single AudioSink.
 *
 * Subclasses are told when the sink connects/disconnects and decide when to notify it.
 */
public abstract class SingleSinkSource<ChunkType extends AbstractAudioChunk> extends AudioSource<ChunkType> {

    /**
     * There is at most one sink. Connecting another replaces it without calling onSinkDisconnected
     * for the old one.
     */
    private AudioSink<ChunkType> sink;

    /**
     * Get the next AudioChunk.
     *
     * @return The next AudioChunk available, or null if none available.
     * @see #getChunksAvailable()
     */
    protected abstract ChunkType getAudioChunk();

    /**
     * Notify the sink that chunks are available.
     *
     * This allows subclasses to manage the timing of communication with the sink
     */
    protected void notifyChunksAvailable() {
        // With no sink connected the notification is dropped, but queued chunks stay available.
        if (sink != null)
            sink.chunksAvailable(this);
    }

    /**
     * Notify the sink that frames have been dropped.
     *
     * This allows subclasses to manage the timing of communication with the sink
     */
    protected void notifyFramesDropped() {
        if (sink != null)
            sink.framesDropped(this);
    }

    /**
     * Notify the sink that the source has closed.
     *
     * This allows subclasses to manage the timing of communication with the sink
     */
    public void notifySourceClosed() {
        if (sink != null)
            sink.sourceClosed(this);
    }

    /**
     * Called when the sink is connected.
     */
    protected void onSinkConnected(AudioSink<ChunkType> sink) {
    }

    /**
     * Called when sink is disconnected.
     */
    protected void onSinkDisconnected(AudioSink<ChunkType> sink) {
    }

    @Override
    public final int getChunksAvailableForSink(AudioSink<ChunkType> sinkOfConcern) {
        // Compared by identity. Any other sink sees zero chunks, an empty source and null chunks.
        // While no sink is connected, a null argument matches.
        if (sinkOfConcern == sink) {
            return getChunksAvailable();
        }
        return 0;
    }

    @Override
    public final boolean isEmptyForSink(AudioSink<ChunkType> sinkofConcern) {
        if (sinkofConcern == sink) {
            return isEmpty();
        }
        return true;
    }

    @Override
    public final ChunkType getAudioChunkForSink(AudioSink<ChunkType> sinkOfConcern) {
        if (sinkOfConcern == sink) {
            return getAudioChunk();
        }
        return null;
    }

    @Override
    protected final void audioSinkConnected(final AudioSink<ChunkType> audioSink) {
        // Any previous sink is overwritten silently.
        this.sink = audioSink;
        onSinkConnected(this.sink);
        // Chunks already waiting are announced later on _mainThreadHandler, unless the sink was
        // replaced or disconnected meanwhile.
        _mainThreadHandler.post(new Runnable() {
            public final void run() {
                if (audioSink == sink && !isEmpty())
                    audioSink.chunksAvailable(SingleSinkSource.this);
            }
        });
    }

    @Override
    protected final void audioSinkDisconnected(AudioSink<ChunkType> audioSink) {
        // A disconnect from a sink that is not the current one leaves the current sink connected
        // and only logs a warning.
        if (audioSink == sink) {
            this.sink = null;
            onSinkDisconnected(audioSink);
        } else {
            Logger.warn(this, "Wrong sink disconnected");
        }
    }

}
