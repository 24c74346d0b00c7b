/*
 * Elvis on NativeElvisImpl, whose work runs on one WorkerThread shared by all instances through a
 * static reference count.
 */
package com.ixnotec.dragon.toolkit.elvis;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.WorkerThread;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

final class WorkerThreadElvis extends AbstractElvis {

    /**
     * Static, so every instance shares one thread until the count falls to zero.
     */
    private static WorkerThread workerThread;
    private static int workerRefCount;

    private final boolean ownsWorker;
    private boolean released;

    public WorkerThreadElvis(final FileManager fileManager) {
        this(fileManager, null);
    }

    public WorkerThreadElvis(final FileManager fileManager, final Handler handler) {
        super(new NativeElvisImpl(fileManager), handler);
        Checker.checkNotNull("fileManager", fileManager);
        this.ownsWorker = handler == null;
    }

    @Override
    protected final Handler createHandler() {
        // The thread is created lazily, so a thread stopped at zero count is replaced on the next
        // call.
        if (workerThread == null) {
            workerThread = new WorkerThread();
            workerThread.start();
        }
        workerRefCount++;
        return workerThread.getHandler();
    }

    @Override
    public final void release() {
        // Have we not been yet?
        if (this.released)return;
        // This guard makes repeated release calls harmless, so the shared count is decremented at
        // most once per instance.
        this.released = true;
        super.release();

        // Garbage collect our thread if it's not needed.
        if (this.ownsWorker && --workerRefCount == 0) {
            workerThread.stop();
            workerThread = null;
        }
    }
}
