package com.ixnotec.dragon.toolkit.util.internal;

import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.WorkerThread;

/**
 * Runs Runnables one after another, in the order given, on its own background thread (a
 * Looper thread, so they may create Handlers). stop() lets the work already given finish, then
 * ends the thread; work given after stop() is dropped.
 */
public class SerialExecutor {

    private final WorkerThread thread = new WorkerThread("SerialExecutor");
    private boolean stopped;

    public SerialExecutor() {
        thread.start();
    }

    public synchronized void execute(Runnable r) {
        if (stopped) {
            Logger.warn(this, "Dropped work given after stop()");
            return;
        }
        thread.getHandler().post(r);
    }

    public void enqueue(Runnable r) {
        execute(r);
    }

    public synchronized void stop() {
        if (!stopped) {
            stopped = true;
            thread.stop();
        }
    }
}
