/*
 * Worker-thread job for resetSpeakerProfile. It resets the profile in the native recognizer and,
 * if a listener was given, posts the return code to the main handler through
 * ProfileResetResultTask, which reads the listener from this task.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrRecognizer;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRReturnCode;

final class ProfileResetTask
    implements Runnable
{
    final EdrRecognizer.ProfileListener listener;
    final EdrRecognizerImpl owner;

    ProfileResetTask(EdrRecognizerImpl outer, EdrRecognizer.ProfileListener listener)
    {
        this.owner = outer;
        this.listener = listener;
    }

    public final void run()
    {
        EDRReturnCode code = owner.recognizer.resetSpeakerProfile();

        if (listener != null)
            owner.mainHandler.post(new ProfileResetResultTask(this, code));
    }
}
