/*
 * Runs one speech recognition at a time on two engines fed from the same audio: the raw stream
 * goes to the local Elvis recognizer, and a Speex-encoded copy goes to a CloudRecognizer.
 * startRecognition cancels any previous run, builds a RecognitionState that every callback
 * captures, and wires the duplicator and encoder pipes. The Elvis and cloud callbacks record their
 * outcomes in that state. Once neither side is still awaited, one of them releases the pipes and
 * queues a HybridResultTask on the task runner, which combines the interpreted results and reports
 * to the listener. A callback compares its captured state with the state field, so a cancelled or
 * replaced run queues nothing.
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
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.elvis.ElvisError;
import com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer;
import com.ixnotec.dragon.toolkit.elvis.ElvisResult;
import com.ixnotec.dragon.toolkit.elvis.EndpointingParam;
import com.ixnotec.dragon.toolkit.grammar.Scenario;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;
import com.ixnotec.dragon.toolkit.recognition.RecognitionInterpreter;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.TaskRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The state field marks the recognition in progress, and startRecognition, stopRecognition and
 * cancel act on it. The asynchronous callbacks act on the RecognitionState they captured, so an
 * old callback can still update its own state object, but its result submission is skipped once a
 * newer run owns the field.
 */
final class HybridRecognizerImpl extends HybridRecognizer {

    /**
     * Per-recognition bookkeeping shared by the cloud and Elvis callbacks of one startRecognition
     * call; a fresh instance per call keeps callbacks of an earlier call from touching the current
     * run.
     */
    final static class RecognitionState {
        /**
         * True while Elvis is still expected to deliver its result. Outside end-pointing-only
         * mode, the cloud callbacks return early while this is set and leave the submission to the
         * Elvis result path.
         */
        private boolean listening;
        /**
         * Non-null only while a cloud outcome is still awaited. Callbacks that find it null log an
         * unexpected event and return, so setting it to null is how the code abandons the cloud
         * side.
         */
        private CloudRecognizer cloudRecognizer;
        private InterpretedRecognition cloudRecognition;
        /**
         * Elvis failure saved while the cloud is still pending; it is reported only if the cloud
         * then fails too.
         */
        private ElvisError elvisError;
        /**
         * Interpreted Elvis result; when present, a later cloud failure still yields a result
         * built from it alone.
         */
        private InterpretedRecognition localRecognition;
        /**
         * Set when the scenario has no Elvis constraints, for example a null or empty list; Elvis
         * then only detects speech start and end, and the cloud alone recognizes.
         */
        private boolean endpointingOnly;
        private TaskRunner.Task<Pair<HybridRecognitionResult, HybridRecognitionError>> pendingResult;
        /**
         * Update list from the cloud interpreter, read by HybridResultTask when it builds the
         * combined result.
         */
        List<String> updateRequiredList;
    }

    private final ElvisRecognizer elvisRecognizer;
    private final CloudServices cloudServices;
    private RecognitionInterpreter<LocalRecognitionResult> localInterpreter;
    private RecognitionInterpreter<CloudRecognitionResult> cloudInterpreter;
    private InterpretedRecognitionCombiner combiner;

    /**
     * Runs the HybridResultTask instances; delivery to the listener happens in the task's
     * onComputed.
     */
    private final TaskRunner taskQueue;

    /**
     * Recognition in progress, or null when idle. It is package-visible because HybridResultTask
     * compares it with its captured state and clears it on delivery.
     */
    RecognitionState state;
    /**
     * Splits the caller's audio so that Elvis reads it directly through recognitionSource while
     * the Speex encoder reads a copy.
     */
    private DuplicatorPipe<AudioChunk> audioDuplicator;
    private AudioSource<AudioChunk> recognitionSource;
    /**
     * Encodes the duplicated audio for the cloud recognizer, which reads it through encodedSource.
     */
    private SpeexEncoderPipe speexEncoder;
    private AudioSource<AudioChunk> encodedSource;

    /**
     * Stores the default interpreters and combiner that the three-argument startRecognition
     * forwards to the full overload.
     */
    @Deprecated
    public HybridRecognizerImpl(ElvisRecognizer elvisRecognizer, CloudServices cloudServices,
            RecognitionInterpreter<LocalRecognitionResult> elvisInterpreter,
            RecognitionInterpreter<CloudRecognitionResult> cloudInterpreter,
            InterpretedRecognitionCombiner hybridCombiner) {
        Checker.checkArgForNull("elvisRecognizer", elvisRecognizer);
        Checker.checkArgForNull("cloudServices", cloudServices);
        Checker.checkArgForNull("elvisInterpreter", elvisInterpreter);
        Checker.checkArgForNull("cloudInterpreter", cloudInterpreter);
        Checker.checkArgForNull("hybridCombiner", hybridCombiner);

        this.elvisRecognizer = elvisRecognizer;
        this.cloudServices = cloudServices;
        this.localInterpreter = elvisInterpreter;
        this.cloudInterpreter = cloudInterpreter;
        this.combiner = hybridCombiner;
        this.taskQueue = new TaskRunner();
        return;
    }

    /**
     * Leaves the default interpreters and combiner unset, so the three-argument startRecognition
     * forwards nulls into the full overload's null checks.
     */
    public HybridRecognizerImpl(ElvisRecognizer elvisRecognizer, CloudServices cloudServices) {
        Checker.checkArgForNull("elvisRecognizer", elvisRecognizer);
        Checker.checkArgForNull("cloudServices", cloudServices);

        this.elvisRecognizer = elvisRecognizer;
        this.cloudServices = cloudServices;
        this.taskQueue = new TaskRunner();
        return;
    }

    @Override
    public final void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario,
            Listener listener) {
        startRecognition(audioSource, scenario, localInterpreter, cloudInterpreter, combiner,
                listener);
    }

    @Override
    public final void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario,
            RecognitionInterpreter<LocalRecognitionResult> localInterpreter, Listener listener) {
        // This overload always logs and throws UnsupportedOperationException.
        String errorMsg = "Method is not supported. Use VoconHybridRecognizer instead.";
        Logger.error(this, errorMsg);
        throw new UnsupportedOperationException(errorMsg);
    }

    @Override
    public final void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario,
            final RecognitionInterpreter<LocalRecognitionResult> localInterpreter,
            final RecognitionInterpreter<CloudRecognitionResult> cloudInterpreter,
            final InterpretedRecognitionCombiner hybridCombiner, final Listener listener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("scenario", scenario);
        Checker.checkArgForNull("localInterpreter", localInterpreter);
        Checker.checkArgForNull("cloudInterpreter", cloudInterpreter);
        Checker.checkArgForNull("hybridCombiner", hybridCombiner);
        Checker.checkArgForNull("listener", listener);
        final RecogSpec cloudRecogSpec = scenario.getCloudRecogSpec();
        final List elvisConstraints = scenario.getElvisConstraints();
        // At least one engine must be configured. An empty, non-null constraint list together with
        // a cloud spec still passes and selects end-pointing-only mode.
        Checker.checkNotBothNull("Cloud recognition spec and Elvis constraints ", cloudRecogSpec,
                elvisConstraints);

        // Cancelling first detaches the previous state and stops both engines before the shared
        // pipes are rebuilt.
        cancel();

        final RecognitionState state = new RecognitionState();
        state.endpointingOnly = (elvisConstraints == null || elvisConstraints.isEmpty());
        this.state = state;

        // Drops pipes left over from a previous run that never reached a releasing callback.
        releasePipes();

        // Duplicate audio
        this.audioDuplicator = new DuplicatorPipe<AudioChunk>();
        this.audioDuplicator.connectAudioSource(audioSource);
        this.recognitionSource = this.audioDuplicator;

        this.speexEncoder = new SpeexEncoderPipe();
        // The encoder reads from the duplicator rather than from the original source, so both
        // engines receive the same chunks.
        this.speexEncoder.connectAudioSource(audioDuplicator);
        this.encodedSource = this.speexEncoder;

        if (cloudRecogSpec != null) {
            // Start cloud recognition
            state.cloudRecognizer = new CloudRecognizer(this.cloudServices);
            state.cloudRecognizer.startRecognition(cloudRecogSpec, this.encodedSource,
                    new CloudRecognizer.Listener() {
                        @Override
                        public void onResult(CloudRecognitionResult cloudResult) {
                            // A null recognizer means the cloud side was already abandoned, for
                            // example when Elvis finished with waitForCloud false, so this late
                            // result is discarded.
                            if (state.cloudRecognizer == null) {
                                Logger.error(HybridRecognizerImpl.this,
                                        "Got unexpected Cloud result");
                                return;
                            }

                            // Process result
                            try {
                                state.cloudRecognition = cloudInterpreter
                                        .getInterpretedResult(cloudResult);
                                state.updateRequiredList = cloudInterpreter
                                        .getUpdateRequiredList(cloudResult);
                            } catch (InterpretException e) {
                                // cloudRecognizer is still set at this point, so handleError
                                // treats the interpretation failure as a real cloud error rather
                                // than an unexpected one.
                                handleError(null, e);
                                return;
                            }
                            // Cleared only after interpretation has succeeded; this marks the
                            // cloud side done, so the Elvis paths will not wait for it.
                            state.cloudRecognizer = null;

                            // Cloud processing finished before Elvis stopped
                            if (state.listening && !state.endpointingOnly) {
                                // We do not need to stop Elvis: we'll just wait for Elvis to give us
                                // a result
                                return;
                            }

                            // Elvis has already stopped here, through its result, its error or
                            // end-of-speech in end-pointing-only mode, so the audio pipes are no
                            // longer needed.
                            releasePipes();

                            // Submit result for interpretation
                            if (state != HybridRecognizerImpl.this.state) {
                                // A cancelled or replaced run still records its result in its own
                                // state but queues nothing.
                                return;
                            }
                            // Example: Elvis returns with waitForCloud true, clears listening and
                            // returns; this cloud result then arrives, passes the listening check
                            // and queues a task carrying both recognitions.
                            HybridRecognizerImpl.this.state.pendingResult = new HybridResultTask(
                                    HybridRecognizerImpl.this, state.localRecognition,
                                    state.cloudRecognition, hybridCombiner, state, listener);
                            HybridRecognizerImpl.this.taskQueue
                                    .submit(HybridRecognizerImpl.this.state.pendingResult);
                        }

                        @Override
                        public void onError(CloudRecognitionError cloudError) {
                            handleError(cloudError, null);
                        }

                        private void handleError(CloudRecognitionError cloudError,
                                InterpretException interpretError) {
                            // Both onError and an interpretation failure land here; the guard
                            // rejects errors that arrive after the cloud side was abandoned.
                            if (state.cloudRecognizer == null) {
                                Logger.error(HybridRecognizerImpl.this, "Got unexpected Cloud error");
                                return;
                            }
                            state.cloudRecognizer = null;

                            // Cloud processing finished before Elvis stopped
                            if (state.listening && !state.endpointingOnly) {
                                // We do not need to stop Elvis: we'll just save this error for when
                                // Elvis gives a result
                                return;
                            }
                            releasePipes();

                            if (state.localRecognition != null) {
                                // We're here because there's a pending local result
                                // Submit result for interpretation
                                if (state != HybridRecognizerImpl.this.state) {
                                    return;
                                }
                                HybridRecognizerImpl.this.state.pendingResult = new HybridResultTask(
                                        HybridRecognizerImpl.this, state.localRecognition, null,
                                        hybridCombiner, state, listener);
                                HybridRecognizerImpl.this.taskQueue
                                        .submit(HybridRecognizerImpl.this.state.pendingResult);
                                return;
                            }

                            // Neither engine produced a result. The error carries the saved Elvis
                            // error, if any, plus whichever cloud error or interpretation
                            // exception caused this call.
                            HybridRecognitionError error = new HybridRecognitionError();
                            error.setElvisError(state.elvisError);
                            error.setCloudError(cloudError);
                            error.setCloudException(interpretError);
                            // The field is cleared only if this run is still current, so a newer
                            // recognition is not reset; the listener is notified either way.
                            if (state == HybridRecognizerImpl.this.state) {
                                HybridRecognizerImpl.this.state = null;
                            }
                            listener.onError(error);
                            return;
                        }

                        @Override
                        public void onTransactionIdGenerated(String transactionId) {
                            // The cloud transaction id is logged into the Elvis session only when
                            // Elvis actually recognizes.
                            if (!state.endpointingOnly) {
                                HybridRecognizerImpl.this.elvisRecognizer
                                        .logMiscInfo("NVCSessionId", transactionId);
                            }
                        }
                    });
        }

        if (state != this.state) {
            // If the cloud recognizer synchronously cancelled us
            return;
        }

        if (state.endpointingOnly) {
            Logger.warn(this, "Elvis is only used for end-pointing in this recognition.");
            // listening is set before detection starts, so an end-of-speech delivered during
            // startSpeechDetection still passes the guard.
            state.listening = true;
            EndpointingParam.Builder builder = new EndpointingParam.Builder();
            this.elvisRecognizer.startSpeechDetection(this.recognitionSource, builder.build(),
                        new SpeechDetectionListener() {
                        @Override
                        public void onStartOfSpeech() {
                            listener.onStartOfSpeech();
                        }

                        @Override
                        public void onEndOfSpeech() {
                            // Rejects a repeated end-of-speech, or one arriving after
                            // stopRecognition has already cleared listening.
                            if (!state.listening) {
                                Logger.error(HybridRecognizerImpl.this,
                                            "Got unexpected Elvis end-of-speech");
                                return;
                            }
                            state.listening = false;
                            HybridRecognizerImpl.this.elvisRecognizer.stopListening();
                            // Releasing the pipes cuts the encoded stream to the cloud. Calling
                            // processResult afterwards lets the cloud outcome arrive through the
                            // cloud listener, which then queues the cloud-only result.
                            releasePipes();

                            // Notify outside listener
                            listener.onEndOfSpeech();

                            // Stop cloud recognition as well
                            if (state.cloudRecognizer != null) {
                                state.cloudRecognizer.processResult();
                            }
                        }
                    }, null);
            // End-pointing-only runs stop here, and the Elvis recognition below is never started.
            return;
        }

        // Start Elvis recognition
        state.listening = true;
        this.elvisRecognizer.startRecognition(this.recognitionSource, elvisConstraints,
                new SpeechDetectionListener() {
                    @Override
                    public void onStartOfSpeech() {
                        listener.onStartOfSpeech();
                    }

                    @Override
                    public void onEndOfSpeech() {
                        // Stopping Elvis here does not end the run: listening stays true until
                        // onResult or onError, and the cloud is finished from onResult rather than
                        // from here.
                        HybridRecognizerImpl.this.elvisRecognizer.stopListening();

                        releasePipes();

                        // Notify outside listener
                        listener.onEndOfSpeech();
                    }
                }, null, new ElvisRecognizer.ResultListener() {
                    public void onResult(ElvisResult elvisResult) {
                        // Guards against a result that follows an Elvis error or a result that was
                        // already handled.
                        if (!state.listening) {
                            Logger.error(HybridRecognizerImpl.this,
                                    "Got unexpected Elvis result");
                            return;
                        }

                        // Process result
                        try {
                            state.localRecognition = localInterpreter
                                    .getInterpretedResult(elvisResult);
                        } catch (InterpretException e) {
                            // listening is still true here, so handleError accepts the failure
                            // instead of logging it as unexpected.
                            handleError(null, e);
                            return;
                        }

                        if (state.cloudRecognizer != null) {
                            // Decide if we should wait for cloud recognition
                            List<DataParam> cloudParams = new ArrayList<DataParam>(3);
                            // The interpreter decides whether the cloud answer is worth waiting
                            // for and may add data parameters. Those parameters are sent before
                            // processResult is called.
                            boolean waitForCloud = localInterpreter.processForCloud(elvisResult,
                                    cloudParams);
                            for (Param param : cloudParams) {
                                state.cloudRecognizer.sendParam(param);
                            }
                            state.cloudRecognizer.processResult();
                            if (!waitForCloud) {
                                // Abandons the cloud side: its later result or error finds
                                // cloudRecognizer null and is only logged.
                                state.cloudRecognizer = null;
                            }
                        }

                        // Cleared after the cloud decision, so a cloud result that arrives later
                        // sees that Elvis is done and queues the combined task itself.
                        state.listening = false;

                        if (state.cloudRecognizer != null) {
                            // Still waiting for the cloud to send a result
                            return;
                        }
                        // The cloud is now done or abandoned, so this path queues the task.
                        // cloudRecognition is non-null only if the cloud answered before Elvis.
                        releasePipes();

                        if (state != HybridRecognizerImpl.this.state) {
                            return;
                        }
                        HybridRecognizerImpl.this.state.pendingResult = new HybridResultTask(
                                HybridRecognizerImpl.this, state.localRecognition,
                                state.cloudRecognition, hybridCombiner, state, listener);
                        HybridRecognizerImpl.this.taskQueue
                                .submit(HybridRecognizerImpl.this.state.pendingResult);
                        return;
                    }

                    public void onError(ElvisError error) {
                        handleError(error, null);
                    }

                    private void handleError(ElvisError error, InterpretException exception) {
                        // Ignores errors once listening has been cleared by a result or by an
                        // earlier error.
                        if (!state.listening) {
                            Logger.error(HybridRecognizerImpl.this, "Got unexpected Elvis error");
                            return;
                        }
                        state.listening = false;
                        releasePipes();
                        if (state.cloudRecognizer != null) {
                            // Remember error and continue waiting for cloud
                            state.elvisError = error;
                            // The cloud is asked to finish so that its outcome decides the reply:
                            // a cloud result yields a task with no local recognition, and a cloud
                            // error yields an error that includes this saved Elvis error.
                            state.cloudRecognizer.processResult();
                            return;
                        }
                        // No cloud outcome is pending, so the Elvis error or interpretation
                        // exception is reported alone.
                        HybridRecognitionError recognitionError = new HybridRecognitionError();
                        recognitionError.setElvisError(error);
                        recognitionError.setElvisException(exception);

                        if (state == HybridRecognizerImpl.this.state) {
                            HybridRecognizerImpl.this.state = null;
                        }
                        listener.onError(recognitionError);
                        return;
                    }
                });
    }

    /**
     * Ends audio capture for the current run. In full mode the Elvis result listener still
     * finishes the run. In end-pointing-only mode no Elvis result will come, so listening is
     * cleared here and the cloud is asked to finish.
     */
    @Override
    public final void stopRecognition() {
        if (this.state != null) {
            this.elvisRecognizer.stopListening();
            releasePipes();
            if (this.state.endpointingOnly) {
                this.state.listening = false;
                if (this.state.cloudRecognizer != null) {
                    this.state.cloudRecognizer.processResult();
                }
            }
        }
    }

    /**
     * Detaches the state before cancelling the engines, so any callbacks these cancellations
     * trigger fail the state identity checks and queue nothing. The cloud recognizer is read first
     * because it is no longer reachable once state is null.
     */
    @Override
    public final void cancel() {
        if (this.state != null) {
            this.state.cloudRecognition = null;
            this.state.localRecognition = null;
            CloudRecognizer recognizer = this.state.cloudRecognizer;
            this.state = null;
            this.elvisRecognizer.cancelRecognition();
            if (recognizer != null) {
                recognizer.cancel();
            }
        }
    }

    /**
     * The null checks make repeated calls from the several callback paths do nothing after the
     * first. The encoder is released, while the duplicator is only disconnected.
     */
    private void releasePipes() {
        if (this.audioDuplicator != null) {
            this.audioDuplicator.disconnectAudioSource();
            this.audioDuplicator = null;
        }
        if (this.speexEncoder != null) {
            this.speexEncoder.disconnectAudioSource();
            this.speexEncoder.release();
            this.speexEncoder = null;
        }
    }
}
