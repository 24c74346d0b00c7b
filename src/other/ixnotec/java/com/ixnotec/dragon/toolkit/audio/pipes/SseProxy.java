package com.ixnotec.dragon.toolkit.audio.pipes;

import android.content.Context;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.impl.TaskRunnerImpl;
import com.ixnotec.dragon.toolkit.oem.platform.FileManager;
import com.ixnotec.dragon.toolkit.oem.platform.OemFactory;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;
import com.ixnotec.dragon.toolkit.oem.platform.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;
import com.ixnotec.dragon.toolkit.sse.SseProcessor;

/**
 * A proxy for an SSE that can be used by {@link SsePipe}s.
 * <p>
 * 
 * This class's {@link #initialize(AudioType, FileManager, String, SseTuningType, boolean, InitializeListener)}
 * and {@link #release(ReleaseListener)} methods are asynchronous, and they
 * provide listeners that provide callbacks for when the asynchronous work is
 * complete.
 * 
 */
public class SseProxy
{
    /**
     * A listener for the {@link SseProxy#initialize(AudioType, FileManager, String, SseTuningType, boolean, InitializeListener)}
     * event.
     * 
     */
    public interface InitializeListener
    {
        /**
         * Called by an {@link SseProxy} when it is done loading its SSE.
         * 
         * @param succeeded
         *            A boolean that indicates if the SSE was loaded
         *            successfully.
         */
        public void onLoaded(boolean succeeded);
    }

    /**
     * A listener for the {@link SseProxy#release(ReleaseListener)} event.
     * 
     */
    public interface ReleaseListener
    {
        /**
         * Called when the proxy has released its SSE.
         */
        public void onReleased();
    }

    /**
     * Fields are set on two threads: sse on the background queue, initialized on the callback
     * queue.
     */
    private final Context context;
    private WorkerThread worker;
    private final TaskQueue callbackRunner;
    private TaskQueue backgroundRunner;
    private boolean initialized;
    private SseProcessor sse;

    /**
     * Creates a new instance of an SseProxy.
     * 
     * @param context
     *            The application context.
     */
    public SseProxy(Context context)
    {
        // getApplicationContext() dereferences context, so a null context fails here before the
        // worker thread is started.
        Preconditions.checkNotNull("context", context.getApplicationContext()); // force a NPE if needed
        this.context = context;
        worker = OemFactory.wrapString("com.ixnotec.dragon.toolkit.audio.pipes.SseProxy"); 
        // Each proxy starts its own worker at construction, and it runs until release() completes.
        worker.start();
        callbackRunner = new TaskRunnerImpl();
        backgroundRunner = worker.getQueue();
    }

    /**
     * Loads the SSE for the provided tuning type and audio type.
     * 
     * @param audioType
     *            The AudioType to use the SSE for.
     * @param configDataFileManager
     *            The file manager object to use for opening config files.
     * @param configDataFileName
     *            The config data file name.
     * @param tuningType 
     *             the tuning option to use
     * @param interpolator
     *            The interpolator flag passed to the SSE.
     * @deprecated use {@link #initialize(AudioType, SseInitParam, FileManager, String, InitializeListener)}
     * instead.
     */
    @Deprecated
    public void initialize(final AudioType audioType, final FileManager configDataFileManager,
            final String configDataFileName, final SseTuningType tuningType, final boolean interpolator)
    {
        initialize(audioType, configDataFileManager, configDataFileName, tuningType, interpolator, null);
    }

    /**
     * Loads the SSE for the provided tuning type and audio type.
     * 
     * @param audioType
     *            The AudioType to use the SSE for.
     * @param configDataFileManager
     *            The file manager object to use for opening config files.
     * @param configDataFileName
     *            The config data file name.
     * @param tuningType
     *              the tuning option to use
     * @param interpolator
     *            The interpolator flag passed to the SSE.
     * @param listener
     *            A listener that is triggered once the SSE has finished loading;
     *            may be null.
     * @deprecated use {@link #initialize(AudioType, SseInitParam, FileManager, String, InitializeListener)}
     * instead.
     */
    @SuppressWarnings({ "deprecation", "unused" })
    @Deprecated
    public void initialize(final AudioType audioType, final FileManager configDataFileManager,
            final String configDataFileName, final SseTuningType tuningType, final boolean interpolator,
            final InitializeListener listener)
    {
        // Only an already completed load is rejected here. The flag is set later, on the callback
        // queue.
        Preconditions.checkState(this, !initialized);
        startWorkerIfStopped();
        backgroundRunner.post(new Runnable()
        {
            public void run()
            {
                // The processor is created and loaded on the background queue so a slow load does
                // not block the caller.
                if (sse != null)
                {
                    sse.release();
                }
                sse = new SseProcessor();
                final boolean success = sse.initWithTuning(audioType, configDataFileManager, configDataFileName,
                        tuningType, interpolator);
                callbackRunner.post(new Runnable()
                {
                    public void run()
                    {
                        // Set whether or not loading succeeded. release() is therefore allowed
                        // after a failed load, and getSse() returns the processor that failed.
                        initialized = true;
                        if (listener != null)
                        {
                            // The listener runs on the callback queue, after initialized is
                            // already true.
                            listener.onLoaded(success);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the SSE with the provided file manager, file name, SSE parameters.
     * 
     * <p>
     * This method's callback is fired when loading has finished.
     * 
     * @param audioType
     *            The audio encoding, frequency, and codec configuration.
     * @param sseInitParams
     *            The SSE initialization parameters.
     * @param configDataFileManager
     *            The file manager object to use for opening files where Sse
     *            stores its config data.
     * @param configFileName
     *            The data file name to use.
     * @param listener
     *            A listener that is triggered once the SSE has finished loading;
     *            may be null.
     */
    public void initialize(final AudioType audioType, final SseInitParam sseInitParams,
            final FileManager configDataFileManager, final String configFileName, final InitializeListener listener)
    {
        // Only an already completed load is rejected here. The flag is set later, on the callback
        // queue.
        Preconditions.checkState(this, !initialized);
        startWorkerIfStopped();
        backgroundRunner.post(new Runnable()
        {
            public void run()
            {
                if (sse != null)
                {
                    sse.release();
                }
                sse = new SseProcessor();
                // The load runs on the background queue; the result is handed to the callback
                // queue below.
                final boolean success = sse.initWithParams(audioType, sseInitParams, configDataFileManager,
                        configFileName);
                callbackRunner.post(new Runnable()
                {
                    public void run()
                    {
                        // Set even when success is false, so release() stays valid and getSse()
                        // does not throw after a failed load.
                        initialized = true;
                        if (listener != null)
                        {
                            listener.onLoaded(success);
                        }
                    }
                });
            }
        });
    }

    private void startWorkerIfStopped()
    {
        if (worker == null)
        {
            worker = OemFactory.wrapString("com.ixnotec.dragon.toolkit.audio.pipes.SseProxy");
            worker.start();
            backgroundRunner = worker.getQueue();
        }
    }

    /**
     * Releases the SSE and its assets.
     * 
     * @see #release(ReleaseListener)
     */
    public void release()
    {
        release(null);
    }

    /**
     * Releases the SSE and its assets.
     * <p>
     * This method's callback is fired when the SSE has been released.
     * 
     * @param listener
     *            A listener for when the release finishes; may be null.
     */
    public void release(final ReleaseListener listener)
    {
        // Requires a completed load, so release() before the initialize callback has fired throws.
        Preconditions.checkState(this, initialized);
        backgroundRunner.post(new Runnable()
        {
            public void run()
            {
                // Runs on the background queue, after any load task already posted to it.
                sse.release();
                sse = null;
                callbackRunner.post(new Runnable()
                {
                    public void run()
                    {
                        // The worker is stopped only after the SSE has been released on it.
                        // Listeners then see a stopped worker and initialized already false.
                        worker.stop();
                        worker = null;
                        initialized = false;
                        if (listener != null)
                        {
                            listener.onReleased();
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the SSE instance used by this proxy. Used by SsePipes.
     * 
     * @return The SSE used by this proxy.
     */
    final SseProcessor getSse()
    {
        // Throws until the initialize callback has run. SsePipe(SseProxy) calls this in its
        // constructor.
        Preconditions.checkState(this, initialized, "SseProxy is not initialized yet.");
        return sse;
    }
}
