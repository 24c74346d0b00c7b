package com.ixnotec.dragon.toolkit.util;

import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.util.internal.LooperHandler;

/**
 * <p>
 * Utility class for creating a thread that can have {@link Runnable}s posted to
 * it and perform them as the looper allows. You need to start this thread. You
 * should also stop it when you are done with it.
 * </p>
 * 
 */
public class WorkerThread {

    // Thread that executes the work
    private final Thread thread = new Thread(new Runnable() {
        // Runs on the worker thread. The handler field is read only here, after construction, so
        // declaring it below the thread field works.
        @Override
        public void run() {

            // prep the looper
            Looper.prepare();
            // let the handler know we are all set
            handler.onLooperPrepared();
            
            // dispatch events until we say stop
            Looper.loop();

        }
    });
    // handler posts get submitted to
    private final LooperHandler handler = new LooperHandler();

    public WorkerThread() {
    }

    /**
     * @param name The name of the worker thread.
     */
    public WorkerThread(String name) {
        thread.setName(name);
    }

    /**
     * Starts the worker thread
     */
    public void start() {
        thread.start();
    }

    /**
     * Stops the worker thread.
     */
    public void stop() {
        // Quit runs as a posted runnable on the worker thread, so work queued before stop() runs
        // first. Anything still queued behind it is discarded by quit().
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
            }
        });

    }

    /**
     * Gets the handler that can be used to post to this thread. You must call
     * {@link #start()} before this is ready for you to post to
     * 
     * @return The handler of this worker thread.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * @return The thread object for this worker thread.
     */
    public Thread getThread() {
        return thread;
    }

}
