/*
 * Worker-thread job for sleep. It asks the native recognizer to sleep and, when a listener was
 * supplied, posts the return code to the main handler as a SleepResultTask that reads this task's
 * listener.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrRecognizer;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRReturnCode;

final class SleepTask
    implements Runnable
{
    final EdrRecognizer.AwakeStateListener listener;
    final EdrRecognizerImpl owner;

    SleepTask(EdrRecognizerImpl outer, EdrRecognizer.AwakeStateListener listener)
    {
        this.owner = outer;
        this.listener = listener;
    }

    public final void run()
    {
        EDRReturnCode code = owner.recognizer.sleep();

        if (listener != null)
            owner.mainHandler.post(new SleepResultTask(this, code));
    }
}
