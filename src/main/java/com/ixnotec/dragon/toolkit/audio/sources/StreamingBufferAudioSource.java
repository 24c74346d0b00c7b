package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;

import java.util.ArrayList;

/**<p>This AudioSource allows users of the class to push audio data into a buffer located within this source. 
 */
public class StreamingBufferAudioSource<AudioChunkType extends AbstractAudioChunk> extends SingleSinkSource<AudioChunkType> 
{
    private AudioType audioType;
    private ArrayList<AudioChunkType> chunkQueue;
    private boolean active;
    private boolean started;
    /**
     * Set by stop. Together with active being false, it lets onSinkConnected announce chunks that
     * are still buffered.
     */
    private boolean stopped;
    
    private Listener<AudioChunkType> listener;
    
    /** Used to notify of the result of a call to a start and stop. */    
    public interface Listener<AudioChunkType extends AbstractAudioChunk>
    {        
        /** Called when the call to {@link StreamingBufferAudioSource#start(Listener)} starts correctly.  */
        public void onAudioSourceStarted(AudioSource<AudioChunkType> source);
        
        /** Called when the call to {@link StreamingBufferAudioSource#stop()} stops correctly.  */
        public void onAudioSourceStopped(AudioSource<AudioChunkType> source);
        
        public void onAudioSourceError(AudioSource<AudioChunkType> source, int errorCode, String errorMesssage);
     }
    
    /** Creates the source.
     * @param audioType Audio codec to be used by the source.
     * @param behaviorQueue The queue on which the callbacks of this source are handled.*/
    public StreamingBufferAudioSource(AudioType audioType, TaskQueue behaviorQueue)
    {
        super(); if (behaviorQueue != null) _mainThreadHandler = behaviorQueue;
        
        Preconditions.checkArgNotNull("audioType", audioType);
        
        this.audioType = audioType;
        this.chunkQueue = new ArrayList<AudioChunkType>();
        this.listener = null;
        this.active = false;
        this.stopped = false;
        this.started = false;
    }
    
    /**Start the source and notify of the beginning of the transaction to the listener class.
     * @param listener The callback object to receive notification of the start event.
     */
    public void start(final Listener<AudioChunkType> listener)
    {
        // started changes inside this blocking call, but active changes only in the later post.
        // Until then isActive is false, and pushed audio is buffered without notifying the sink.
        this._mainThreadHandler.runBlocking(new Runnable()
        {
            public final void run()
            {
                Preconditions.checkState(this, !started, "Audio Source cannot be started; already active.");
                
                started = true;
                
                _mainThreadHandler.post(new Runnable()
                {
                    public final void run()
                    {
                        StreamingBufferAudioSource.this.listener = listener;
                        StreamingBufferAudioSource.this.active = true;
                        StreamingBufferAudioSource.this.stopped = false;
                                
                        if (listener != null)
                        {
                            listener.onAudioSourceStarted(StreamingBufferAudioSource.this);
                        }
                        
                        // Chunks pushed before start are announced here, once.
                        if (!StreamingBufferAudioSource.this.chunkQueue.isEmpty())
                        {
                            notifyChunksAvailable();
                        }
                    }
                });
            }
        });
    }
    
    /**Stops the source and notifies the listener class that it has stopped.
     * 
     */
    public void stop()
    {
        this._mainThreadHandler.runBlocking(new Runnable()
        {
            public final void run()
            {
                // Throws if start was not called. started is cleared at once, so start may be
                // called again before the posted part runs.
                Preconditions.checkState(this, started, "Audio Source cannot be stopped; already inactive.");
                
                started = false;
                
                _mainThreadHandler.post(new Runnable()
                {
                    public final void run()
                    {
                        // The sink is told of the closure before the listener gets
                        // onAudioSourceStopped, and active is cleared only after both.
                        notifySourceClosed();
                        
                        StreamingBufferAudioSource.this.stopped = true;
                        
                        if (listener != null)
                        {
                            listener.onAudioSourceStopped(StreamingBufferAudioSource.this);
                        }
                        
                        StreamingBufferAudioSource.this.active = false;
                    }
                });
            }
        });
    }
    
    /**Pushes audio data into the buffer.
     * @param audio A byte array containing the audio data to be wrapped by the Audio Source.*/
    public void pushAudio(byte[] audio)
    {
        // The copy lets the caller reuse its array. The duration comes from the sample count; for
        // example, 640 bytes at 2 bytes per sample gives getDuration(320).
        byte[] audioClone = new byte[audio.length];
        int duration = audioType.getDuration((audioClone.length / audioType.getBytesPerSample()));
        System.arraycopy(audio, 0, audioClone, 0, audioClone.length);
        pushAudio(new AudioChunk(audioType, audioClone, duration));
    }
    
    /**Pushes audio data chunk into the buffer.
     * @param audio An AudioChunk containing the audio data to be wrapped by the Audio Source.*/
    public void pushAudio(final AudioChunk audio)
    {
        this._mainThreadHandler.runBlocking(new Runnable()
        {
            public final void run()
            {
                // Audio types are compared by reference, so the chunk must carry the same
                // AudioType instance as the source. Otherwise this throws.
                Preconditions.checkState(this, audio.audioType == StreamingBufferAudioSource.this.audioType, "Inconsistent Audio Type.");
                _mainThreadHandler.post(new Runnable()
                {
                    public final void run()
                    {
                        // The cast is unchecked, so getAudioChunk hands back AudioChunk objects
                        // whatever AudioChunkType is.
                        StreamingBufferAudioSource.this.chunkQueue.add((AudioChunkType)audio);
                        
                        // Audio pushed while inactive is only buffered; start, or a sink
                        // connecting after stop, announces it later.
                        if (StreamingBufferAudioSource.this.active)
                        {
                            StreamingBufferAudioSource.this.notifyChunksAvailable();
                        }
                    }
                });
            }
        });
    }
    
    /**Removes a chunk of audio from the buffer and returns it, or null if no audio chunks have been pushed into the buffer.*/
    @Override
    protected AudioChunkType getAudioChunk()
    {
       // Returns chunks in the order they were pushed, or null when the buffer is empty.
       AudioChunkType chunk = null;
       
       if (!this.chunkQueue.isEmpty())
       {
           chunk = this.chunkQueue.get(0);
           
           this.chunkQueue.remove(0);
       }
       
       return chunk;
    }
    
    /**Inherited from AudioSource*/
    @Override
    public AudioType getAudioType()
    {
        return this.audioType;
    }

    /**Inherited from AudioSource*/
    @Override
    public boolean isActive()
    {
        return this.active;
    }

    /**Inherited from AudioSource*/
    @Override
    public int getChunksAvailable()
    {
        return this.chunkQueue.size();
    }
    
    /**When a sink connects after the source has stopped with chunks still buffered, notifies it of the chunks and of the closure of the source.
     */
    @Override
    protected void onSinkConnected(AudioSink<AudioChunkType> sink)
    {
        // Applies only after stop has run with chunks still buffered. The sink is then told of the
        // chunks before it is told of the closure.
        if (!this.active && this.stopped && this.chunkQueue.size() > 0)
        {
            notifyChunksAvailable();
            notifySourceClosed();
        }   
    }
}
