/*
 * Main-thread success callback of a vocabulary rebuild. RegisterVocabularyTask posts it once
 * registration and build both return SUCCESS, and it hands the listener the vocabulary it was
 * given; a null listener is ignored.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrRecognizer;
import com.ixnotec.dragon.toolkit.edr.UserVocabulary;

final class RebuildCompleteTask
    implements Runnable
{
    final EdrRecognizer.RebuildListener listener;
    final UserVocabulary vocabulary;

    RebuildCompleteTask(EdrRecognizerImpl outer, EdrRecognizer.RebuildListener listener, UserVocabulary vocabulary)
    {
        this.listener = listener;
        this.vocabulary = vocabulary;
    }

    public final void run()
    {
        if (listener != null)
            listener.onComplete(vocabulary);
    }
}
