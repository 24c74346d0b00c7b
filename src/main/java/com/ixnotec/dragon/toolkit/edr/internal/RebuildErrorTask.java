/*
 * Main-thread failure callback of a vocabulary rebuild. RegisterVocabularyTask posts it with the
 * failing return code, which is wrapped in an EdrErrorImpl for onError; a null listener is
 * skipped.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrRecognizer;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRReturnCode;

final class RebuildErrorTask
    implements Runnable
{
    final EdrRecognizer.RebuildListener listener;
    final EDRReturnCode code;

    RebuildErrorTask(EdrRecognizerImpl outer, EdrRecognizer.RebuildListener listener, EDRReturnCode code)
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
