/*
 * Worker-thread job behind cancelRecognition. It cancels the native recognition, reports a failing
 * code to the active sink and clears that sink under the given lock object, then hands the code
 * back to the thread blocked in runAndAwait.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRReturnCode;

final class CancelTask
    implements Runnable
{
    final EdrRecognizerImpl lock;
    final boolean reportErrors;
    final EdrRecognizerImpl owner;

    CancelTask(EdrRecognizerImpl outer, EdrRecognizerImpl lock)
    {
        this.owner = outer;
        this.lock = lock;
        this.reportErrors = true;
    }

    public final void run()
    {
        EDRReturnCode result = owner.recognizer.cancelRecognition();
        synchronized (lock)
        {
            if ((reportErrors) && (owner.activeSink != null) && (result != EDRReturnCode.EDRRETURNCODE_SUCCESS))
                owner.activeSink.reportError(result);

            owner.activeSink = null;
        }

        owner.stateLock.lock();

        try
        {
            // Only the task that runAndAwait recorded as pending may finish the wait; if another
            // task is now pending, this result is dropped instead of waking the waiter for the
            // wrong task.
            if (owner.pendingTask != this) return;

            owner.done = true;
            owner.resultCode = result;
            owner.stateChanged.signal();
        }
        finally
        {
            owner.stateLock.unlock();
        }
    }
}
