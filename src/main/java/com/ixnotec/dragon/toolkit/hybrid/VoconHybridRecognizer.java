/*
 * Runs a VoCon recognition and a cloud recognition side by side on one audio source and merges
 * their outcomes for a HybridRecognizer.Listener. setupAudioPipes splits the source so VoCon reads
 * raw chunks and the cloud reads a Speex-encoded copy. Each startRecognition cancels the previous
 * run and makes a new RecognitionSession current. The VoCon and cloud callbacks share it, and
 * whichever side finishes last queues a result task on resultDispatcher or reports an error. One
 * variant combines local and cloud interpretations, the other collects every cloud result for a
 * composite result, and with no VoCon contexts VoCon only detects end of speech.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import android.util.Pair;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.DuplicatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.Param;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.grammar.Scenario;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;
import com.ixnotec.dragon.toolkit.recognition.RecognitionInterpreter;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.TaskRunner;
import com.ixnotec.dragon.toolkit.vocon.VoconError;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;

import java.util.ArrayList;
import java.util.List;

final class VoconHybridRecognizer extends HybridRecognizer
{
    /**
     * Runs the VoconHybridResultTask and CompositeResultTask instances queued by the dispatch
     * methods.
     */
    final TaskRunner resultDispatcher;
    private final VoconRecognizer voconRecognizer;
    private final CloudServices cloudServices;
    /**
     * The current run, or null when idle. It is set by startRecognition and cleared by cancel,
     * reportError and the result tasks that end a run. Callbacks compare their captured session
     * with it, so a replaced session turns them into no-ops.
     */
    RecognitionSession session;
    private DuplicatorPipe<AudioChunk> duplicatorPipe;
    /**
     * duplicatedAudio and encodedAudio are the views of the two pipes handed to VoCon and the
     * cloud; releaseAudioPipes nulls only the pipe fields.
     */
    private AudioSource<AudioChunk> duplicatedAudio;
    private SpeexEncoderPipe speexEncoderPipe;
    private AudioSource<AudioChunk> encodedAudio;

    public VoconHybridRecognizer(VoconRecognizer voconRecognizer, CloudServices cloudServices)
    {
        Checker.checkNotNull("voconRecognizer", voconRecognizer);
        Checker.checkNotNull("cloudServices", cloudServices);
        this.voconRecognizer = voconRecognizer;
        this.cloudServices = cloudServices;
        resultDispatcher = new TaskRunner();
    }

    @Override
    public final void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario, RecognitionInterpreter<LocalRecognitionResult> localInterpreter, RecognitionInterpreter<CloudRecognitionResult> cloudInterpreter, 
            InterpretedRecognitionCombiner combiner, Listener listener)
    {
        Checker.checkNotNull("audioSource", audioSource);
        Checker.checkNotNull("scenario", scenario);
        Checker.checkNotNull("localInterpreter", localInterpreter);
        Checker.checkNotNull("cloudInterpreter", cloudInterpreter);
        Checker.checkNotNull("hybridCombiner", combiner);
        Checker.checkNotNull("listener", listener);
        RecogSpec recogSpec = scenario.getCloudRecogSpec();
        List voconContexts = scenario.getVoconContexts();
        // At least one side must be configured; a cloud spec with no VoCon contexts gives an
        // endpointing-only run.
        Checker.checkAnyNotNull("Cloud recognition spec and Vocon contexts", recogSpec, voconContexts);
        // The previous run is cancelled first so its callbacks no longer match session and its
        // pipes are released before new ones are built.
        cancel();
        final RecognitionSession recognitionSession = new RecognitionSession();
        // For example a scenario with a cloud spec and an empty context list gives true here, and
        // VoCon is then started with startSpeechDetection instead of startRecognition.
        recognitionSession.voconEndpointingOnly = voconContexts == null || voconContexts.isEmpty();
        session = recognitionSession;
        // The pipes must exist before either recognizer starts, since encodedAudio and
        // duplicatedAudio are handed to them below.
        setupAudioPipes(audioSource);
        if (recogSpec != null)
        {
            recognitionSession.cloudRecognizer = new CloudRecognizer(cloudServices);
            recognitionSession.cloudRecognizer.startRecognition(recogSpec, encodedAudio, new CloudRecognizer.Listener() {

                private void reportCloudError(CloudRecognitionError cloudError, InterpretException e)
                {
                    // A null cloudRecognizer means the cloud side was already closed, by an
                    // earlier callback, by cancel, or by VoCon deciding not to wait.
                    if (recognitionSession.cloudRecognizer == null)
                    {
                        Logger.error(VoconHybridRecognizer.this, "Got unexpected Cloud error");
                        return;
                    }
                    recognitionSession.cloudRecognizer = null;
                    // While VoCon is still recognizing, nothing is reported here; the VoCon
                    // callbacks later see the closed cloud side and finish the run.
                    if (!recognitionSession.voconActive || recognitionSession.voconEndpointingOnly)
                    {
                        releaseAudioPipes();
                        // A local interpretation alone is enough for a result; the error carrying
                        // both sides' failures is reported only when neither produced one.
                        if (recognitionSession.localInterpretation != null)
                        {
                            dispatchHybridResult(recognitionSession, recognitionSession.localInterpretation, null, combiner, listener);
                            return;
                        }
                        HybridRecognitionError error = new HybridRecognitionError();
                        error.setVoconError(recognitionSession.voconError);
                        error.setCloudError(cloudError);
                        error.setCloudException(e);
                        reportError(recognitionSession, error, listener);
                    }
                }

                public final void onError(CloudRecognitionError cloudError)
                {
                    reportCloudError(cloudError, null);
                }

                public final void onResult(CloudRecognitionResult cloudResult)
                {
                    if (recognitionSession.cloudRecognizer == null)
                    {
                        Logger.error(VoconHybridRecognizer.this, "Got unexpected Cloud result");
                        return;
                    }
                    try
                    {
                        // An interpretation failure is reported as a cloud error with the
                        // exception and no CloudRecognitionError.
                        recognitionSession.cloudInterpretation = cloudInterpreter.getInterpretedResult(cloudResult);
                        recognitionSession.updateRequiredList = cloudInterpreter.getUpdateRequiredList(cloudResult);
                    }
                    catch (InterpretException e)
                    {
                        reportCloudError(null, e);
                        return;
                    }
                    // cloudRecognizer stays set until interpretation succeeds, because
                    // reportCloudError treats a null cloudRecognizer as an unexpected callback.
                    recognitionSession.cloudRecognizer = null;
                    if (!recognitionSession.voconActive || recognitionSession.voconEndpointingOnly)
                    {
                        releaseAudioPipes();
                        dispatchHybridResult(recognitionSession, recognitionSession.localInterpretation, recognitionSession.cloudInterpretation, combiner, listener);
                    }
                }

                public final void onTransactionIdGenerated(String transactionId)
                {
                }
            });
            // If a cloud callback fired during its start and ended the session through
            // reportError, VoCon is not started.
            if (recognitionSession != session)
            {
                return;
            }
        }
        // In endpointing-only mode voconActive means only that end of speech has not yet been
        // seen; cloud callbacks dispatch at once because voconEndpointingOnly is true.
        if (recognitionSession.voconEndpointingOnly)
        {
            Logger.warn(this, "VoCon is only used for end-pointing in this recognition.");
            recognitionSession.voconActive = true;
            voconRecognizer.startSpeechDetection(duplicatedAudio, new SpeechDetectionListener() {

                public final void onEndOfSpeech()
                {
                    if (!recognitionSession.voconActive)
                    {
                        Logger.error(VoconHybridRecognizer.this, "Got unexpected Vocon end-of-speech");
                        return;
                    } else
                    {
                        // The VoCon side is closed and the audio disconnected before the cloud is
                        // asked to finish; its result or error callback then dispatches.
                        recognitionSession.voconActive = false;
                        voconRecognizer.stopListening();
                        releaseAudioPipes();
                        listener.onEndOfSpeech();
                        if (recognitionSession.cloudRecognizer != null)
                        {
                            recognitionSession.cloudRecognizer.processResult();
                        }
                        return;
                    }
                }

                public final void onStartOfSpeech()
                {
                    listener.onStartOfSpeech();
                }
            });
            return;
        } else
        {
            // One VoCon result is expected per context; results are decided once that many have
            // arrived.
            final int size = voconContexts.size();
            final ArrayList voconResults = new ArrayList();
            recognitionSession.voconActive = true;
            voconRecognizer.startRecognition(duplicatedAudio, voconContexts, new SpeechDetectionListener() {

                // End of speech stops listening and releases the pipes but leaves voconActive set,
                // since VoCon results for the contexts are still to come.
                public final void onEndOfSpeech()
                {
                    voconRecognizer.stopListening();
                    releaseAudioPipes();
                    listener.onEndOfSpeech();
                }

                public final void onStartOfSpeech()
                {
                    listener.onStartOfSpeech();
                }
            }, null, new VoconRecognizer.ResultListener() {

                public final void onError(VoconError voconError)
                {
                    reportVoconError(voconError, null);
                }

                public final void onResult(VoconResult voconResult)
                {
                    if (!recognitionSession.voconActive)
                    {
                        Logger.error(VoconHybridRecognizer.this, "Got unexpected Vocon result");
                        return;
                    }
                    voconResults.add(voconResult);
                    if (voconResults.size() >= size)
                    {
                        // Pick the non-table result with the highest confidence
                        VoconResult best = null;
                        // Same selection as in VoconArbitrationListener: a later result wins ties
                        // and a negative confidence is never chosen.
                        int bestConfidence = 0;
                        for (VoconResult result : (List<VoconResult>) voconResults)
                        {
                            if (result.getResultType() == VoconResult.ResultType.TABLE)
                            {
                                continue;
                            }
                            int confidence = result.getConfidence();
                            (new StringBuilder("Current confidence: ")).append(confidence).append(" ,last best confidence: ").append(bestConfidence);
                            if (confidence >= bestConfidence)
                            {
                                bestConfidence = confidence;
                                best = result;
                            }
                        }
                        if (best != null)
                        {
                            try
                            {
                                // A failed local interpretation is handled like a VoCon error,
                                // with the exception attached instead of a VoconError.
                                recognitionSession.localInterpretation = localInterpreter.getInterpretedResult(best);
                            }
                            catch (InterpretException e)
                            {
                                reportVoconError(null, e);
                                return;
                            }
                            if (recognitionSession.cloudRecognizer != null)
                            {
                                ArrayList params = new ArrayList(3);
                                // processForCloud returns false when the cloud result is not
                                // wanted; the cloud recognizer is then dropped so the local
                                // interpretation is dispatched right away and later cloud
                                // callbacks are logged as unexpected.
                                boolean waitForCloudResult = localInterpreter.processForCloud(best, params);
                                for (Param param : (List<Param>) params)
                                {
                                    recognitionSession.cloudRecognizer.sendParam(param);
                                }
                                recognitionSession.cloudRecognizer.processResult();
                                if (!waitForCloudResult)
                                {
                                    recognitionSession.cloudRecognizer = null;
                                }
                            }
                        }
                        else if (recognitionSession.cloudRecognizer != null)
                        {
                            recognitionSession.cloudRecognizer.processResult();
                        }
                        recognitionSession.voconActive = false;
                        // If the cloud is still open, its onResult or reportCloudError finishes
                        // the run once the cloud is done.
                        if (recognitionSession.cloudRecognizer == null)
                        {
                            releaseAudioPipes();
                            dispatchHybridResult(recognitionSession, recognitionSession.localInterpretation, recognitionSession.cloudInterpretation, combiner, listener);
                        }
                    }
                }

                private void reportVoconError(VoconError voconError, InterpretException e)
                {
                    if (!recognitionSession.voconActive)
                    {
                        Logger.error(VoconHybridRecognizer.this, "Got unexpected Vocon error");
                        return;
                    }
                    recognitionSession.voconActive = false;
                    releaseAudioPipes();
                    // With no cloud outstanding, the VoCon failure ends the session, and a stored
                    // cloud interpretation is still reported as a result. Otherwise it
                    // is stored and the cloud is asked to finish. The cloud callback then reports
                    // a result or an error carrying both failures.
                    if (recognitionSession.cloudRecognizer == null)
                    {
                        if (recognitionSession.cloudInterpretation != null)
                        {
                            dispatchHybridResult(recognitionSession, recognitionSession.localInterpretation, recognitionSession.cloudInterpretation, combiner, listener);
                            return;
                        }
                        HybridRecognitionError error = new HybridRecognitionError();
                        error.setVoconError(voconError);
                        error.setVoconException(e);
                        reportError(recognitionSession, error, listener);
                        return;
                    } else
                    {
                        recognitionSession.voconError = voconError;
                        recognitionSession.cloudRecognizer.processResult();
                        return;
                    }
                }
            });
            return;
        }
    }

    /**
     * Composite variant: every cloud result, partial or final, is kept in session.cloudResults,
     * and the VoCon side is handled by VoconArbitrationListener with the given interpreter.
     */
    @Override
    public final void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario, RecognitionInterpreter<LocalRecognitionResult> interpreter, Listener listener)
    {
        Checker.checkNotNull("audioSource", audioSource);
        Checker.checkNotNull("scenario", scenario);
        Checker.checkNotNull("localArbitrationInterpreter", interpreter);
        Checker.checkNotNull("listener", listener);
        RecogSpec recogSpec = scenario.getCloudRecogSpec();
        List voconContexts = scenario.getVoconContexts();
        Checker.checkAnyNotNull("Cloud recognition spec and Vocon contexts", recogSpec, voconContexts);
        cancel();
        final RecognitionSession recognitionSession = new RecognitionSession();
        // Only this variant creates cloudResults; the interpreted variant leaves it null.
        recognitionSession.cloudResults = new ArrayList<>();
        recognitionSession.voconEndpointingOnly = voconContexts == null || voconContexts.isEmpty();
        session = recognitionSession;
        setupAudioPipes(audioSource);
        if (recogSpec != null)
        {
            recognitionSession.cloudRecognizer = new CloudRecognizer(cloudServices);
            recognitionSession.cloudRecognizer.startRecognition(recogSpec, encodedAudio, new CloudRecognizer.Listener() {

                public final void onResult(CloudRecognitionResult cloudResult)
                {
                    if (recognitionSession.cloudRecognizer == null)
                    {
                        Logger.error(VoconHybridRecognizer.this, "Got unexpected Cloud result");
                        return;
                    }
                    recognitionSession.cloudResults.add(cloudResult);
                    // Only a final cloud result closes the cloud side; partial results keep it
                    // open.
                    if (cloudResult.isFinal())
                    {
                        recognitionSession.cloudRecognizer = null;
                    }
                    // Once VoCon is done, each cloud result is dispatched as it arrives. For
                    // example two partial results and a final one give three dispatches with
                    // isFinal false, false and true, and the pipes are released only at the last.
                    // While VoCon is still recognizing, the results accumulate and go out with the
                    // local result.
                    if (!recognitionSession.voconActive || recognitionSession.voconEndpointingOnly)
                    {
                        if (cloudResult.isFinal())
                        {
                            releaseAudioPipes();
                        }
                        dispatchCompositeResult(recognitionSession, recognitionSession.localResult, recognitionSession.cloudResults, recognitionSession.cloudError, cloudResult.isFinal(), listener);
                    }
                }

                public final void onError(CloudRecognitionError cloudError)
                {
                    if (recognitionSession.cloudRecognizer == null)
                    {
                        Logger.error(VoconHybridRecognizer.this, "Got unexpected Cloud error");
                        return;
                    }
                    // The error is kept on the session so a later dispatch from
                    // VoconArbitrationListener carries it with the local result.
                    recognitionSession.cloudError = cloudError;
                    recognitionSession.cloudRecognizer = null;
                    if (!recognitionSession.voconActive || recognitionSession.voconEndpointingOnly)
                    {
                        releaseAudioPipes();
                        // A chosen local result is still dispatched as final together with the
                        // cloud error; only with neither does the error report both failures.
                        if (recognitionSession.localResult != null)
                        {
                            dispatchCompositeResult(recognitionSession, recognitionSession.localResult, recognitionSession.cloudResults, recognitionSession.cloudError, true, listener);
                            return;
                        }
                        HybridRecognitionError error = new HybridRecognitionError();
                        error.setVoconError(recognitionSession.voconError);
                        error.setCloudError(cloudError);
                        reportError(recognitionSession, error, listener);
                    }
                }

                public final void onTransactionIdGenerated(String transactionId)
                {
                }
            });
        }
        // Stops VoCon from starting if a cloud callback during the cloud start ended or replaced
        // the session.
        if (recognitionSession != session)
        {
            return;
        }
        if (recognitionSession.voconEndpointingOnly)
        {
            Logger.warn(this, "VoCon is only used for end-pointing in this recognition.");
            recognitionSession.voconActive = true;
            voconRecognizer.startSpeechDetection(duplicatedAudio, new SpeechDetectionListener() {

                public final void onStartOfSpeech()
                {
                    listener.onStartOfSpeech();
                }

                public final void onEndOfSpeech()
                {
                    if (!recognitionSession.voconActive)
                    {
                        Logger.error(VoconHybridRecognizer.this, "Got unexpected Vocon end-of-speech");
                        return;
                    }
                    recognitionSession.voconActive = false;
                    voconRecognizer.stopListening();
                    releaseAudioPipes();
                    listener.onEndOfSpeech();
                    if (recognitionSession.cloudRecognizer != null)
                    {
                        recognitionSession.cloudRecognizer.processResult();
                    }
                }
            });
            return;
        }
        int size = voconContexts.size();
        // Shared with VoconArbitrationListener, which appends each VoCon result and decides once
        // size results are present.
        ArrayList voconResults = new ArrayList<>();
        recognitionSession.voconActive = true;
        voconRecognizer.startRecognition(duplicatedAudio, voconContexts, new SpeechDetectionListener() {

            public final void onStartOfSpeech()
            {
                listener.onStartOfSpeech();
            }

            public final void onEndOfSpeech()
            {
                voconRecognizer.stopListening();
                releaseAudioPipes();
                listener.onEndOfSpeech();
            }
        }, null, new VoconArbitrationListener(this, recognitionSession, voconResults, size, interpreter, listener));
    }

    @Override
    public final void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario, Listener listener)
    {
        Logger.error(this, "Method is not supported. See other startRecognition() methods.");
        throw new UnsupportedOperationException("Method is not supported. See other startRecognition() methods.");
    }

    @Override
    public final void stopRecognition()
    {
        // Stopping disconnects the audio for both sides. In endpointing-only mode no VoCon result
        // will follow, so the VoCon side is closed here and the cloud asked to finish; in full
        // mode voconActive stays set and VoCon results are still awaited.
        if (session != null)
        {
            voconRecognizer.stopListening();
            releaseAudioPipes();
            if (session.voconEndpointingOnly)
            {
                session.voconActive = false;
                if (session.cloudRecognizer != null)
                {
                    session.cloudRecognizer.processResult();
                }
            }
        }
    }

    @Override
    public final void cancel()
    {
        if (session != null)
        {
            // The old session object is cleared as well as the field, because callbacks still hold
            // it: a null cloudRecognizer makes cloud callbacks log and return, and the session
            // mismatch stops any dispatch.
            session.localInterpretation = null;
            session.cloudInterpretation = null;
            // The recognizer is kept in a local so it can be cancelled after the session no longer
            // refers to it.
            CloudRecognizer recognizer = session.cloudRecognizer;
            session.cloudRecognizer = null;
            session = null;
            voconRecognizer.cancelRecognition();
            if (recognizer != null)
            {
                recognizer.cancel();
            }
            releaseAudioPipes();
        }
    }

    private void setupAudioPipes(AudioSource<AudioChunk> audioSource)
    {
        // VoCon reads the duplicator directly while the encoder is chained on the duplicator for
        // the cloud; any previous chain is released first.
        releaseAudioPipes();
        duplicatorPipe = new DuplicatorPipe();
        duplicatorPipe.connectAudioSource(audioSource);
        duplicatedAudio = duplicatorPipe;
        speexEncoderPipe = new SpeexEncoderPipe();
        speexEncoderPipe.connectAudioSource(duplicatorPipe);
        encodedAudio = speexEncoderPipe;
    }

    final void releaseAudioPipes()
    {
        // Each pipe field is nulled after release, so the many callers that reach this from
        // different callbacks release a pipe only once.
        if (duplicatorPipe != null)
        {
            duplicatorPipe.disconnectAudioSource();
            duplicatorPipe = null;
        }
        if (speexEncoderPipe != null)
        {
            speexEncoderPipe.disconnectAudioSource();
            speexEncoderPipe.release();
            speexEncoderPipe = null;
        }
    }

    final void dispatchCompositeResult(RecognitionSession recognitionSession, LocalRecognitionResult localResult, List cloudResults, CloudRecognitionError cloudError, boolean isFinal, Listener listener)
    {
        // Results for a session that is no longer current are dropped; the task checks again on
        // delivery because session may change while it is pending.
        if (recognitionSession == session)
        {
            recognitionSession.pendingCallback = new CompositeResultTask(this, localResult, cloudResults, cloudError, recognitionSession, isFinal, listener);
            resultDispatcher.execute(session.pendingCallback);
        }
    }

    /**
     * The session is cleared and the listener notified only if it is still current.
     */
    final void reportError(RecognitionSession recognitionSession, HybridRecognitionError error, Listener listener)
    {
        if (recognitionSession == session)
        {
            // Clearing session first makes every later callback and pending task of this run a
            // no-op.
            session = null;
            listener.onError(error);
        }
    }

    final void dispatchHybridResult(RecognitionSession recognitionSession, InterpretedRecognition localInterpretation, InterpretedRecognition cloudInterpretation, InterpretedRecognitionCombiner combiner, Listener listener)
    {
        if (recognitionSession == session)
        {
            // Unlike composite dispatch, this task ends the session whenever it is delivered for
            // the current session.
            recognitionSession.pendingCallback = new VoconHybridResultTask(this, localInterpretation, cloudInterpretation, combiner, recognitionSession, listener);
            resultDispatcher.execute(session.pendingCallback);
        }
    }

    /**
     * Per-run state shared between the VoCon and cloud callbacks; each startRecognition makes a
     * new instance.
     */
    static final class RecognitionSession
    {

        /**
         * Non-null while a cloud result is still awaited; set to null when the cloud side closes
         * or VoCon decides not to wait.
         */
        CloudRecognizer cloudRecognizer;
        /**
         * True when the scenario had no VoCon contexts, so VoCon only reports start and end of
         * speech.
         */
        private boolean voconEndpointingOnly;
        /**
         * Best VoCon result in composite runs; null until decided or when none qualified.
         */
        LocalRecognitionResult localResult;
        List<CloudRecognitionResult> cloudResults;
        CloudRecognitionError cloudError;
        /**
         * Interpreted runs only; null when VoCon gave no usable result.
         */
        private InterpretedRecognition localInterpretation;
        private TaskRunner.Task<Pair<HybridRecognitionResult, HybridRecognitionError>> pendingCallback;
        /**
         * True from VoCon start until its results are decided, it fails, or end of speech ends an
         * endpointing-only run.
         */
        boolean voconActive;
        /**
         * VoCon error stored while the cloud was still open, so the cloud's error report can
         * include it.
         */
        VoconError voconError;
        private InterpretedRecognition cloudInterpretation;
        /**
         * Set from the cloud interpreter in interpreted runs; both result tasks pass it into their
         * result.
         */
        List<String> updateRequiredList;
    }
}
