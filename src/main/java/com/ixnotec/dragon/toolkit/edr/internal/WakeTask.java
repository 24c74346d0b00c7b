/*
 * Worker-thread job for wake. It calls wake on the native recognizer and, only if a listener was
 * supplied, posts the return code to the main handler through WakeResultTask.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrRecognizer;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRReturnCode;

final class WakeTask
    implements Runnable
{
    final EdrRecognizer.AwakeStateListener listener;
    final EdrRecognizerImpl owner;

    WakeTask(EdrRecognizerImpl outer, EdrRecognizer.AwakeStateListener listener)
    {
        this.owner = outer;
        this.listener = listener;
    }

    public final void run()
    {
        EDRReturnCode code = owner.recognizer.wake();

        if (listener != null)
            owner.mainHandler.post(new WakeResultTask(this, code));
    }
}
