/*
 * Main-thread callback that wraps a native return code in an EdrErrorImpl and passes it to the
 * recognition listener's onError. RecognitionSink.reportError posts it, and a null listener is
 * ignored.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrRecognizer;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRReturnCode;

final class ErrorTask
    implements Runnable
{
    final EdrRecognizer.RecognitionListener listener;
    final EDRReturnCode code;

    ErrorTask(EdrRecognizerImpl outer, EdrRecognizer.RecognitionListener listener, EDRReturnCode code)
    {
        this.listener = listener;
        this.code = code;
    }

    public final void run()
    {
        if (listener != null)
            listener.onError(new EdrErrorImpl(code));
    }
}
