/*
 * Runs on the main handler when initialize finds another recognizer still holding the
 * single-instance slot. It tells the caller's initialize listener which instance was refused and
 * which one is active, and does nothing if the listener is null.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrRecognizer;

final class AlreadyLoadedTask
    implements Runnable
{
    final EdrRecognizer.InitializeListener listener;
    final EdrRecognizer recognizer;
    final EdrRecognizer activeRecognizer;

    AlreadyLoadedTask(EdrRecognizerImpl outer, EdrRecognizer.InitializeListener listener, EdrRecognizer recognizer, EdrRecognizer activeRecognizer)
    {
        this.listener = listener;
        this.recognizer = recognizer;
        this.activeRecognizer = activeRecognizer;
    }

    public final void run()
    {
        if (listener != null)
            listener.onInstanceAlreadyLoaded(recognizer, activeRecognizer);
    }
}
