package com.ixnotec.dragon.toolkit.hybrid;

import android.util.Pair;

import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.util.internal.TaskRunner;

/**
 * Builds the combined HybridRecognitionResult on the dispatcher and delivers it only if its
 * session is still current. Unlike the composite task, any delivery, result or error, ends the
 * session.
 */
final class VoconHybridResultTask extends TaskRunner.Task
{

    private final VoconHybridRecognizer recognizer;
    private final InterpretedRecognition localInterpretation;
    private final InterpretedRecognition cloudInterpretation;
    private final InterpretedRecognitionCombiner combiner;
    private final VoconHybridRecognizer.RecognitionSession session;
    private final HybridRecognizer.Listener listener;

    VoconHybridResultTask(VoconHybridRecognizer hybridrecognizerimpl2, InterpretedRecognition interpretedrecognition, InterpretedRecognition interpretedrecognition1, InterpretedRecognitionCombiner interpretedrecognitioncombiner, 
            VoconHybridRecognizer.RecognitionSession recognitionsession, HybridRecognizer.Listener listener1)
    {
        recognizer = hybridrecognizerimpl2;
        localInterpretation = interpretedrecognition;
        cloudInterpretation = interpretedrecognition1;
        combiner = interpretedrecognitioncombiner;
        session = recognitionsession;
        listener = listener1;
    }

    @Override
    public final Object compute()
    {
        try
        {
            HybridRecognitionResult hybridrecognitionresult = new HybridRecognitionResult(localInterpretation, cloudInterpretation, combiner, session.updateRequiredList);
            return new Pair(hybridrecognitionresult, null);
        }
        catch (InterpretException interpretexception)
        {
            // The exception's source is unknown here, so it is recorded as both the cloud and the
            // VoCon exception.
            HybridRecognitionError error = new HybridRecognitionError();
            error.setCloudException(interpretexception);
            error.setVoconException(interpretexception);
            return new Pair(null, error);
        }
    }

    @Override
    public final void onComputed(Object obj)
    {
        Pair pair = (Pair) obj;
        // A session replaced or cleared meanwhile gets nothing.
        if (session != recognizer.session)
        {
            return;
        }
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
