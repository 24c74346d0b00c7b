/*
 * Main-thread notice that release has finished, posted by ReleaseTask after the native recognizer
 * is freed and the slot is cleared. It hands the released instance to the listener, if one was
 * given.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrRecognizer;

final class ReleaseCallbackTask
    implements Runnable
{
    final EdrRecognizer.ReleaseListener listener;
    final EdrRecognizerImpl recognizer;

    ReleaseCallbackTask(EdrRecognizerImpl outer, EdrRecognizer.ReleaseListener listener, EdrRecognizerImpl recognizer)
    {
        this.listener = listener;
        this.recognizer = recognizer;
    }

    public final void run()
    {
        if (listener != null)
            listener.onRelease(recognizer);
    }
}
