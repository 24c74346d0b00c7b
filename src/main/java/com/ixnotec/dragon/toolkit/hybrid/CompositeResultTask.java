/*
 * Turns a composite session's state into one listener callback. compute builds a
 * CompositeRecognitionResult from the chosen VoCon result, the cloud results gathered so far, any
 * cloud error and the session's update-required list. It wraps that result, or the error from a
 * failed build, in a Pair. onComputed unpacks that Pair and delivers it only while the captured
 * session is still the recognizer's current one.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import android.util.Pair;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;
import com.ixnotec.dragon.toolkit.util.internal.TaskRunner;

import java.util.List;

final class CompositeResultTask extends TaskRunner.Task
{

    private final VoconHybridRecognizer recognizer;
    private final LocalRecognitionResult localResult;
    private final List cloudResults;
    private final CloudRecognitionError cloudError;
    private final VoconHybridRecognizer.RecognitionSession session;
    private final boolean isFinal;
    private final HybridRecognizer.Listener listener;

    CompositeResultTask(VoconHybridRecognizer recognizer, LocalRecognitionResult localResult, List cloudResults, CloudRecognitionError cloudError, 
            VoconHybridRecognizer.RecognitionSession session, boolean isFinal, HybridRecognizer.Listener listener)
    {
        this.recognizer = recognizer;
        this.localResult = localResult;
        this.cloudResults = cloudResults;
        this.cloudError = cloudError;
        this.session = session;
        this.isFinal = isFinal;
        this.listener = listener;
    }

    @Override
    public final Object compute()
    {
        try
        {
            // A failed build names neither side, so the same InterpretException is recorded as
            // both the cloud and the VoCon exception.
            CompositeRecognitionResult result = new CompositeRecognitionResult(localResult, cloudResults, cloudError, session.updateRequiredList);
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
        // cancel and each new startRecognition replace recognizer.session, so a task from an older
        // session ends here without calling the listener.
        if (session != recognizer.session)
        {
            return;
        }
        // A non-final result keeps the session open so later cloud results can still be
        // dispatched; a final result or an error ends it.
        if (isFinal || pair.first == null)
        {
            recognizer.session = null;
        }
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
