/*
 * Worker-thread job that replaces the recognizer's user vocabulary in three stages. It unregisters
 * every word set currently registered, registers each word set of the new vocabulary, then builds
 * them together by id. Each stage runs to its end even when some calls fail, and a failed stage
 * stops the job before the next one by posting a RebuildErrorTask. Full success posts
 * RebuildCompleteTask.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrRecognizer;
import com.ixnotec.dragon.toolkit.edr.UserVocabulary;
import com.ixnotec.dragon.toolkit.edr.WordSet;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRReturnCode;
import com.ixnotec.dragon.toolkit.edr.internal.jni.MutableInteger;
import com.ixnotec.dragon.toolkit.edr.internal.jni.StringArray;

import java.util.List;

final class RegisterVocabularyTask
    implements Runnable
{
    final EdrRecognizer.RebuildListener listener;
    final UserVocabulary vocabulary;
    final EdrRecognizerImpl owner;

    RegisterVocabularyTask(EdrRecognizerImpl outer, EdrRecognizer.RebuildListener listener, UserVocabulary userVocab)
    {
        this.owner = outer;
        this.listener = listener;
        this.vocabulary = userVocab;
    }

    public final void run()
    {
        EDRReturnCode result;

        StringArray previous = new StringArray();
        owner.recognizer.getRegisteredWordSets(previous);
        MutableInteger size = new MutableInteger();
        previous.getSize(size);

        EDRReturnCode errorCode = EDRReturnCode.EDRRETURNCODE_SUCCESS;
        // Every id is tried even after a failure, and errorCode keeps the last failing code: with
        // three sets where the first and third fail, the third one's code is reported.
        for (int i = 0; i < size.getValue(); i++)
        {
            StringBuffer id = new StringBuffer();
            previous.getStringAtIndex(i, id);
            EDRReturnCode unregisterResult = owner.recognizer.unregisterWordSet(id.toString());
            if (unregisterResult != EDRReturnCode.EDRRETURNCODE_SUCCESS)
                errorCode = unregisterResult;
        }
        previous.delete();

        if (errorCode != EDRReturnCode.EDRRETURNCODE_SUCCESS)
        {
            owner.mainHandler.post(new RebuildErrorTask(owner, listener, errorCode));
            return;
        }

        // The vocabulary must be a UserVocabularyImpl and each word set a FileBackedWordSet; other
        // types fail these casts.
        List<WordSet> wordSets = ((UserVocabularyImpl) vocabulary).getWordSets();

        StringArray wsIds = new StringArray();
        wsIds.clear();
        for (WordSet ws : wordSets)
        {
            FileBackedWordSet nvcws = (FileBackedWordSet) ws;

            com.ixnotec.dragon.toolkit.edr.internal.jni.WordSet nws = nvcws.createNativeWordSet();
            result = owner.recognizer.registerWordSet(nws);
            // The native word set is freed right after registration; only the ids pushed into
            // wsIds are used by the build step.
            nws.delete();

            if (result != EDRReturnCode.EDRRETURNCODE_SUCCESS)
                errorCode = result;
            wsIds.push(nvcws.getId());
        }
        if (errorCode != EDRReturnCode.EDRRETURNCODE_SUCCESS)
        {
            wsIds.delete();
            owner.mainHandler.post(new RebuildErrorTask(owner, listener, errorCode));
            return;
        }

        // Reached only when every registration succeeded; the native id array is deleted both here
        // and on the error path above.
        result = owner.recognizer.buildWordSets(wsIds);
        wsIds.delete();

        if (result != EDRReturnCode.EDRRETURNCODE_SUCCESS)
        {
            owner.mainHandler.post(new RebuildErrorTask(owner, listener, result));
            return;
        }

        if (listener != null)
            owner.mainHandler.post(new RebuildCompleteTask(owner, listener, vocabulary));
    }
}
