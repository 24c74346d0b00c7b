/*
 * Worker-thread teardown posted by release. It finishes and deletes the native recognizer if one
 * exists, drops the active sink, frees the single-instance slot if this instance holds it,
 * unregisters the log listener, then notifies the release listener on the main handler.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrRecognizer;

final class ReleaseTask
    implements Runnable
{
    final EdrRecognizer.ReleaseListener listener;
    final EdrRecognizerImpl owner;

    ReleaseTask(EdrRecognizerImpl outer, EdrRecognizer.ReleaseListener listener)
    {
        this.owner = outer;
        this.listener = listener;
    }

    public final void run()
    {
        // An instance that never loaded, such as one refused by initialize, has no native
        // recognizer and skips this step.
        if (owner.recognizer != null)
        {
            owner.recognizer.finish();
            owner.recognizer.delete();
            owner.recognizer = null;
        }

        synchronized (this)
        {
            if (owner.activeSink != null)
            {
                owner.activeSink = null;
            }

        }

        EdrRecognizerImpl.instanceLock.lock();
        // Clearing this lets a new recognizer initialize; releasing a refused instance leaves the
        // loaded one registered.
        if (EdrRecognizerImpl.activeInstance == owner)
            EdrRecognizerImpl.activeInstance = null;
        EdrRecognizerImpl.instanceLock.unlock();

        EdrLogListener.unregister();

        if (listener != null)
            owner.mainHandler.post(new ReleaseCallbackTask(owner, listener, owner));
    }
}
