package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;
import com.ixnotec.dragon.toolkit.oem.platform.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.impl.StringWrapper;

import java.util.LinkedList;
import java.util.List;

/**<p>This {@link AudioSource} records audio from a particular source on the device. Each subclass generally implements the specific functionality for a particular type of Audio Source.</p>    
 *     
 *<p>To make asynchronous calls to the audio recorder, you must pass in a {@link TaskQueue} or an execution thread will be created for you.
 */
public abstract class RecorderSource<AudioChunkType extends AbstractAudioChunk> extends SingleSinkSource<AudioChunkType> 
{    
    /** 
     * Used to notify of the result of a call to {@link RecorderSource#startRecording(Listener)}. 
     */    
    public interface Listener<AudioChunkType extends AbstractAudioChunk>
    {        
     /** Called when the call to {@link RecorderSource#startRecording(Listener)} starts the underlying audio source successfully.*/
        public void onStarted(RecorderSource<AudioChunkType> source);

     /** Called when the {@link RecorderSource} stopped normally after a call to {@link RecorderSource#stopRecording()}*/
        public void onStopped(RecorderSource<AudioChunkType> source);
       
     /** Called when the there is an error preventing the {@link RecorderSource} from starting or stopping the recording.*/
        public void onError(RecorderSource<AudioChunkType> source);
    }

    private final AudioType audioType;
    private final List<AudioChunkType> chunkQueue;
    private WorkerThread audioThread;
    private boolean usesOwnThread;
    private TaskQueue recordingExecutor;
    private Listener<AudioChunkType> listener;
    private boolean started;
    private boolean stopping;
    /**
     * Starts false and is set again on each start, so isActive reports true until the sink has
     * been told that the source closed.
     */
    private boolean closed;

    public RecorderSource(AudioType audioType, TaskQueue workerThread)
    {
        this(audioType, workerThread, null);
    }
    
    public RecorderSource(AudioType audioType, TaskQueue handler, TaskQueue mainThreadHandler)
    {
        super(); if (mainThreadHandler != null) _mainThreadHandler = mainThreadHandler;
        
        Preconditions.checkArgNotNull("audioType", audioType);
        // isCodecSupported runs during construction, before subclass fields are assigned, so
        // overrides may rely only on their argument.
        Preconditions.checkArg("audioType", "a type supported by this player", isCodecSupported(audioType));
        
        this.audioType = audioType;
        this.chunkQueue = new LinkedList<AudioChunkType>();
        
        // With no handler, a worker thread is created on each start. A queue that is passed in is
        // never stopped by this class, because audioThread stays null.
        if (handler == null)
        {
            this.usesOwnThread = true;
            this.audioThread = null;
        }
        else
        {
            this.audioThread = null;
            this.recordingExecutor = handler;
        }
        
        this.closed = false;
    }
    
    @Override
    public AudioType getAudioType()
    {
        return audioType;
    }
    
    @Override
    public int getChunksAvailable()
    {
        return this.chunkQueue.size();
    }
    
    /**Removes a chunk of audio from the buffer and returns it, or null if no audio chunks have been recorded.*/
    @Override
    protected AudioChunkType getAudioChunk()
    {
        // Chunks are taken from the head in the order they were added; returns null when the queue
        // is empty.
        return this.chunkQueue.isEmpty() ? null : this.chunkQueue.remove(0);
    }
    
    /**Starts recording from the record source.
     * @param listener This will be called after the start recording really starts. */
    public void startRecording(final Listener<AudioChunkType> listener)
    {
        // The state checks and assignments run on _mainThreadHandler, the same queue every handle*
        // callback posts to, so started, stopping, listener and closed are only touched from that
        // queue.
        this._mainThreadHandler.runBlocking(new Runnable()
        {
            public final void run()
            {
                // Throws if called again before the previous recording has closed, because started
                // is cleared only by handleSourceClosed.
                Preconditions.checkState(this, !started, "Already started");
                
                // A new worker thread is created on every start, because handleSourceClosed stops
                // it and sets audioThread to null.
                if (usesOwnThread)
                {
                    audioThread = new StringWrapper("com.ixnotec.dragon.toolkit.audio.sources.RecorderSource");
                    audioThread.start();
                    recordingExecutor = audioThread.getQueue();
                }
                
                Logger.debug(this, "Starting recording");
                
                RecorderSource.this.listener = listener;
                RecorderSource.this.started = true;
                RecorderSource.this.stopping = false;
                // Reset so that the next close notifies the sink again, and so that isActive
                // reports true while recording.
                RecorderSource.this.closed = false;
                
                // start the recording thread
                recordingExecutor.post(new Runnable()
                {
                    public final void run()
                    { 
                        boolean succeeded;
                        // Runs on recordingExecutor, not on the main handler. On failure the
                        // source is closed with success false, so the listener gets onError
                        // instead of onStopped. onStarted is never sent from here; it is sent only
                        // by handleStarted.
                        if (! (succeeded = RecorderSource.this.startRecordingInternal(RecorderSource.this.audioType)))
                        {
                            RecorderSource.this.handleSourceClosed(succeeded);
                        }
                    }
                });
            }
        });
    }
    
    /**An overloaded form of {@link RecorderSource#startRecording(Listener)} that does not use a listener to notify of a recording start event.
     * <p> This method delegates to {@link RecorderSource#startRecording(Listener)} with a null listener being passed in.
     */
    public void startRecording()
    {
        this.startRecording(null);
    }
    
    /**Stops recording from the record source. */
    public void stopRecording()
    {
        this._mainThreadHandler.runBlocking(new Runnable()
        {
            public final void run()
            {
                Logger.debug(this, "Stopping recording");
                // Calls made before start, or while a stop is already pending, do nothing.
                // stopping is reset only by the next start.
                if (RecorderSource.this.started && !RecorderSource.this.stopping)
                {
                    RecorderSource.this.stopping = true;
                    RecorderSource.this.recordingExecutor.post(new Runnable()
                    {
                        public final void run()
                        {
                            // started stays true until handleSourceClosed runs, so startRecording
                            // keeps throwing until then.
                            RecorderSource.this.stopRecordingInternal();
                        }
                    });
                }
            }
        });
    }
    
    /**This method evaluates if the audio codec specified for this recorder source is supported.
     * @return True if the codec is supported, false if the codec is not supported.
     */
    protected abstract boolean isCodecSupported(AudioType audioType);
    
    /**@return true if the source was successfully started, false otherwise.*/
    protected abstract boolean startRecordingInternal(AudioType audioType);
    
    protected abstract void stopRecordingInternal();
    
    /**Notifies of the start event to the record source*/
    protected void handleStarted()
    {        
        // Posted so that the listener is called on _mainThreadHandler, whichever thread reports
        // the start.
        _mainThreadHandler.post(new Runnable()
        {
            public final void run()
            {
                if (listener != null)
                {
                    listener.onStarted(RecorderSource.this);
                }
            }
        });
    }
    
    /**Notifies of the arrival of new audio data to the record source*/
    protected void handleNewAudio(final AudioChunkType audio)
    { 
        Logger.verbose(this, "[LATCHK] handleNewAudio() audio:" + audio);
        // The chunk is added on the main handler before the sink is notified, so the sink can read
        // it as soon as chunksAvailable arrives.
        _mainThreadHandler.post(new Runnable()
        {
            public final void run()
            {
                chunkQueue.add(audio);
                notifyChunksAvailable();
            }
        });
    }
    
    /**Notifies of the end of recording event in the record source*/
    protected void handleSourceClosed()
    {
        this.handleSourceClosed(true);
    }
    
    /**
     * success true leads to onStopped, false to onError. The closed guard makes the sink
     * notification and the thread stop happen once per start, and clearing the listener keeps it
     * from being notified twice.
     */
    protected void handleSourceClosed(final boolean success)
    {
        Logger.debug(this, "handleSourceClosed()");
        this._mainThreadHandler.post(new Runnable()
        {    
            public void run()
            {
                if (RecorderSource.this.started)
                {
                    RecorderSource.this.started = false;
                }
                
                // If this is called, we'll notify the audio sink the source is closed.
                if (!closed)
                {
                    closed = true;
                    RecorderSource.this.notifySourceClosed();
                    
                    // Non-null only when no handler was given to the constructor.
                    if(audioThread != null)
                    {
                        audioThread.stop();
                        audioThread = null;
                    }
                }
                
                if (listener != null)
                {
                    if (success)
                    {
                        listener.onStopped(RecorderSource.this);
                    }
                    else
                    {
                        listener.onError(RecorderSource.this);
                    }
                    
                    // So that this listener isn't notified of any more stopped/error events.
                    listener = null;
                }
            }
        });
    }
    
    /**
     * If no sink is connected, SingleSinkSource keeps the drop and reports it when a sink
     * connects.
     */
    protected void handleFramesDropped()
    {
        _mainThreadHandler.post(new Runnable()
        {
            public final void run()
            {
                notifyFramesDropped();
            };
        });
    }

    /** @return True if the record source is open and isn't closed. */
    @Override
    public boolean isActive()
    {
        return !closed;
    }
}
