/*
 * Builds a VoconRecognizerBase on a new NativeVoconImpl and shares one static worker thread among
 * instances that were given no handler. The thread is started by the first call to
 * getWorkerThreadHandler. Each such call adds to a user count. Releasing an owning instance
 * removes a user, and the thread is stopped when the count reaches zero.
 */
package com.ixnotec.dragon.toolkit.recognizer.vocon;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.WorkerThread;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

/**
 * @private
 */

final class VoconRecognizerImpl extends VoconRecognizerBase
{
    /**
     * Static, so every instance in the process shares this thread and its count.
     */
    private static WorkerThread workerThread;
    private static int workerThreadUsers;

    private final boolean ownsWorkerThread;
    private boolean released;

    public VoconRecognizerImpl(FileManager fileManager)
    {
        this(fileManager, null);
    }

    public VoconRecognizerImpl(FileManager fileManager, Handler workerThreadHandler)
    {
        super(new NativeVoconImpl(fileManager), workerThreadHandler);

        Checker.checkNotNull("fileManager", fileManager);
        // Only an instance built without a handler takes part in the shared thread's count when
        // released.
        this.ownsWorkerThread = (workerThreadHandler == null);
    }

    @Override
    protected final Handler getWorkerThreadHandler()
    {
        if (workerThread == null)
        {
            workerThread = new WorkerThread();
            workerThread.start();
        }
        // Counts every call, including one that reuses a thread already running, so each call
        // needs one matching decrement in release.
        workerThreadUsers++;
        return workerThread.getHandler();
    }

    @Override
    public final void release()
    {
        // The flag makes repeated release calls do nothing, so the shared count is decremented at
        // most once per instance.
        if (this.released == false)
        {
            this.released = true;
            super.release();
            if (this.ownsWorkerThread)
            {
                // if we own the worker thread we have to clean it up 
                workerThreadUsers--;
                if (workerThreadUsers == 0)
                {
                    workerThread.stop();
                    workerThread = null;
                }
            }
        }
    }

}
