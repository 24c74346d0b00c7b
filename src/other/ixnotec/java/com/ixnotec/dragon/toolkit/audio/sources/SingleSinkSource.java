package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;

/**<p>This class is a subclass of an {@link AudioSource} that serves its data to a single connected sink. 
 * This audio source handles the specifics of receiving the underlying data and giving it to the sink upon request.</p>
 * 
 * <p>When implementing a new subclass, it must provide logic for how to convert existing state into new audio chunks to give to the sink, 
 * by implementing the {@link #getAudioChunk()} method. Most of the management for new and dropped chunks is already encapsulated.
 * </p>
 */
public abstract class SingleSinkSource<ChunkType extends AbstractAudioChunk> extends AudioSource<ChunkType>
{
    /**
     * Recorded only while no sink is connected; it is replayed and cleared once when a sink
     * connects.
     */
    private boolean framesDropped;
    /**
     * Set only when a closure is reported with no sink connected. While a sink is connected, every
     * call is forwarded to it.
     */
    private boolean closed;
    private AudioSink<ChunkType> sink;
    
    /** Initializes an Audio Source.
     * @param behaviorQueue All callbacks of this source will occur through this execution thread.*/
    protected SingleSinkSource(TaskQueue behaviorQueue)
    {
        super(behaviorQueue);
    }
    
    /** Notifies the sink that the audio chunk is available.*/
    protected void notifyChunksAvailable()
    {
        // Not remembered when no sink is connected; audioSinkConnected checks isEmpty instead.
        if (this.sink != null)
        {
            this.sink.chunksAvailable(this);
        }
    }
    
    /** Notifies the sink any frame has been dropped. */
    protected void notifyFramesDropped()
    {
        if (this.sink != null)
        {
            this.sink.framesDropped(this);
        }
        else
        {
            this.framesDropped = true;
        }
    }
    
    /** Notifies the sink that the source has been closed.*/
    public void notifySourceClosed()
    {
        if (!this.closed)
        {
            if (this.sink != null)
            {
                this.sink.sourceClosed(this);
            }
            else
            {
                this.closed = true;
            }
        }
    }
    
    /** Gets the number of chunks available for the given sink.
     *  @param audioSink The audio sink for the chunk to be noted.
     *  @return An integer representing the number of chunks available for that sink,or 0 if the sink is not the expected sink.*/
    @Override
    public final int getChunksAvailableForSink(AudioSink<ChunkType> audioSink)
    {
        // Sinks are compared by identity; any other sink sees 0 chunks, an empty source and null
        // chunks.
        if (audioSink == this.sink)
        {
            return this.getChunksAvailable();
        }
        else
        {
            return 0;
        }
    }
    
    /** Evaluates whether the source is empty for the given sink.
     * @param audioSink The audio sink to be referenced by this chunk.
     * @return True if the source is empty or if the sink is not the expected sink, false otherwise.*/
    @Override
    public final boolean isEmptyForSink(AudioSink<ChunkType> audioSink)
    {
        if (audioSink == this.sink)
        {
            return this.isEmpty();
        }
        else
        {
            return true;
        }
    }
    
    /** Gets an audio chunk for the given sink.
     * @param audioSink The audio sink to be referenced by this chunk.
     * @return The audio chunk that has been provided to the sink, or null if the sink is not the expected sink. 
     * @see {@link #getAudioChunk()}.
     */
    @Override
    public final ChunkType getAudioChunkForSink(AudioSink<ChunkType> audioSink)
    {
        if (audioSink == this.sink)
        {
            return this.getAudioChunk();
        }
        else
        {
            return null;
        }
    }
    
    /** Gets an audio chunk from this source to return to the sink.
     * @return An audio chunk containing the audio content of the buffer. 
     * @see {@link #getAudioChunkForSink(AudioSink)}.
     */
    protected abstract ChunkType getAudioChunk();
    
    /** Called after a sink has been connected to this source.
     *  @param audioSink The connected sink.*/
    protected void onSinkConnected(AudioSink<ChunkType> audioSink) {}
    
    /** Called after a sink has been disconnected from this source.
     *  @param sink The disconnected sink.*/
    protected void onSinkDisconnected(AudioSink<ChunkType> sink) {}
    
    /** Connects the sink and replays any pending dropped-frame, chunks-available and closed notifications to it.
     *  @param sink The connected audio sink.*/
    @Override
    protected final void audioSinkConnected(final AudioSink<ChunkType> sink)
    {
        // The sink is assigned at once, but the pending notifications are replayed later on
        // _mainThreadHandler.
        this.sink = sink;
        this.onSinkConnected(sink);
        _mainThreadHandler.post(new Runnable()
        {
            public final void run()
            {
                // Skips the replay if another sink was connected, or this one disconnected, before
                // the posted task ran.
                if (sink != SingleSinkSource.this.sink)
                {
                    return;
                }

                // Replay order is dropped frames, then chunks, then closure, so the sink learns of
                // the buffered chunks before it is told the source closed.
                if (SingleSinkSource.this.framesDropped)
                {
                    SingleSinkSource.this.framesDropped = false;
                    sink.framesDropped(SingleSinkSource.this);
                }

                if (!SingleSinkSource.this.isEmpty())
                {
                    sink.chunksAvailable(SingleSinkSource.this);
                }

                // closed is never cleared, so every sink connected later also receives
                // sourceClosed.
                if (SingleSinkSource.this.closed)
                {
                    sink.sourceClosed(SingleSinkSource.this);
                }
            }
        });
    }
    
    /** Disconnects the sink if it is the connected one.
     *  @param sink The audio sink to be disconnected.*/
    @Override
    protected final void audioSinkDisconnected(AudioSink<ChunkType> sink)
    {
        // Disconnecting a sink that is not the current one only logs a warning; the current sink
        // stays connected.
        if (sink == this.sink)
        {
            this.sink = null;
            this.onSinkDisconnected(sink);
        }
        else
        {
            Logger.warn(this, "Wrong sink disconnected");
        }
    }
}
