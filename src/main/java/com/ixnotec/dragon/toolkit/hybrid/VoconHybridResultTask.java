/*
 * Builds the final outcome of an interpreted hybrid run. compute combines the local and cloud
 * interpretations through the combiner into a HybridRecognitionResult, or wraps a failed
 * combination as an error, inside a Pair. onComputed delivers that Pair to the listener only while
 * the captured session is still current.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import android.util.Pair;

import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.util.internal.TaskRunner;

final class VoconHybridResultTask extends TaskRunner.Task
{

    private final VoconHybridRecognizer recognizer;
    private final InterpretedRecognition localInterpretation;
    private final InterpretedRecognition cloudInterpretation;
    private final InterpretedRecognitionCombiner combiner;
    private final VoconHybridRecognizer.RecognitionSession session;
    private final HybridRecognizer.Listener listener;

    VoconHybridResultTask(VoconHybridRecognizer recognizer, InterpretedRecognition localInterpretation, InterpretedRecognition cloudInterpretation, InterpretedRecognitionCombiner combiner, 
            VoconHybridRecognizer.RecognitionSession session, HybridRecognizer.Listener listener)
    {
        this.recognizer = recognizer;
        this.localInterpretation = localInterpretation;
        this.cloudInterpretation = cloudInterpretation;
        this.combiner = combiner;
        this.session = session;
        this.listener = listener;
    }

    @Override
    public final Object compute()
    {
        try
        {
            // Either interpretation may be null when that side failed or was not waited for; a
            // failing build records the same exception for both sides.
            HybridRecognitionResult result = new HybridRecognitionResult(localInterpretation, cloudInterpretation, combiner, session.updateRequiredList);
            return new Pair(result, null);
        }
        catch (InterpretException e)
        {
            HybridRecognitionError error = new HybridRecognitionError();
            error.setCloudException(e);
            error.setVoconException(e);
            return new Pair(null, error);
        }
    }

    @Override
    public final void onComputed(Object obj)
    {
        Pair pair = (Pair) obj;
        // A task from a cancelled or replaced session is dropped without any callback.
        if (session != recognizer.session)
        {
            return;
        }
        // An interpreted run yields one outcome, so the session ends before the listener is
        // called, whichever outcome it is.
        recognizer.session = null;
        if (pair.first != null)
        {
            listener.onResult((HybridRecognitionResult) pair.first);
            return;
        } else
        {
            listener.onError((HybridRecognitionError) pair.second);
            return;
        }
    }
}
