/*
 * Identifier that, when given no handler, takes one from a single worker thread shared by all such
 * instances. createHandler starts that thread when none exists and counts one more user. release
 * removes that count, and the last owning instance stops the thread.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.WorkerThread;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

/**
 * Concrete implementation of the identifier which uses a shared worker thread for all handler activity
 * when no handler is given.
 */
final class SharedThreadNVSLIdentifier extends NVSLIdentifierBase {
    private static int refCount;
    private static WorkerThread sharedThread;
    private boolean released;
    private final boolean ownsHandler;

    public SharedThreadNVSLIdentifier(FileManager fileManager) {
        this(fileManager, null);
    }
    public SharedThreadNVSLIdentifier(FileManager fileManager, Handler handler) {
        super(fileManager, handler);
        Checker.checkArgForNull("fileManager", fileManager);
        ownsHandler = handler == null;
    }

    @Override
    protected final Handler createHandler() {
        if (sharedThread == null) {
            WorkerThread thread = new WorkerThread("com.ixnotec.dragon.toolkit.nvsl.NVSLIdentifierImpl");
            thread.start();
            sharedThread = thread;
        }
        ++refCount;
        return sharedThread.getHandler();
    }

    @Override
    public final void release() {
        // The released flag makes a second release do nothing, so each instance lowers refCount at
        // most once.
        if (!released) {
            released = true;
            super.release();
            if (ownsHandler) {
                --refCount;
                // With two owning instances, the first release leaves 1. The second reaches 0,
                // stops the thread and clears it, so the next createHandler starts a fresh one.
                if (refCount == 0) {
                    sharedThread.stop();
                    sharedThread = null;
                }
            }
        }
    }
}
