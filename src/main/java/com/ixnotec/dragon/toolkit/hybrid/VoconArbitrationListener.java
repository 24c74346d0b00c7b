/*
 * Handles VoCon callbacks for a composite session. Results are collected until there is one per
 * context. The best non-table result becomes session.localResult, and the interpreter derives
 * parameters that are sent to the cloud recognizer before it is asked to finish. The
 * RecognitionSession is shared with the cloud listener in VoconHybridRecognizer: voconActive marks
 * the VoCon side as open and a non-null cloudRecognizer marks the cloud side as open. Whichever
 * side closes last dispatches the final composite result or reports the error.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.Param;
import com.ixnotec.dragon.toolkit.recognition.RecognitionInterpreter;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.vocon.VoconError;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;

import java.util.ArrayList;
import java.util.List;

final class VoconArbitrationListener implements VoconRecognizer.ResultListener
{

    private final VoconHybridRecognizer recognizer;
    private final VoconHybridRecognizer.RecognitionSession session;
    private final List voconResults;
    /**
     * Number of VoCon contexts; the decision is made once this many results have been collected.
     */
    private final int size;
    private final RecognitionInterpreter interpreter;
    private final HybridRecognizer.Listener listener;

    VoconArbitrationListener(VoconHybridRecognizer recognizer, VoconHybridRecognizer.RecognitionSession session, List voconResults, int size, RecognitionInterpreter interpreter, 
            HybridRecognizer.Listener listener)
    {
        this.recognizer = recognizer;
        this.session = session;
        this.voconResults = voconResults;
        this.size = size;
        this.interpreter = interpreter;
        this.listener = listener;
    }

    public final void onError(VoconError voconError)
    {
        // voconActive is cleared when the results are decided or an error arrives, so any later
        // VoCon callback is only logged.
        if (!session.voconActive)
        {
            Logger.error(recognizer, "Got unexpected Vocon error");
            return;
        }
        session.voconActive = false;
        recognizer.releaseAudioPipes();
        // With the cloud still active, the error is stored and the cloud is asked to finish. Its
        // error callback then reports both failures, or its result is dispatched without a local
        // result. Cloud results already received are dispatched the same way.
        if (session.cloudRecognizer == null)
        {
            if (!session.cloudResults.isEmpty())
            {
                recognizer.dispatchCompositeResult(session, session.localResult, session.cloudResults, session.cloudError, true, listener);
                return;
            }
            HybridRecognitionError error = new HybridRecognitionError();
            error.setVoconError(voconError);
            error.setVoconException(null);
            recognizer.reportError(session, error, listener);
            return;
        } else
        {
            session.voconError = voconError;
            session.cloudRecognizer.processResult();
            return;
        }
    }

    public final void onResult(VoconResult voconResult)
    {
        if (!session.voconActive)
        {
            Logger.error(recognizer, "Got unexpected Vocon result");
            return;
        }
        voconResults.add(voconResult);
        // Results arriving after the decision never reach here, because voconActive is cleared at
        // the end of this block.
        if (voconResults.size() >= size)
        {
            // Pick the non-table result with the highest confidence
            VoconResult best = null;
            // Starting at 0 with >= lets a later result win a tie, and a result with negative
            // confidence is never chosen; for confidences 40, 70, 70 the third result wins.
            int bestConfidence = 0;
            for (VoconResult result : (List<VoconResult>) voconResults)
            {
                if (result.getResultType() != VoconResult.ResultType.TABLE)
                {
                    int confidence = result.getConfidence();
                    (new StringBuilder("Current confidence: ")).append(confidence).append(" ,last best confidence: ").append(bestConfidence);
                    if (confidence >= bestConfidence)
                    {
                        bestConfidence = confidence;
                        best = result;
                    }
                }
            }
            if (best != null)
            {
                session.localResult = best;
                if (session.cloudRecognizer != null)
                {
                    ArrayList params = new ArrayList(3);
                    // processForCloud fills params and returns whether the cloud result is still
                    // wanted; if not, the cloud recognizer is dropped from the session so its
                    // later callbacks are ignored and the composite result is dispatched below.
                    boolean waitForCloudResult = interpreter.processForCloud(best, params);
                    for (Param param : (List<Param>) params)
                    {
                        session.cloudRecognizer.sendParam(param);
                    }
                    session.cloudRecognizer.processResult();
                    if (!waitForCloudResult)
                    {
                        session.cloudRecognizer = null;
                    }
                }
            }
            else if (session.cloudRecognizer != null)
            {
                // With no usable local result, the cloud is still asked to finish and
                // session.localResult keeps its earlier value.
                session.cloudRecognizer.processResult();
            }
            session.voconActive = false;
            // If the cloud is still open, its result or error callback dispatches instead, since
            // it now sees voconActive false.
            if (session.cloudRecognizer == null)
            {
                recognizer.releaseAudioPipes();
                recognizer.dispatchCompositeResult(session, session.localResult, session.cloudResults, session.cloudError, true, listener);
            }
        }
    }
}
