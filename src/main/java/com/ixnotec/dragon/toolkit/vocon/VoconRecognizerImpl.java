package com.ixnotec.dragon.toolkit.vocon;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.WorkerThread;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

final class VoconRecognizerImpl extends VoconRecognizer2 {
    private static int activeCount = 0;
    private static WorkerThread sharedThread = null;
    private final boolean ownsThread;
    private boolean released;

    public VoconRecognizerImpl(FileManager fileManager) {
        this(fileManager, null);
    }

    public VoconRecognizerImpl(FileManager fileManager, Handler handler) {
        super(new NativeVoconImpl(fileManager), handler);
        // This check runs only after super has already built the native object from fileManager.
        Checker.checkNotNull("fileManager", fileManager);
        // Only instances created without a handler lower the shared count on release.
        ownsThread = handler == null;
    }

    // All instances share one worker thread; each call counts one more user of it.
    @Override
    protected final Handler getHandler() {
        if (sharedThread == null) {
            WorkerThread thread = new WorkerThread("com.ixnotec.dragon.toolkit.vocon.VoconRecognizerImpl");
            thread.start();
            sharedThread = thread;
        }
        activeCount = 1 + activeCount;
        return sharedThread.getHandler();
    }

    // The shared worker thread is stopped once its last user is released.
    @Override
    public final void release() {
        if (!released) {
            // Setting this first makes a second release a no-op, so the count never drops twice.
            released = true;
            super.release();
            if (ownsThread) {
                activeCount = -1 + activeCount;
                // For example, with two users the count is 2; releasing one leaves 1 and the
                // thread keeps running.
                if (activeCount == 0) {
                    sharedThread.stop();
                    sharedThread = null;
                }
            }
        }
    }
}
