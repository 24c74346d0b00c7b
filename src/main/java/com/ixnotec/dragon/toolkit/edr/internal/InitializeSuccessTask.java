/*
 * Delivers the load outcome on the main handler. LoadTask posts it with success false when the
 * native libraries are missing or init fails, and true otherwise; a null listener makes it do
 * nothing.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrRecognizer;

final class InitializeSuccessTask
    implements Runnable
{
    final EdrRecognizer.InitializeListener listener;
    final EdrRecognizer recognizer;
    final boolean success;

    InitializeSuccessTask(EdrRecognizerImpl outer, EdrRecognizer.InitializeListener listener, EdrRecognizer recognizer, boolean success)
    {
        this.listener = listener;
        this.recognizer = recognizer;
        this.success = success;
    }

    public final void run()
    {
        if (listener != null)
            listener.onLoaded(recognizer, success);
    }
}
