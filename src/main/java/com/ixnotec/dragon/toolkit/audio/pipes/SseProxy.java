package com.ixnotec.dragon.toolkit.audio.pipes;

import android.content.Context;
import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.sse.SseAudioFilter;
import com.ixnotec.dragon.toolkit.util.WorkerThread;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

/**
 *  A proxy for using SSE in a specific thread.
 *  <p>
 *  This class only manages the SSE object. It does not contain features for actually processing audio.<br>
 *  Use the {@link SsePipe} or {@link SseMultiChannelPipe} with this proxy object to process audio.
 */
public class SseProxy{

    final Context context;
    final Handler mainHandler;
    SseAudioFilter sse;
    private WorkerThread workerThread;
    private Handler workerHandler;
    boolean initialized;

    // INITIALIZATION

    /**
     *  Constructor.
     *  
     *  @param context The application context.
     */
    public SseProxy(Context context){
        // A null context throws on getApplicationContext(). The context as given, not the
        // application context, is stored.
        Checker.checkParamNotNull("context", context.getApplicationContext());
        this.context = context;
        // Get a handler thread base on our worker
        workerThread = new WorkerThread(SseProxy.class.getName());
        workerThread.start();
        // Bound to the constructing thread's Looper. Every completion callback and flag change
        // runs there, so that thread needs a Looper.
        mainHandler = new Handler();
        workerHandler = workerThread.getHandler();
    }

    /**
     * Asynchronously initializes the SSE object.
     *
     * @param sseInputType An {@link AudioType} support SSE.
     * @param fileManager The {@link FileManager} containing SSE files.
     * @param sseFileName The file name of the SSE file corresponding to sseInputType.
     * @param sseTuningType The tuning type of the SSE object.
     * @param outputMono Flag passed to the SSE initialization.
     */
    @Deprecated
    public void initialize(final AudioType sseInputType, FileManager fileManager, String sseFileName,
                           SseTuningType sseTuningType, boolean outputMono){
        initialize(sseInputType, fileManager, sseFileName, sseTuningType, outputMono, null);
    }

    /**
     * Asynchronously initializes the SSE object.
     *
     * @param type An {@link AudioType} support SSE.
     * @param manager The {@link FileManager} containing SSE files.
     * @param configFileName The file name of the SSE file corresponding to type.
     * @param tuningType The tuning type of the SSE object.
     * @param enabled Flag passed to the SSE initialization.
     * @param listener Listener for when the initialization status is known.
     */
    @Deprecated
    public void initialize(final AudioType type, final FileManager manager, final String configFileName, 
                           final SseTuningType tuningType, final boolean enabled, final InitializeListener listener)
    {
        // initialized turns true only when the completion is posted back, so release() and
        // getSse() fail until the listener has run.
        Checker.checkState(this, !initialized);
        ensureWorker();
        workerHandler.post(new Runnable(){

            @Override
            public final void run(){
                // The engine is created and loaded on the worker thread, keeping file loading off
                // the caller's thread.
                synchronized (SseProxy.this){
                    if(sse != null) sse.release();
                }
                sse = new SseAudioFilter();

                final boolean loaded = sse.initWithTuning(type, manager, configFileName, tuningType, enabled);

                mainHandler.post(new Runnable(){

                    @Override
                    public final void run(){
                        // Set even when loading failed; the outcome reaches only the listener.
                        initialized = true;
                        if(listener != null){
                            listener.onLoaded(loaded);
                        }
                    }
                });
            }
        });
    }


    public void initialize(final AudioType type, final SseInitParam param, final FileManager manager, final String configFileName,
                           final InitializeListener listener){
        // Same asynchronous sequence as the deprecated overload, but loading uses the init
        // parameters instead of a tuning type.
        Checker.checkState(this, !initialized);
        ensureWorker();
        workerHandler.post(new Runnable(){

            @Override
            public final void run(){
                synchronized (SseProxy.this){
                    if(sse != null) sse.release();
                }
                sse = new SseAudioFilter();

                final boolean loaded = sse.initialize(type, param, manager, configFileName);

                mainHandler.post(new Runnable(){

                    @Override
                    public final void run(){
                        initialized = true;
                        if(listener != null){
                            listener.onLoaded(loaded);
                        }
                    }
                });
            }
        });

    }

    private void ensureWorker(){
        if(workerThread == null){
            workerThread = new WorkerThread(SseProxy.class.getName());
            workerThread.start();
            workerHandler = workerThread.getHandler();
        }
    }

    /**
     * Asynchronously releases the SSE object.
     */
    public void release(){
        release(null);
    }

    /**
     * Asynchronously releases the SSE object.
     */
    public void release(final ReleaseListener releaseListener){
        Checker.checkState(this, initialized);
        workerHandler.post(new Runnable(){

            @Override
            public final void run(){
                // Holding the proxy monitor waits for any pipe in the middle of
                // processMultiChannel. Afterwards getSse() returns null and the pipes pass audio
                // through. A second release() posted before the first completed finds it null.
                synchronized (SseProxy.this){
                    if(sse != null) sse.release();
                    sse = null;
                }
                mainHandler.post(new Runnable(){

                    @Override
                    public final void run(){
                        // The worker thread is stopped only after the engine release has run on
                        // it.
                        if(workerThread != null){
                            workerThread.stop();
                            workerThread = null;
                        }
                        initialized = false;
                        if(releaseListener != null){
                            releaseListener.onReleased();
                        }
                    }
                });
            }
        });
    }

    /**
     * Gets the SSE object.
     * <p>
     * The {@link SseAudioFilter} object may only be used while holding the monitor (lock) on this {@link SseProxy} object.
     *
     * @return The underlying {@link SseAudioFilter} object.
     */
    final synchronized SseAudioFilter getSse(){
        // Synchronized with release(), so callers see either the live engine or null.
        Checker.checkState(this, initialized, "SseProxy is not initialized yet.");
        return sse;
    }

    // PUBLIC INTERFACES

    /**
     * Used to get a notification when the {@link SseProxy#initialize} completes.
     */
    public interface InitializeListener{

        /**
         * Called when the {@link SseProxy#initialize(AudioType, FileManager, String, SseTuningType, boolean, InitializeListener)} or
         * {@link SseProxy#initialize(AudioType, SseInitParam, FileManager, String, InitializeListener)} method completes.
         *
         * @param result {@code true} If the initialization performed successfully.
         *              {@code false} If SSE did not init properly.
         */
        public void onLoaded(boolean result);
    }

    /**
     * Used to notify when the {@link SseProxy#release} completes.
     */
    public interface ReleaseListener{

        /**
         * Called when the SseProxy is release.
         */
        public void onReleased();
    }
}
