package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.AudioEnergyCalculatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.EndPointerPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.StreamingFileRecorderSource;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

/**
 * Speech recognition object.
 * <p>
 * Prompts can be set for the different states of recognition: start of listening, end of listening, success, and
 * error (for example, voice prompts in a participant's native language). No prompt is played for a state unless one
 * has been set. To disable a prompt, set it to <code>null</code>. To set a prompt, see
 * {@link SKCloudRecognizer#setPrompt(int, SKPrompt) setPrompt}. For details on how to specify prompt resources, see
 * {@link SKPrompt}.
 * <p>
 * The recognition results and recognition errors are provided through a {@link Listener}. Volume updates can be accessed
 * using {@link SKCloudRecognizer#getAudioLevel() getAudioLevel}.
 * <p>
 * The user can stop listening and request a recognition result using the {@link #stopListening() stopListening}
 * method. Stop any current transactions and prevent future recognitions using the {@link #cancel() cancel} method.
 * 
 * @see SKPrompt
 */
public final class SKCloudRecognizer {
    private final CloudServices cloudServices;
    private final CloudRecognizer recognizer;
    private final RecorderSource<AudioChunk> recorderSource;
    private final AudioEnergyCalculatorPipe energyCalculator;
    private final SpeexEncoderPipe speexEncoder;
    private final RecogSpec recogSpec;
    private final int endPointerType;
    private final Listener listener;

    /**
     * started and finished only ever change from false to true. An instance runs at most one
     * recognition, and start() fails after either is set.
     */
    private boolean started;
    private boolean finished;
    /**
     * Created in start() only when endPointerType is not NONE, and null otherwise.
     */
    private EndPointerPipe endPointer;
    /**
     * Written from the energy callback and read by getAudioLevel(). Stays 0 until the first level
     * is computed.
     */
    private float audioLevel;

    /**
     * Reset by start() and set by the first stopListening(), which makes later calls return early.
     */
    private boolean listeningStopped;

    private SKPrompt startPrompt;
    private SKPrompt stopPrompt;
    private SKPrompt resultPrompt;
    private SKPrompt errorPrompt;

    /**
     * The one prompt whose completion is tracked. finish() cancels it, and the stop prompt
     * replaces it.
     */
    private SKPrompt currentPrompt;

    SKCloudRecognizer(final CloudServices cloudServices, final RecogSpec recogSpec,
            final int endPointerType, final String filename, final boolean reverseEndian,
            final Listener listener) {
        this.cloudServices = cloudServices;
        this.recognizer = new CloudRecognizer(this.cloudServices);

        // With no file name, audio comes from the microphone. Otherwise it is streamed from the
        // file. Both sources produce 16 kHz PCM.
        if (filename == null) {
            this.recorderSource = new MicrophoneRecorderSource(AudioType.PCM_16k);
        } else {
            this.recorderSource = new StreamingFileRecorderSource(AudioType.PCM_16k, filename, reverseEndian);
        }

        // Only the level is kept; the isSpeech flag is ignored.
        this.energyCalculator = new AudioEnergyCalculatorPipe(new AudioEnergyListener() {
            @Override
            public final void onEnergyLevelAvailable(final float audioLevel, final boolean isSpeech) {
                SKCloudRecognizer.this.audioLevel = audioLevel;
            }
        });

        this.speexEncoder = new SpeexEncoderPipe();

        this.recogSpec = recogSpec;
        this.endPointerType = endPointerType;
        this.listener = listener;
    }

    /**
     * Use these constants to specify which type of prompt will be selected for a particular task. To specify the actual
     * prompt, use {@link SKCloudRecognizer#setPrompt(int, SKPrompt) setPrompt}.
     */
    public static final class PromptTypes {
        /** The prompt to play when the recorder starts to listen. */
        public static final int START_LISTENING = 0;

        /** The prompt to play when the recorder stops listening. */
        public static final int STOP_LISTENING = 1;

        /**
         * The prompt to play when a recognition result is received, just before
         * {@link Listener#onResult(SKCloudRecognizer, CloudRecognitionResult) onResult} is called.
         */
        public static final int RESULT = 2;

        /**
         * The prompt to play when an error is returned while recognizing speech, just before
         * {@link Listener#onError(SKCloudRecognizer, CloudRecognitionError) onError} is called.
         */
        public static final int ERROR = 3;
    };

    /**
     * Sets the prompt for a particular recognition task.
     * <p>
     * Prompts will be overridden by subsequent calls to this method.
     * <p>
     * To specify special prompts for the different states of recognition (for example, voice prompts in a participant's
     * native language), use this method. To disable a prompt, set it to <code>null</code>. For details on how to specify
     * prompt resources, see {@link SKPrompt}.
     * 
     * @param type   The prompt type.
     * @param prompt The custom prompt.
     */
    public final void setPrompt(final int type, final SKPrompt prompt) {
        // Unknown types are ignored without error.
        switch (type) {
            case PromptTypes.START_LISTENING: {
                startPrompt = prompt;
                break;
            }
            case PromptTypes.STOP_LISTENING: {
                stopPrompt = prompt;
                break;
            }
            case PromptTypes.RESULT: {
                resultPrompt = prompt;
                break;
            }
            case PromptTypes.ERROR: {
                errorPrompt = prompt;
                break;
            }
            default:
                break;
        }
    }

    /** Use these constants to specify which type of endpointer will be selected for a particular recognition task. */
    public static final class EndPointerTypes {
        /** Disable the endpointer. The recognition is stopped when requested by the application. */
        public static final int NONE = 0;

        /**
         * Enable the endpointer. This will stop listening once the end of speech has been detected.
         */
        public static final int LONG = 1;
    }

    /**
     * Receives the events of a SpeechKit recognition.
     */
    public interface Listener {
        /**
         * The recorder has started listening and any start prompt has finished.
         * <p>
         * From now on the recorded audio is sent to the server.
         * 
         * @param sKRecognizer The recognition object, for managing the recognition.
         */
        void onListeningStart(SKCloudRecognizer sKRecognizer);

        /**
         * Recording has completed. Audio data is no longer being recorded.
         * <p>
         * The recognition continues on the server until onError or onResult is called. This method allows you to
         * update the GUI as soon as possible after the user stops talking.
         * 
         * @param sKRecognizer The recognition object, for managing the recognition.
         */
        void onListeningStop(SKCloudRecognizer sKRecognizer);

        /**
         * The recognition attempt produced a result.
         * 
         * @param recognition The recognition object, for managing the recognition.
         * @param results     A {@link CloudRecognitionResult} object containing the results.
         */
        void onResult(SKCloudRecognizer recognition, CloudRecognitionResult results);

        /**
         * An error occurred during the recognition.
         * 
         * @param recognition The recognition object, for managing the recognition.
         * @param error       A {@link CloudRecognitionError} object describing the error.
         */
        void onError(SKCloudRecognizer recognition, CloudRecognitionError error);
    }

    /**
     * Get the audio level.
     * <p>
     * Returns the latest energy level computed from the recorded audio.
     * 
     * @return The audio level.
     */
    public final float getAudioLevel() {
        return this.audioLevel;
    }

    /**
     * Stops recording and asks the server for the recognition result.
     * <p>
     * Calls {@link Listener#onListeningStop(SKCloudRecognizer) onListeningStop} and plays the stop listening prompt,
     * if one is set.
     */
    public final void stopListening() {

        // Calling this before start() fails the state check.
        Checker.checkState(this, this.started, "Not started yet");
        // Both the endpointer and the application can call this. Only the first call takes effect.
        if (this.listeningStopped) {
            // Stop listening was requested more than once
            return;
        }
        this.listeningStopped = true;

        // Once finish() has run, the recorder and the transaction are already stopped, so only a
        // warning is logged.
        if (!this.finished) {
            this.recognizer.processResult();
            this.recorderSource.stopRecording();
        } else {
            Logger.warn(this, "current recognition has been already processed");
        }

        this.listener.onListeningStop(this);

        // The stop prompt is consumed here, so it plays at most once. A prompt still playing, such
        // as the start prompt, is cancelled first and its done listener dropped.
        if (this.stopPrompt != null) {
            if (this.currentPrompt != null) {
                this.currentPrompt.cancel();
            }

            this.currentPrompt = this.stopPrompt;
            this.stopPrompt = null;
            this.currentPrompt.start(new SKPrompt.DoneListener() {
                @Override
                public void onDone(final SKPrompt prompt) {
                    // After finish(), currentPrompt has already been cancelled and cleared.
                    if (SKCloudRecognizer.this.finished) {
                        return;
                    }
                    // Clear the field only if it still refers to this prompt, so a newer prompt is
                    // not forgotten.
                    if (prompt == SKCloudRecognizer.this.currentPrompt) {
                        SKCloudRecognizer.this.currentPrompt = null;
                    }
                }
            });
        }
    }

    /**
     * Stop the current recording, transaction and prompt.
     * <p>
     * No further events are reported for a canceled recognition, and it cannot be started again.
     */
    public final void cancel() {
        // Repeat calls do nothing. Cancelling before start() makes a later start() fail the
        // "Already finished" check.
        if (this.finished) {
            return;
        }
        finish();
    }

    /**
     * Begin listening (recording) audio and submit the audio to the server for recognition. Calls the
     * {@link Listener#onListeningStart(SKCloudRecognizer) onListeningStart} method when ready.
     */
    public final void start() {
        Checker.checkState(this, !this.started, "Already started");
        Checker.checkState(this, !this.finished, "Already finished");

        this.started = true;
        // The recorder's onStarted callback can arrive after cancel(), so it checks finished
        // first.
        this.listeningStopped = false;
        this.recorderSource.startRecording(new RecorderSource.Listener<AudioChunk>() {
            @Override
            public final void onStarted(final RecorderSource<AudioChunk> source) {
                if (SKCloudRecognizer.this.finished) {
                    return;
                }

                // Audio reaches the energy calculator and encoder only after the start prompt is
                // done. onListeningStart fires at that same point. The start prompt is consumed,
                // so it plays once.
                if (SKCloudRecognizer.this.startPrompt != null) {
                    SKCloudRecognizer.this.currentPrompt = SKCloudRecognizer.this.startPrompt;
                    SKCloudRecognizer.this.startPrompt = null;
                    SKCloudRecognizer.this.currentPrompt.start(new SKPrompt.DoneListener() {
                        @Override
                        public final void onDone(final SKPrompt prompt) {
                            if (SKCloudRecognizer.this.finished) {
                                return;
                            }

                            SKCloudRecognizer.this.currentPrompt = null;

                            // Pipes are connected from the source downstream: recorder, then
                            // energy calculator, then Speex encoder (then the endpointer, when
                            // present).
                            SKCloudRecognizer.this.energyCalculator.connectAudioSource(SKCloudRecognizer.this.recorderSource);
                            SKCloudRecognizer.this.speexEncoder.connectAudioSource(SKCloudRecognizer.this.energyCalculator);
                            SKCloudRecognizer.this.listener.onListeningStart(SKCloudRecognizer.this);
                        }
                    });
                } else {
                    SKCloudRecognizer.this.energyCalculator.connectAudioSource(SKCloudRecognizer.this.recorderSource);
                    SKCloudRecognizer.this.speexEncoder.connectAudioSource(SKCloudRecognizer.this.energyCalculator);
                    SKCloudRecognizer.this.listener.onListeningStart(SKCloudRecognizer.this);
                }
            }

            @Override
            public final void onStopped(final RecorderSource<AudioChunk> source) {
                // do nothing here
            }

            @Override
            public final void onError(final RecorderSource<AudioChunk> source) {
                // do nothing here
            }
        });
        // The endpointer sits after the encoder, and its output is what the recognizer reads.
        if (this.endPointerType != SKCloudRecognizer.EndPointerTypes.NONE) {
            this.endPointer = new EndPointerPipe(new SpeechDetectionListener() {
                @Override
                public final void onStartOfSpeech() {
                    if (SKCloudRecognizer.this.finished) {
                        return;
                    }
                }

                @Override
                public final void onEndOfSpeech() {
                    if (SKCloudRecognizer.this.finished) {
                        return;
                    }
                    // The pipes are disconnected from the end of the chain back to the recorder
                    // before asking for the result.
                    if (SKCloudRecognizer.this.endPointer != null) {
                        SKCloudRecognizer.this.endPointer.disconnectAudioSource();
                    }
                    SKCloudRecognizer.this.speexEncoder.disconnectAudioSource();
                    SKCloudRecognizer.this.energyCalculator.disconnectAudioSource();
                    SKCloudRecognizer.this.stopListening();
                }
            });
            this.endPointer.connectAudioSource(this.speexEncoder);
        }

        // The transaction starts right after recording is requested, without waiting for onStarted
        // or the start prompt. It reads from the endpointer when there is one, else straight from
        // the encoder.
        this.recognizer.startRecognition(this.recogSpec, this.endPointer != null ? this.endPointer : this.speexEncoder,
                new CloudRecognizer.Listener() {
                    @Override
                    public final void onTransactionIdGenerated(final String transactionId) {
                    }

                    @Override
                    public final void onError(final CloudRecognitionError error) {
                        // Errors that arrive after cancel() or a result are dropped.
                        if (SKCloudRecognizer.this.finished) {
                            return;
                        }

                        // The error prompt is started with no done listener and is not stored in
                        // currentPrompt, so finish() below does not stop it.
                        // Alert sound/vibration
                        if (SKCloudRecognizer.this.errorPrompt != null) {
                            SKCloudRecognizer.this.errorPrompt.start(null);
                            SKCloudRecognizer.this.errorPrompt = null;
                        }

                        // finish() runs before the listener is called, so the recorder and
                        // transaction are already stopped when onError runs.
                        finish();
                        SKCloudRecognizer.this.listener.onError(SKCloudRecognizer.this, error);
                    }

                    @Override
                    public final void onResult(final CloudRecognitionResult result) {
                        // Results that arrive after cancel() or an error are dropped.
                        if (SKCloudRecognizer.this.finished) {
                            return;
                        }

                        // Alert sound/vibration
                        if (SKCloudRecognizer.this.resultPrompt != null) {
                            SKCloudRecognizer.this.resultPrompt.start(null);
                            SKCloudRecognizer.this.resultPrompt = null;
                        }

                        // As with errors, cleanup runs before the result is delivered.
                        finish();
                        SKCloudRecognizer.this.listener.onResult(SKCloudRecognizer.this, result);
                    }
                });

    }

    /**
     * Runs its body at most once. It cancels the tracked prompt, drops all configured prompts so
     * none can start later, stops the recorder, cancels the transaction and releases the encoder.
     */
    private void finish() {
        if (!this.finished) {
            this.finished = true;

            if (this.currentPrompt != null) {
                this.currentPrompt.cancel();
                this.currentPrompt = null;
            }

            this.startPrompt = null;
            this.stopPrompt = null;
            this.resultPrompt = null;
            this.errorPrompt = null;

            this.recorderSource.stopRecording();
            this.recognizer.cancel();
            this.speexEncoder.release();
        }
    }
}
