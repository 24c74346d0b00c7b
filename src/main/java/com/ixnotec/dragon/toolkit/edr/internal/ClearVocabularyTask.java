/*
 * Runs on the owner's worker handler to empty the native engine's vocabulary, and posts the
 * outcome to the owner's main handler. It reads owner.recognizer, so it needs the engine that
 * loading creates and that release sets to null.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrRecognizer;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRReturnCode;
import com.ixnotec.dragon.toolkit.edr.internal.jni.MutableInteger;
import com.ixnotec.dragon.toolkit.edr.internal.jni.StringArray;

/**
 * Unregisters all word sets, then unbuilds. Completion is reported with a null vocabulary.
 */
final class ClearVocabularyTask
    implements Runnable
{
    final EdrRecognizer.RebuildListener listener;
    final EdrRecognizerImpl owner;

    ClearVocabularyTask(EdrRecognizerImpl outer, EdrRecognizer.RebuildListener listener)
    {
        this.owner = outer;
        this.listener = listener;
    }

    public final void run()
    {
        EDRReturnCode result;

        StringArray previous = new StringArray();
        owner.recognizer.getRegisteredWordSets(previous);
        MutableInteger size = new MutableInteger();
        previous.getSize(size);

        EDRReturnCode errorCode = EDRReturnCode.EDRRETURNCODE_SUCCESS;
        // Every registered id is tried even after a failure, and only the last failing code is
        // kept. For example, if the first and third of three unregisters fail, the third one's
        // code is reported.
        for (int i = 0; i < size.getValue(); i++)
        {
            StringBuffer id = new StringBuffer();
            previous.getStringAtIndex(i, id);
            EDRReturnCode unregisterResult = owner.recognizer.unregisterWordSet(id.toString());
            if (unregisterResult != EDRReturnCode.EDRRETURNCODE_SUCCESS)
                errorCode = unregisterResult;
        }
        // The native array is freed before the early return, so both paths release it.
        previous.delete();

        if (errorCode != EDRReturnCode.EDRRETURNCODE_SUCCESS)
        {
            owner.mainHandler.post(new RebuildErrorTask(owner, listener, errorCode));
            return;
        }

        // Unbuild runs only if unregistering reported no error.
        result = owner.recognizer.unbuildWordSets();
        if (result != EDRReturnCode.EDRRETURNCODE_SUCCESS)
        {
            owner.mainHandler.post(new RebuildErrorTask(owner, listener, result));
            return;
        }

        // A completion task is posted only when a listener was given.
        if (listener != null)
            owner.mainHandler.post(new RebuildCompleteTask(owner, listener, null));
    }
}
