/*
 * Runs a native vocalizer built from the file manager, handing its work to a handler on a
 * dedicated worker thread; each call to getWorkerThreadHandler starts a new thread, and release
 * stops the current one after the base release.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.WorkerThread;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

/**
 * Vocalizer which runs all of its processing on a separate thread.
 */
final class ThreadedVocalizer extends BaseVocalizer {
    private WorkerThread workerThread;

    public ThreadedVocalizer(FileManager fileManager) {
        this(fileManager, null);
    }

    public ThreadedVocalizer(FileManager fileManager, Handler callbackHandler) {
        super(new NativeVocalizerImpl(fileManager), callbackHandler);
        Checker.checkNotNull("fileManager", fileManager);
    }

    @Override
    public final void release() {
        super.release();
        // The null check lets release run when no worker thread was started, or when release is
        // called a second time.
        if (this.workerThread != null) {
            this.workerThread.stop();
            this.workerThread = null;
        }
    }

    @Override
    protected final Handler getWorkerThreadHandler() {
        // Creates and starts a new thread on each call, and stores it so release can stop it
        // later.
        this.workerThread = new WorkerThread();
        this.workerThread.start();
        return this.workerThread.getHandler();
    }

}
