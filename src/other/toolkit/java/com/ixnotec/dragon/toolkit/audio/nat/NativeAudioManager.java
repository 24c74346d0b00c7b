/*
 * Owns one native audio engine and a worker thread whose handler runs the engine's initialize and
 * release. The same handler is passed to every recorder source and player sink created here.
 * Sources and sinks are tracked by weak references, so they can be collected when callers drop
 * them. release stops those still alive before releasing the engine and stopping the thread.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.util.WorkerThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to the Audio recording and playing.
 */
public class NativeAudioManager
{

    private final WorkerThread                 workerThread;
    private final NativeAudio                  nativeAudio;
    private final Handler                      handler;
    private final List<WeakReference<RecorderSource<AudioChunk>>>       recorderSources;
    private final ArrayList<WeakReference<PlayerSink>> playerSinks = new ArrayList<WeakReference<PlayerSink>>();

    /**
     * Construct a new NativeAudioManager.
     */
    public NativeAudioManager()
    {
        this.workerThread = new WorkerThread("com.ixnotec.dragon.toolkit.audio.nat.NativeAudioManager");
        this.nativeAudio = new NativeAudioImpl();
        this.recorderSources = new ArrayList<WeakReference<RecorderSource<AudioChunk>>>();

        this.workerThread.start();
        this.handler = this.workerThread.getHandler();

        // Initialization is posted instead of run here, so it happens on the worker thread after
        // the constructor returns; work posted later to the same handler runs after it.
        this.handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                nativeAudio.initialize();
            }
        });
    }

    /**
     * Release all resources associated with the NativeAudioManager.
     * 
     * The native release runs on the worker thread, so after this is called
     * the object is no longer valid and should not be used.
     */
    public void release()
    {
        // Sources and sinks are stopped first, from the caller's thread, while the engine they use
        // still exists.
        for (WeakReference<RecorderSource<AudioChunk>> ref : this.recorderSources)
        {
            RecorderSource<AudioChunk> source;
            if ((source = ref.get()) != null)
            {
                source.stopRecording();
            }
        }
        
        for (WeakReference<PlayerSink> ref : this.playerSinks)
        {
            PlayerSink sink;
            if ((sink = ref.get()) != null)
            {
                sink.stopPlaying();
            }
        }
        
        // The native release is queued behind any work already posted to the worker thread.
        this.handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                nativeAudio.release();
            }
        });
        
        this.workerThread.stop();
    }

    public RecorderSource<AudioChunk> createRecorderSource(AudioType inputCodec)
    {
        // The source is always built for PCM_16k; inputCodec is not used.
        NativeRecorderSource src = new NativeRecorderSource(AudioType.PCM_16k, this.nativeAudio, this.handler);

        // First, prune the list of WeakReferences, then add this one.
        for (int i = 0; i < this.recorderSources.size(); i++)
        {
            RecorderSource<AudioChunk> ref = this.recorderSources.get(i).get();
            if (ref == null)
            {
                // remove(i--) steps the index back so the element that shifts into slot i is
                // checked next. Each call thus drops every cleared reference before adding the new
                // one.
                this.recorderSources.remove(i--);
            }
        }

        this.recorderSources.add(new WeakReference<RecorderSource<AudioChunk>>(src));

        return src;
    }
    
    public PlayerSink createPlayerSink(AudioType inputCodec) {
        NativePlayerSink sink = new NativePlayerSink(inputCodec, this.nativeAudio, this.handler);
        
        // Same pruning as for recorder sources, but the sink keeps the requested codec.
        for(int i = 0; i < this.playerSinks.size(); i++) {
            PlayerSink ref = this.playerSinks.get(i).get();
            if (ref == null) {
                this.playerSinks.remove(i--);
            }
        }
        
        this.playerSinks.add(new WeakReference<PlayerSink>(sink));
        
        return sink;
    }

}
