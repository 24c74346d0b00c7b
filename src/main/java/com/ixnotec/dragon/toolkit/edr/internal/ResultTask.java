/*
 * Main-thread delivery of a recognition result to the listener. RecognitionSink posts it both for
 * RESULTS events and at end of recognition, and a null listener is ignored.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrRecognizer;
import com.ixnotec.dragon.toolkit.edr.EdrResult;

final class ResultTask
    implements Runnable
{
    final EdrRecognizer.RecognitionListener listener;
    final EdrResult result;

    ResultTask(EdrRecognizerImpl outer, EdrRecognizer.RecognitionListener listener, EdrResult result)
    {
        this.listener = listener;
        this.result = result;
    }

    public final void run()
    {
        if (listener != null)
            listener.onResult(result);
    }
}
