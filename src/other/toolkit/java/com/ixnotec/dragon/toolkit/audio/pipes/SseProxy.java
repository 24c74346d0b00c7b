package com.ixnotec.dragon.toolkit.audio.pipes;

import android.content.Context;
import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.sse.SseProcessor;
import com.ixnotec.dragon.toolkit.util.WorkerThread;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

/**
 * Class wrapping SseProcessor, which is initialized and released on its own worker thread.
 */
public class SseProxy {

    final Context context;

    private WorkerThread workerThread;
    private Handler workerHandler;
    /**
     * Created on the constructing thread, which therefore needs a Looper; all callbacks and
     * changes to initialized run on that thread.
     */
    final Handler handler;
    /**
     * Becomes true only after the worker has finished and the callback has been posted back, not
     * when initialize returns.
     */
    boolean initialized;

    SseProcessor sse;

    /**
     * Listener called when initialization completes
     */
    public interface InitializeListener {
        /**
         * Call when loading completes, note that loading could have failed.
         * 
         * @param result true if SSE was initialized successfully
         */
        void onLoaded(boolean result);
    }

    /**
     * Listener called through {@link SseProxy#release(ReleaseListener)} on completion
     */
    public interface ReleaseListener {
        void onReleased();
    }

    /**
     * Constructs a new instance of SseProxy
     * 
     */
    public SseProxy(Context context) {
        Checker.checkArgForNull("context", context.getApplicationContext());
        this.context = context;
        this.workerThread = new WorkerThread(SseProxy.class.getName());
        this.workerThread.start();
        this.handler = new Handler();
        this.workerHandler = this.workerThread.getHandler();
    }

    private void startWorkerIfStopped() {
        if (this.workerThread == null) {
            this.workerThread = new WorkerThread(SseProxy.class.getName());
            this.workerThread.start();
            this.workerHandler = this.workerThread.getHandler();
        }
    }

    /**
     * Initialize SSE
     * 
     * @param configDataFileManager Data location interface.
     * @param configDataFilename The name of the default tuning configuration file.
     * @param tuningType configuration tuning type
     */
    @Deprecated
    public void initialize(final AudioType format, final FileManager configDataFileManager,
            final String configDataFilename, final SseTuningType tuningType, final boolean enableTuning) {
        initialize(format, configDataFileManager, configDataFilename, tuningType, enableTuning, null);
    }

    /**
     * Initialize SSE
     * 
     * @param configDataFileManager Data location interface.
     * @param configDataFilename The name of the default tuning configuration file.
     * @param tuningType configuration tuning type
     * @param listener Callback notifying of completion
     */
    @Deprecated
    public void initialize(final AudioType format, final FileManager configDataFileManager,
            final String configDataFilename, final SseTuningType tuningType, final boolean enableTuning,
            final InitializeListener listener) {
        // Call initialize once and wait for onLoaded; the flag is not set yet while the worker is
        // still loading.
        Checker.checkState(this, !this.initialized);
        startWorkerIfStopped();
        this.workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The processor is created and initialized on the worker thread, and only the
                // boolean result is handed back.
                if (sse != null) {
                    sse.release();
                }
                sse = new SseProcessor();
                final boolean result = sse.initializeWithTuning(format, configDataFileManager, configDataFilename,
                        tuningType, enableTuning);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set even when result is false, so a failed load still counts as
                        // initialized: release must still be called, and getSse returns the
                        // processor that failed.
                        initialized = true;
                        if (listener != null) {
                            listener.onLoaded(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Initialize SSE
     * 
     * @param configDataFileManager Data location interface.
     * @param configDataFilename The name of the default tuning configuration file.
     * @param listener Callback notifying of completion
     */
    public void initialize(final AudioType format, final SseInitParam initParam,
            final FileManager configDataFileManager,
            final String configDataFilename, final InitializeListener listener) {
        Checker.checkState(this, !this.initialized);
        startWorkerIfStopped();
        this.workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sse != null) {
                    sse.release();
                }
                sse = new SseProcessor();
                final boolean result = sse.initialize(format, initParam, configDataFileManager, configDataFilename);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initialized = true;
                        if (listener != null) {
                            listener.onLoaded(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Releases SSE
     */
    public void release() {
        release(null);
    }

    /**
     * Releases SSE
     * 
     * @param listener Callback notifying of completion
     */
    public void release(final ReleaseListener listener) {
        // Needs the load callback to have run first. Work on the worker is queued in order, so
        // release runs after the initialize work.
        Checker.checkState(this, this.initialized);
        this.workerHandler.post(new Runnable() {
            @Override
            public void run() {
                sse.release();
                sse = null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The worker thread is stopped only after the processor has been released
                        // on it.
                        workerThread.stop();
                        workerThread = null;
                        initialized = false;
                        if (listener != null) {
                            listener.onReleased();
                        }
                    }
                });
            }
        });
    }

    /**
     * For internal use, returns the managed instance of SseProcessor
     */
    final SseProcessor getSse() {
        // Valid only between the load callback and release; sse is null after release.
        Checker.checkState(this, this.initialized, "SseProxy is not initialized yet.");
        return this.sse;
    }

}
