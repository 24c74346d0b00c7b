/*
 * Runs one recognition at a time across the on-device VoCon recognizer and a cloud recognizer fed
 * from the same audio, and reports a single outcome to a HybridRecognizer.Listener.
 * startAudioPipeline splits the caller's source through a DuplicatorPipe: VoCon reads one branch
 * and the cloud reads a Speex-encoded branch. Each session is a RecognitionState that the VoCon
 * and cloud callbacks update, and whichever side finishes last reports, either directly through
 * reportComposite or, in the interpreter/combiner variant, through a CombinedResultCallback
 * started on the TaskRunner. currentSession marks the live session, and cancel() clears it
 * together with the session's cloudRecognizer and voconActive, so that callbacks arriving late
 * from an old session stop at their guards.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import android.util.Pair;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.DuplicatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.Param;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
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
import java.util.Iterator;
import java.util.List;

final class VoconCloudHybridRecognizer extends HybridRecognizer {
    /**
     * Used to build each session's CloudRecognizer and, in the combiner variant, to fetch the
     * transaction that cancel() puts into its cancellation error.
     */
    private final CloudServices cloudServices;
    private SpeexEncoderPipe speexEncoderPipe;
    /**
     * Same object as speexEncoderPipe, typed as the source handed to the cloud recognizer;
     * releaseAudioPipeline nulls the pipe but leaves this reference.
     */
    private AudioSource<AudioChunk> encodedSource;
    private final VoconRecognizer voconRecognizer;
    private DuplicatorPipe<AudioChunk> duplicatorPipe;
    /**
     * Same object as duplicatorPipe, typed as the source handed to VoCon for recognition or
     * end-pointing.
     */
    private AudioSource<AudioChunk> duplicatedSource;
    /**
     * Package-visible so CombinedResultCallback can compare and clear it; null whenever no
     * recognition is live.
     */
    RecognitionState currentSession;
    /**
     * Set only by the combiner variant when a cloud recognition starts; cancel() needs it to build
     * the cloud side of a cancellation error.
     */
    Transaction cloudTransaction;
    /**
     * Listener of the latest session, kept so cancel() can report a cancelled combination.
     */
    private Listener listener;
    /**
     * True from the moment a CombinedResultCallback is started until it delivers its outcome or
     * cancel() reports the cancellation.
     */
    boolean combinedPending;
    private final TaskRunner taskRunner;

    public VoconCloudHybridRecognizer(VoconRecognizer voconRecognizer, CloudServices cloudServices) {
        Checker.checkNotNull("voconRecognizer", voconRecognizer);
        Checker.checkNotNull("cloudServices", cloudServices);
        this.voconRecognizer = voconRecognizer;
        this.cloudServices = cloudServices;
        this.taskRunner = new TaskRunner();
    }

    @Override
    public final void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario, Listener listener) {
        // This overload is rejected outright; callers must use an overload that takes at least a
        // local interpreter.
        Logger.error(this, "Method is not supported. See other startRecognition() methods.");
        throw new UnsupportedOperationException("Method is not supported. See other startRecognition() methods.");
    }

    @Override
    public final void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario, RecognitionInterpreter<LocalRecognitionResult> localInterpreter, Listener listener) {
        // Raw-result variant: the listener gets CompositeRecognitionResult objects built from the
        // best VoCon result and every cloud result so far, possibly several times while partial
        // cloud results arrive.
        List contexts;
        final List<CloudRecognitionResult> cloudResults;
        List<VoconResult> voconResults;
        final RecognitionState session;
        Checker.checkNotNull("audioSource", audioSource);
        Checker.checkNotNull("scenario", scenario);
        Checker.checkNotNull("localArbitrationInterpreter", localInterpreter);
        Checker.checkNotNull("listener", listener);
        final RecogSpec recogSpec = scenario.getCloudRecogSpec();
        contexts = scenario.getVoconContexts();
        // At least one of the two must exist. With a spec and no contexts, VoCon only end-points;
        // with contexts and no spec, no cloud recognizer is created.
        Checker.checkAnyNotNull("Cloud recognition spec and Vocon contexts", recogSpec, contexts);
        // The previous session's recognizers and pipes are torn down before any new ones are
        // created.
        cancel();
        this.listener = listener;
        session = new RecognitionState();
        // The anonymous cloud listener and the session hold this same list, so results appended in
        // the callback are visible to reportComposite.
        cloudResults = new ArrayList();
        session.cloudResults = cloudResults;
        // Without VoCon contexts, VoCon only detects the end of speech
        session.endpointOnly = (contexts == null) || contexts.isEmpty();
        currentSession = session;
        // The pipeline must exist before either recognizer starts, because both read from its
        // sources.
        startAudioPipeline(audioSource);
        if (recogSpec != null) {
            session.cloudRecognizer = new CloudRecognizer(this.cloudServices);
            session.cloudRecognizer.startRecognition(recogSpec, this.encodedSource, new CloudRecognizer.Listener() {
                @Override
                public final void onResult(CloudRecognitionResult recogResult) {
                    // A null cloudRecognizer means the session was cancelled, the cloud already
                    // sent its final result, or VoCon decided not to wait for it.
                    if (session.cloudRecognizer == null) {
                        Logger.error(VoconCloudHybridRecognizer.this, "Got unexpected Cloud result");
                        return;
                    }
                    cloudResults.add(recogResult);
                    if (recogResult.isFinal()) {
                        // After the final result every further cloud callback for this session
                        // stops at the guard above.
                        session.cloudRecognizer = null;
                    }
                    // While VoCon still owes a result, the cloud results are only collected here;
                    // VoCon's onResult then reports them if the cloud is done, or asks the cloud
                    // to finish so this callback reports later.
                    if ((!session.voconActive || session.endpointOnly)) {
                        if (recogResult.isFinal()) {
                            VoconCloudHybridRecognizer.this.releaseAudioPipeline();
                        }
                        // A non-final result is reported as a partial composite and leaves the
                        // session current; only the final one ends it.
                        reportComposite(session, recogResult.isFinal(), listener);
                    }
                }

                @Override
                public final void onError(CloudRecognitionError cloudRecogError) {
                    if (session.cloudRecognizer == null) {
                        Logger.error(VoconCloudHybridRecognizer.this, "Got unexpected Cloud error");
                        return;
                    }
                    session.cloudError = cloudRecogError;
                    session.cloudRecognizer = null;
                    // Same waiting rule as onResult: with VoCon still busy, only the stored
                    // cloudError remains, and VoCon's callbacks finish the session.
                    if ((!session.voconActive || session.endpointOnly)) {
                        VoconCloudHybridRecognizer.this.releaseAudioPipeline();
                        // A local result already present is still reported as a composite, which
                        // carries the stored cloudError.
                        if (session.localResult != null) {
                            reportComposite(session, true, listener);
                            return;
                        }
                        HybridRecognitionError hybridRecogError = new HybridRecognitionError();
                        // session.voconError is non-null only if VoCon failed earlier while the
                        // cloud was still pending, so both failures reach the listener together.
                        hybridRecogError.setVoconError(session.voconError);
                        hybridRecogError.setCloudError(cloudRecogError);
                        // Shared state is cleared only if this session has not been replaced
                        // meanwhile.
                        if (session == VoconCloudHybridRecognizer.this.currentSession) {
                            VoconCloudHybridRecognizer.this.currentSession = null;
                            VoconCloudHybridRecognizer.this.cloudTransaction = null;
                        }
                        listener.onError(hybridRecogError);
                    }
                }

                @Override
                public final void onTransactionIdGenerated(String transactionID) {
                }
            });
        }
        // Stops here if the session was ended or replaced while the cloud side was starting.
        if (session != this.currentSession) {
            return;
        } else if (session.endpointOnly) {
            Logger.warn(this, "VoCon is only used for end-pointing in this recognition.");
            startEndpointing(session);
        } else {
            // VoCon results are collected until there are at least as many as there are contexts;
            // only then is a best result chosen.
            final int contextCount = contexts.size();
            voconResults = new ArrayList<VoconResult>();
            session.voconActive = true;
            voconRecognizer.startRecognition(duplicatedSource, contexts, new SpeechDetectionListener() {
                        @Override
                        public final void onStartOfSpeech() {
                            listener.onStartOfSpeech();
                        }

                        @Override
                        public final void onEndOfSpeech() {
                            // Releasing the pipes at end of speech also stops audio reaching the
                            // cloud; the VoCon results and the cloud answer still arrive
                            // afterwards through the callbacks.
                            VoconCloudHybridRecognizer.this.voconRecognizer.stopListening();
                            VoconCloudHybridRecognizer.this.releaseAudioPipeline();
                            listener.onEndOfSpeech();
                        }
                    },
                    null, new VoconRecognizer.ResultListener() {
                        @Override
                        public final void onResult(VoconResult voconResult) {
                            if (!session.voconActive) {
                                Logger.error(VoconCloudHybridRecognizer.this, "Got unexpected Vocon result");
                                return;
                            }
                            voconResults.add(voconResult);
                            if (voconResults.size() >= contextCount) {
                                int lastConfidence;
                                Iterator<VoconResult> iterator;
                                VoconResult bestResult;
                                int confidence;
                                // Picks the non-TABLE result with the highest confidence, and ties
                                // go to the later one because only a strictly lower value keeps
                                // the earlier best. Example: confidences 40, 70, 70 give best =
                                // the third result; 70, 40 keep the first. If every result is a
                                // TABLE, bestResult stays null.
                                lastConfidence = -1;
                                iterator = voconResults.iterator();
                                bestResult = null;
                                VoconResult candidate;
                                while (iterator.hasNext()) {
                                    candidate = iterator.next();
                                    if (candidate.getResultType() != VoconResult.ResultType.TABLE) {
                                        confidence = candidate.getConfidence();
                                        new StringBuilder("Current confidence: ").append(confidence).append(" ,last best confidence: ").append(lastConfidence);
                                        if (confidence < lastConfidence) {
                                            candidate = bestResult;
                                            confidence = lastConfidence;
                                        }
                                        lastConfidence = confidence;
                                        bestResult = candidate;
                                    }
                                }
                                if (bestResult != null) {
                                    session.localResult = bestResult;
                                    if (session.cloudRecognizer != null) {
                                        List<DataParam> params;
                                        boolean waitForCloudResult;
                                        params = new ArrayList<DataParam>(3);
                                        // The interpreter fills params for the cloud and says
                                        // whether the cloud's answer is still needed; the params
                                        // are sent before processResult so the cloud finishes with
                                        // them.
                                        waitForCloudResult = localInterpreter.processForCloud(bestResult, params);
                                        for (Param p : params) {
                                            session.cloudRecognizer.sendParam(p);
                                        }
                                        session.cloudRecognizer.processResult();
                                        new StringBuilder("Wait for cloud result: ").append(waitForCloudResult ? "Yes" : "No");
                                        if (!waitForCloudResult) {
                                            // Not waiting: dropping the recognizer makes any later
                                            // cloud callback stop at its guard, and the report
                                            // happens below.
                                            session.cloudRecognizer = null;
                                        }
                                    }
                                } else if (session.cloudRecognizer != null) {
                                    // With no usable VoCon result the cloud is still asked to
                                    // finish, and its callback reports because voconActive is
                                    // cleared next.
                                    session.cloudRecognizer.processResult();
                                }
                                // From here on the cloud callbacks report by themselves, since
                                // they report only while VoCon is not active.
                                session.voconActive = false;
                                // Nothing more is expected from the cloud, so the session ends now
                                // with the local result and any cloud results collected.
                                if (session.cloudRecognizer == null) {
                                    VoconCloudHybridRecognizer.this.releaseAudioPipeline();
                                    reportComposite(session, true, listener);
                                }
                            }
                        }

                        @Override
                        public final void onError(VoconError voconError) {
                            if (!session.voconActive) {
                                Logger.error(VoconCloudHybridRecognizer.this, "Got unexpected Vocon error");
                            } else {
                                session.voconActive = false;
                                VoconCloudHybridRecognizer.this.releaseAudioPipeline();
                                // Without a pending cloud answer, the cloud results already
                                // received, or else the error, are reported now.
                                // Otherwise it is stored and the cloud is asked to finish, and the
                                // cloud callback reports it together with any cloud outcome.
                                if (session.cloudRecognizer == null && !session.cloudResults.isEmpty()) {
                                    reportComposite(session, true, listener);
                                } else if (session.cloudRecognizer == null) {
                                    HybridRecognitionError hybridRecogError = new HybridRecognitionError();
                                    hybridRecogError.setVoconError(voconError);
                                    // No interpretation is run in this variant, so there is no
                                    // local interpretation exception.
                                    hybridRecogError.setLocalInterpretException(null);
                                    if (session == VoconCloudHybridRecognizer.this.currentSession) {
                                        VoconCloudHybridRecognizer.this.currentSession = null;
                                        VoconCloudHybridRecognizer.this.cloudTransaction = null;
                                    }
                                    listener.onError(hybridRecogError);
                                } else {
                                    session.voconError = voconError;
                                    session.cloudRecognizer.processResult();
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public final void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario, RecognitionInterpreter<LocalRecognitionResult> localInterpreter, RecognitionInterpreter<CloudRecognitionResult> cloudInterpreter, InterpretedRecognitionCombiner hybridCombiner, Listener listener) {
        List contexts = null;
        RecogSpec recogSpec;
        final RecognitionState session;
        Checker.checkNotNull("audioSource", audioSource);
        Checker.checkNotNull("scenario", scenario);
        Checker.checkNotNull("localInterpreter", localInterpreter);
        Checker.checkNotNull("cloudInterpreter", cloudInterpreter);
        Checker.checkNotNull("hybridCombiner", hybridCombiner);
        Checker.checkNotNull("listener", listener);
        recogSpec = scenario.getCloudRecogSpec();
        contexts = scenario.getVoconContexts();
        Checker.checkAnyNotNull("Cloud recognition spec and Vocon contexts", recogSpec, contexts);
        cancel();
        this.listener = listener;
        session = new RecognitionState();
        session.endpointOnly = (contexts == null) || contexts.isEmpty();
        currentSession = session;
        startAudioPipeline(audioSource);
        if (recogSpec != null) {
            session.cloudRecognizer = new CloudRecognizer(this.cloudServices);
            session.cloudRecognizer.startRecognition(recogSpec, this.encodedSource, new CloudRecognizer.Listener() {
                @Override
                public final void onResult(CloudRecognitionResult cloudResult) {
                    // Same guard as the raw variant: null means cancelled, already answered, or no
                    // longer awaited by VoCon.
                    if (session.cloudRecognizer == null) {
                        Logger.error(VoconCloudHybridRecognizer.this, "Got unexpected Cloud result");
                    } else {
                        try {
                            // An interpretation failure is handled like a cloud error carrying the
                            // exception instead of a CloudRecognitionError.
                            session.cloudInterpretation = cloudInterpreter.getInterpretedResult(cloudResult);
                            session.updateRequiredList = cloudInterpreter.getUpdateRequiredList(cloudResult);
                        } catch (InterpretException e) {
                            // cloudRecognizer is still set here, so the guard in handleCloudError
                            // lets the failure through.
                            handleCloudError(null, e);
                            return;
                        }
                        // Any later cloud callback for this session stops at the guard above.
                        session.cloudRecognizer = null;
                        // While VoCon is still recognizing, the interpretation waits in the
                        // session and VoCon's onResult or error handler starts the combination.
                        if ((!session.voconActive || session.endpointOnly)) {
                            VoconCloudHybridRecognizer.this.releaseAudioPipeline();
                            if (session == VoconCloudHybridRecognizer.this.currentSession) {
                                session.combinedCallback = new CombinedResultCallback(VoconCloudHybridRecognizer.this,
                                        session.localInterpretation, session.cloudInterpretation, hybridCombiner, session,
                                        listener);
                                // The flag is set before starting the task, so that a task whose
                                // onComputed runs before start returns still finds it set and
                                // clears it, and cancel() in between can report the cancellation.
                                VoconCloudHybridRecognizer.this.combinedPending = true;
                                VoconCloudHybridRecognizer.this.taskRunner.start(currentSession.combinedCallback);
                            }
                        }
                    }
                }

                @Override
                public final void onError(CloudRecognitionError cloudRecogError) {
                    handleCloudError(cloudRecogError, null);
                }

                // Shared by cloud errors and cloud interpretation failures; exactly one of the two
                // arguments is non-null.
                private void handleCloudError(CloudRecognitionError cloudRecogError, InterpretException interpretException) {
                    if (session.cloudRecognizer == null) {
                        Logger.error(VoconCloudHybridRecognizer.this, "Got unexpected Cloud error");
                        return;
                    }
                    session.cloudRecognizer = null;
                    if ((!session.voconActive || session.endpointOnly)) {
                        VoconCloudHybridRecognizer.this.releaseAudioPipeline();
                        // A local interpretation already present is combined with a null cloud
                        // interpretation instead of reporting an error.
                        if (session.localInterpretation != null) {
                            if (session == VoconCloudHybridRecognizer.this.currentSession) {
                                session.combinedCallback = new CombinedResultCallback(VoconCloudHybridRecognizer.this,
                                        session.localInterpretation, null, hybridCombiner, session,
                                        listener);
                                VoconCloudHybridRecognizer.this.combinedPending = true;
                                VoconCloudHybridRecognizer.this.taskRunner.start(currentSession.combinedCallback);
                            }
                            return;
                        }
                        HybridRecognitionError hybridRecogError = new HybridRecognitionError();
                        // Carries a VoCon error stored earlier while the cloud was pending, so
                        // every failure of the session reaches the listener.
                        hybridRecogError.setVoconError(session.voconError);
                        hybridRecogError.setCloudError(cloudRecogError);
                        hybridRecogError.setCloudInterpretException(interpretException);
                        if (session == VoconCloudHybridRecognizer.this.currentSession) {
                            VoconCloudHybridRecognizer.this.currentSession = null;
                            VoconCloudHybridRecognizer.this.cloudTransaction = null;
                        }
                        listener.onError(hybridRecogError);
                    }
                }

                @Override
                public final void onTransactionIdGenerated(String transactionID) {
                }
            });
            // Fetched right after the cloud start; cancel() reports a cancelled combination only
            // while this is non-null, so a session without a cloud spec gets no cancellation
            // report.
            this.cloudTransaction = this.cloudServices.currentTransaction();
        }
        if (session != this.currentSession) {
            return;
        } else if (session.endpointOnly) {
            Logger.warn(this, "VoCon is only used for end-pointing in this recognition.");
            startEndpointing(session);
        } else {
            // Same counting rule as the raw variant: choose the best once at least one result per
            // context has arrived.
            final int contextCount = contexts.size();
            final List<VoconResult> results = new ArrayList<VoconResult>();
            session.voconActive = true;
            this.voconRecognizer.startRecognition(this.duplicatedSource, contexts, new SpeechDetectionListener() {
                        @Override
                        public final void onStartOfSpeech() {
                            listener.onStartOfSpeech();
                        }

                        @Override
                        public final void onEndOfSpeech() {
                            VoconCloudHybridRecognizer.this.voconRecognizer.stopListening();
                            VoconCloudHybridRecognizer.this.releaseAudioPipeline();
                            listener.onEndOfSpeech();
                        }
                    },
                    null, new VoconRecognizer.ResultListener() {
                        @Override
                        public final void onResult(VoconResult voconResult) {
                            if (!session.voconActive) {
                                Logger.error(VoconCloudHybridRecognizer.this, "Got unexpected Vocon result");
                                return;
                            }
                            results.add(voconResult);
                            if (results.size() >= contextCount) {
                                int lastConfidence;
                                Iterator<VoconResult> iterator;
                                VoconResult bestResult;
                                int confidence;
                                lastConfidence = -1;
                                iterator = results.iterator();
                                bestResult = null;
                                VoconResult candidate;
                                // Same selection as the raw variant: highest-confidence non-TABLE
                                // result, ties to the later one.
                                while (iterator.hasNext()) {
                                    candidate = iterator.next();
                                    if (candidate.getResultType() != VoconResult.ResultType.TABLE) {
                                        confidence = candidate.getConfidence();
                                        new StringBuilder("Current confidence: ").append(confidence)
                                                .append(" ,last best confidence: ").append(lastConfidence);
                                        if (confidence < lastConfidence) {
                                            candidate = bestResult;
                                            confidence = lastConfidence;
                                        }
                                        lastConfidence = confidence;
                                        bestResult = candidate;
                                    }
                                }
                                if (bestResult != null) {
                                    try {
                                        // A local interpretation failure goes through
                                        // handleVoconError, which sees voconActive still true and
                                        // so handles it.
                                        session.localInterpretation = localInterpreter.getInterpretedResult(bestResult);
                                    } catch (InterpretException e) {
                                        handleVoconError(null, e);
                                        return;
                                    }
                                    if (session.cloudRecognizer != null) {
                                        List<DataParam> params = new ArrayList<DataParam>(3);
                                        // processForCloud decides what the cloud receives and
                                        // whether its answer still matters; the params are sent
                                        // before processResult so the cloud finishes with them.
                                        boolean waitForCloudResult = localInterpreter.processForCloud(bestResult, params);
                                        for (Param p : params) {
                                            session.cloudRecognizer.sendParam(p);
                                        }
                                        session.cloudRecognizer.processResult();
                                        new StringBuilder("Wait for cloud result: ").append(waitForCloudResult ? "Yes" : "No");
                                        if (!waitForCloudResult) {
                                            // Not waiting: the cloud side is treated as done, and
                                            // its later callbacks stop at their guard.
                                            session.cloudRecognizer = null;
                                        }
                                    }
                                } else if (session.cloudRecognizer != null) {
                                    // No usable VoCon result: the cloud is asked to finish and its
                                    // callback starts the combination with a null local
                                    // interpretation.
                                    session.cloudRecognizer.processResult();
                                }
                                session.voconActive = false;
                                // The cloud is done, so the combination starts now;
                                // cloudInterpretation may still be null if the cloud was not
                                // awaited.
                                if (session.cloudRecognizer == null) {
                                    VoconCloudHybridRecognizer.this.releaseAudioPipeline();
                                    if (session == VoconCloudHybridRecognizer.this.currentSession) {
                                        session.combinedCallback = new CombinedResultCallback(VoconCloudHybridRecognizer.this,
                                                session.localInterpretation, session.cloudInterpretation, hybridCombiner, session,
                                                listener);
                                        VoconCloudHybridRecognizer.this.combinedPending = true;
                                        VoconCloudHybridRecognizer.this.taskRunner.start(currentSession.combinedCallback);
                                    }
                                }
                            }
                        }

                        @Override
                        public final void onError(VoconError voconError) {
                            handleVoconError(voconError, null);
                        }

                        // Shared by VoCon errors and local interpretation failures; exactly one
                        // argument is non-null.
                        private void handleVoconError(VoconError voconError, InterpretException interpretException) {
                            if (!session.voconActive) {
                                Logger.error(VoconCloudHybridRecognizer.this, "Got unexpected Vocon error");
                                return;
                            }
                            // Cleared first so the cloud callbacks, which report only while VoCon
                            // is inactive, can finish the session.
                            session.voconActive = false;
                            VoconCloudHybridRecognizer.this.releaseAudioPipeline();
                            // A cloud interpretation already received is still combined and reported.
                            if (session.cloudRecognizer == null && session.cloudInterpretation != null) {
                                if (session == VoconCloudHybridRecognizer.this.currentSession) {
                                    session.combinedCallback = new CombinedResultCallback(VoconCloudHybridRecognizer.this,
                                            session.localInterpretation, session.cloudInterpretation, hybridCombiner, session,
                                            listener);
                                    VoconCloudHybridRecognizer.this.combinedPending = true;
                                    VoconCloudHybridRecognizer.this.taskRunner.start(currentSession.combinedCallback);
                                }
                                return;
                            }
                            // Neither side has a result and nothing more is coming from the cloud,
                            // so the session ends with an error.
                            if (session.cloudRecognizer == null) {
                                HybridRecognitionError hybridRecogError = new HybridRecognitionError();
                                hybridRecogError.setVoconError(voconError);
                                hybridRecogError.setLocalInterpretException(interpretException);
                                if (session == VoconCloudHybridRecognizer.this.currentSession) {
                                    VoconCloudHybridRecognizer.this.currentSession = null;
                                    VoconCloudHybridRecognizer.this.cloudTransaction = null;
                                }
                                listener.onError(hybridRecogError);
                                return;
                            }
                            // The cloud is still pending: the error is stored for
                            // handleCloudError, and the cloud is asked to finish so that its
                            // callback combines or reports.
                            session.voconError = voconError;
                            session.cloudRecognizer.processResult();
                        }
                    });
        }
    }

    @Override
    public final void stopRecognition() {
        // Stops the audio for the live session. In end-pointing mode VoCon has no result to
        // deliver, so VoCon is marked done and the cloud is asked to finish here; otherwise
        // VoCon's result or error callback finishes the session.
        if (this.currentSession != null) {
            this.voconRecognizer.stopListening();
            releaseAudioPipeline();
            if (this.currentSession.endpointOnly) {
                this.currentSession.voconActive = false;
                if (this.currentSession.cloudRecognizer != null) {
                    this.currentSession.cloudRecognizer.processResult();
                }
            }
        }
    }

    @Override
    public final void cancel() {
        // Does nothing without a live session, so a combination whose onComputed already cleared
        // currentSession is not reported twice.
        if (this.currentSession != null) {
            this.currentSession.localInterpretation = null;
            this.currentSession.cloudInterpretation = null;
            // Kept in a local so the recognizer can still be cancelled after the session field is
            // cleared.
            final CloudRecognizer toCancel = this.currentSession.cloudRecognizer;
            // The cancelled session's own callbacks then hit their guards and neither report nor
            // release the next session's pipes.
            this.currentSession.cloudRecognizer = null;
            this.currentSession.voconActive = false;
            this.currentSession = null;
            // VoCon is cancelled whether or not it was still active.
            this.voconRecognizer.cancelRecognition();
            if (toCancel != null) {
                toCancel.cancel();
            }
            releaseAudioPipeline();
            // A combination still running in the background is reported as cancelled
            if (this.combinedPending && this.cloudTransaction != null) {
                HybridRecognitionError hybridRecogError = new HybridRecognitionError();
                hybridRecogError.setVoconError(new VoconError(VoconError.Reason.CANCELED));
                // The cloud half of the cancellation error is built from the session's
                // transaction, which is why this branch requires cloudTransaction.
                hybridRecogError.setCloudError((new CloudRecognitionError(new TransactionError(this.cloudTransaction, TransactionError.CANCELED))));
                if (this.listener != null) {
                    this.listener.onError(hybridRecogError);
                }
                this.cloudTransaction = null;
                // The pending task does not report again because its session is no longer current.
                this.combinedPending = false;
                return;
            }
            // No combination was pending, so the listener hears nothing from this cancellation.
            this.cloudTransaction = null;
            this.combinedPending = false;
        }
    }

    private void startAudioPipeline(AudioSource<AudioChunk> audioSource) {
        // Disconnects any pipes left from an earlier session before the new ones connect to the
        // caller's source.
        releaseAudioPipeline();
        this.duplicatorPipe = new DuplicatorPipe<AudioChunk>();
        this.duplicatorPipe.connectAudioSource(audioSource);
        this.duplicatedSource = this.duplicatorPipe;
        this.speexEncoderPipe = new SpeexEncoderPipe();
        // The encoder reads from the duplicator, not from the caller's source, so VoCon and the
        // cloud receive the same audio.
        this.speexEncoderPipe.connectAudioSource(this.duplicatorPipe);
        this.encodedSource = this.speexEncoderPipe;
    }

    /**
     * Reports the local result combined with the cloud results received so far, if the session is
     * still current. The session ends when sessionDone, or when combining fails.
     */
    private void reportComposite(RecognitionState session, boolean sessionDone, Listener listener) {
        if (session != this.currentSession) {
            return;
        }
        Pair<HybridRecognitionResult, HybridRecognitionError> compositePair;
        // A copy, so cloud results added later to session.cloudResults do not change the list
        // inside a result already handed to the listener.
        final List<CloudRecognitionResult> results = new ArrayList<CloudRecognitionResult>(session.cloudResults);
        try {
            // session.localResult may be null when VoCon produced no usable result; the
            // constructor may throw InterpretException.
            CompositeRecognitionResult compositeRecogResult = new CompositeRecognitionResult(session.localResult, results, session.cloudError, session.updateRequiredList);
            compositePair = new Pair<HybridRecognitionResult, HybridRecognitionError>(compositeRecogResult, null);
        } catch (InterpretException interpretException) {
            HybridRecognitionError hybridRecogError = new HybridRecognitionError();
            hybridRecogError.setCloudInterpretException(interpretException);
            hybridRecogError.setLocalInterpretException(interpretException);
            compositePair = new Pair<HybridRecognitionResult, HybridRecognitionError>(null, hybridRecogError);
        }
        // A failed combination ends the session even for a partial result, so later partial cloud
        // results stop at the check above. Clearing comes before the listener call so a
        // recognition started from the callback is not wiped.
        if (sessionDone || compositePair.first == null) {
            this.currentSession = null;
        }
        if (compositePair.first != null) {
            listener.onResult(compositePair.first);
        } else {
            listener.onError(compositePair.second);
        }
    }

    /**
     * Each pipe is null-checked and then nulled, so this can run several times per session from
     * end-of-speech, result, error, stop and cancel paths.
     */
    final void releaseAudioPipeline() {
        if (this.duplicatorPipe != null) {
            this.duplicatorPipe.disconnectAudioSource();
            this.duplicatorPipe = null;
        }
        if (this.speexEncoderPipe != null) {
            this.speexEncoderPipe.disconnectAudioSource();
            this.speexEncoderPipe.release();
            this.speexEncoderPipe = null;
        }
    }

    /**
     * Used when there are no VoCon contexts: VoCon only detects speech boundaries, and the cloud
     * produces the whole answer.
     */
    private void startEndpointing(final RecognitionState session) {
        session.voconActive = true;
        this.voconRecognizer.startSpeechDetection(this.duplicatedSource, new SpeechDetectionListener() {
            @Override
            public final void onStartOfSpeech() {
                listener.onStartOfSpeech();
            }

            @Override
            public final void onEndOfSpeech() {
                // voconActive is also cleared by stopRecognition and cancel, so a late
                // end-of-speech does not ask the cloud to finish a second time.
                if (!session.voconActive) {
                    Logger.error(VoconCloudHybridRecognizer.this, "Got unexpected Vocon end-of-speech");
                    return;
                }
                session.voconActive = false;
                voconRecognizer.stopListening();
                VoconCloudHybridRecognizer.this.releaseAudioPipeline();
                listener.onEndOfSpeech();
                // Null when there is no cloud recognition, when the session was cancelled, or when
                // the cloud has already answered.
                if (session.cloudRecognizer != null) {
                    session.cloudRecognizer.processResult();
                }
            }
        });
    }

    /**
     * Mutable state of one session, shared by its VoCon and cloud callbacks; only the outer class
     * creates it.
     */
    static final class RecognitionState {
        /**
         * True while VoCon still owes a result, an error or an end-of-speech for this session; the
         * cloud callbacks report only while it is false or while endpointOnly is set.
         */
        boolean voconActive;
        /**
         * Set when there are no VoCon contexts; the cloud callbacks then report without waiting
         * for VoCon.
         */
        private boolean endpointOnly;
        private TaskRunner.Task<Pair<HybridRecognitionResult, HybridRecognitionError>> combinedCallback;
        private InterpretedRecognition localInterpretation;
        private InterpretedRecognition cloudInterpretation;

        /**
         * Best VoCon result chosen in the raw-result variant; null if none was usable.
         */
        LocalRecognitionResult localResult;
        /**
         * Used only by the raw-result variant; it stays null in the combiner variant.
         */
        List<CloudRecognitionResult> cloudResults;
        /**
         * Non-null only while the cloud's answer is still awaited; setting it to null makes the
         * session ignore later cloud callbacks.
         */
        CloudRecognizer cloudRecognizer;
        /**
         * Stored when VoCon fails while the cloud is pending, so the cloud's error path can report
         * both failures together.
         */
        VoconError voconError;
        CloudRecognitionError cloudError;
        /**
         * Filled from the cloud interpreter in the combiner variant; the raw-result variant never
         * sets it and passes null to CompositeRecognitionResult.
         */
        List<String> updateRequiredList;

        private RecognitionState() {
        }
    }
}
