/*
 * Runs a NativeElvisImpl with a handler from one static WorkerThread that is created on first use.
 * createHandler counts users, and release stops the thread when that count reaches zero.
 */
package com.ixnotec.dragon.toolkit.elvis;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.WorkerThread;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

final class WorkerThreadElvisRecognizer extends ElvisRecognizerBase
{
    private final boolean ownsWorkerThread;
    /**
     * Shared by all instances: incremented on each createHandler call and decremented once per
     * release of an instance built without a handler.
     */
    private static int workerUsers = 0;
    private static WorkerThread sharedWorkerThread;
    private boolean released;

    public WorkerThreadElvisRecognizer(FileManager fileManager)
    {
        this(fileManager, null);
    }

    public WorkerThreadElvisRecognizer(FileManager fileManager, Handler handler)
    {
        super(new NativeElvisImpl(fileManager), handler);
        Checker.checkNotNull("fileManager", fileManager);
        this.ownsWorkerThread = (handler == null);
    }

    @Override
    protected final Handler createHandler()
    {
        if(sharedWorkerThread == null)
        {
            WorkerThread workerThread = new WorkerThread("com.ixnotec.dragon.toolkit.elvis.ElvisRecognizerImpl");
            workerThread.start();
            sharedWorkerThread = workerThread;
        }

        ++workerUsers;
        return sharedWorkerThread.getHandler();
    }

    @Override
    public final void release()
    {
        if(!released)
        {
            // Set first, so a second release call neither releases the base again nor decrements
            // the count twice.
            released = true;
            super.release();

            // the shared worker thread is stopped once its last user is released
            if(ownsWorkerThread && --workerUsers == 0)
            {
                sharedWorkerThread.stop();
                sharedWorkerThread = null;
            }
        }
    }
}
