package com.ixnotec.dragon.toolkit.elvis;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.language.LanguageEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract recognizer API. Instances come from the createElvisRecognizer and
 * createElvisImpersonator factories.
 */
public abstract class ElvisRecognizer extends LanguageEvent {
    /**
     * Read once, when this class is initialized. It keeps whatever NativeElvisImpl.nativeLoaded
     * held at that moment.
     */
    public static final boolean LOAD_NATIVE_LIBRARY_SUCCESS = NativeElvisImpl.nativeLoaded;

    /**
     * Empty subclass, so the members ElvisLanguages declares can be reached as
     * ElvisRecognizer.Languages.
     */
    public static final class Languages extends ElvisLanguages { }

    /**
     * Plain int constants in hertz rather than an enum, so the compiler does not restrict
     * arguments to these values.
     */
    public static final class Frequencies {
        public static final int FREQ_8KHZ = 8000;
        public static final int FREQ_16KHZ = 16000;
    }

    /**
     * Plain int values for the wakeupMode argument of the deprecated startWakeupMode overloads.
     */
    public static final class EngineWakeupMode {
        public static final int REGULAR = 0;
        public static final int SEAMLESS = 1;
    }

    /**
     * The only values getRecognitionLoggingStatus is documented to return.
     */
    public static final class Logging {
        public static final int LOGGING_DISABLED = 0;
        public static final int LOGGING_NOT_STARTED = 1;
        public static final int LOGGING_IN_PROGRESS = 2;
        public static final int LOGGING_COMPLETE = 3;
        public static final int LOGGING_ERROR = 4;
    }

    public static final String TAG_NVC_SESSION_ID = "NVCSessionId";

    public abstract void clearWuWAdaptation(boolean isSync, AdaptationProgressListener listener);
    public abstract void clearWuWAdaptation(AdaptationProgressListener listener);
    public abstract void checkAdaptationStatus(AdaptationCheckListener listener);
    public abstract void checkWakeupPhrases(List<String> phrases, WakeupCheckListener listener);

    public abstract List<ElvisModelInfo> getAvailableModels();
    public abstract List<ElvisModelInfo> getAvailableModels(ElvisLanguage language);
    public abstract List<ElvisModelInfo> getAvailableModels(int minFreq);
    public abstract void release();
    public abstract void release(ReleaseListener listener);
    public abstract void initialize(ElvisConfig elvisConfig, String baseState, InitializeListener ilistener);
    public abstract void initialize(ElvisConfig elvisConfig, String baseState);
    public abstract void saveState(SaveListener listener);
    public abstract void saveState();
    public abstract void loadState(RebuildListener listener);
    public abstract void loadStateAndGrammar(Grammar grammar, RebuildListener listener);
    public abstract void loadGrammar(Grammar grammar, RebuildListener listener);
    public abstract void clearGrammar(RebuildListener listener);
    public abstract void clearAdaptation(AdaptationStepListener listener);
    public abstract void clearAdaptation(boolean isSync, AdaptationStepListener listener);
    public abstract void cancelRebuild();
    public abstract Constraint findConstraint(String label);
    public abstract WordSlot findWordSlot(String label);
    /** @deprecated */
    @Deprecated
    public abstract void setActiveConstraints(List<Constraint> constraints);
    /** @deprecated */
    @Deprecated
    public abstract void setActiveConstraintNames(List<String> activeConstraintNames);
    /**
     * Word here is the grammar Word imported above, not ElvisNbestList.Entry.Word.
     */
    public abstract void setCustomPronunciations(List<Word> words);

    /**
     * Set the phrases to wakeup with.
     * @param phrases
     * @deprecated use {@link #checkWakeupPhrases(List, com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer.WakeupCheckListener)}
     */
    @Deprecated
    public abstract void setWakeupPhrases(List<String> phrases);

    /**
     * Sets the 'never-misfire-equivalent' penalty value for the trigger phrase to be used in the wakeup
     * mode. A setting of zero indicates that standard "tuning" is to be applied to the trigger phrase
     * evaluation step of wakeup processing.  A larger setting will make the subsequent recognition
     * less likely to return an an out-of-grammar command.
     */
    @Deprecated
    public abstract void setWakeupPenalty(int penalty);

    /**
     * Final, so every subclass gets the same behaviour. It copies the varargs into a new list and
     * calls the List overload. A null array throws NullPointerException at phrases.length. Null
     * elements are copied as they are, and no arguments gives an empty list.
     */
    @Deprecated
    public final void setWakeupPhrases(String... phrases) {
        ArrayList<String> phrasesList = new ArrayList<String>(phrases.length);
        for(String st:phrases) phrasesList.add(st);
        this.setWakeupPhrases(phrasesList);
    }


    /**
     * Start listening until customTimeout or endpoint is detected.
     * This function does not record the voice commands.
     * @param source
     * @param customTimeoutLength
     * @param callback
     */
    @Deprecated
    public abstract void startSpeechDetection(AudioSource<AudioChunk> source, int customTimeoutLength, SpeechDetectionListener callback);

    @Deprecated
    public abstract void startSpeechDetection(AudioSource<AudioChunk> source, int customTimeoutLength, SpeechDetectionListener speechDetectionListener, AudioEnergyListener energyListener);

    /**
     * Start listening until customTimeout or endpoint is detected.
     * This function does not record the voice commands.
     * @param source
     * @param customTimeoutLength
     * @param ignoreStartDurationMs
     * @param resetChannel
     * @param speechDetectionListener
     * @param energyListener
     */
    @Deprecated
    public abstract void startSpeechDetection(AudioSource<AudioChunk> source, int customTimeoutLength, int ignoreStartDurationMs, boolean resetChannel, SpeechDetectionListener speechDetectionListener, AudioEnergyListener energyListener);

    /**
     * Start endpointing, optionally using custom values.  The endpointing parameters can be customized using
     * a {@link EndpointingParam}.
     *
     * @param source source for the audio
     * @param params endpointing parameters
     * @param speechDetectionListener speech detection listener
     * @param energyListener audio energy listener
     */
    public abstract void startSpeechDetection(AudioSource<AudioChunk> source,
            EndpointingParam params,
            SpeechDetectionListener speechDetectionListener,
            AudioEnergyListener energyListener);

    /**
     * Start endpointing, optionally resetting the channel before endpointing begins.  This ensures that
     * the recognizer will not endpoint on recent audio.  It is recommended that this parameter always
     * be set to true unless called with {@link #startSpeechDetection(AudioSource, int, int, boolean, SpeechDetectionListener, AudioEnergyListener)}.
     *
     * @param source source for the audio
     * @param resetChannel whether to reset the channel before listening
     * @param speechDetectionListener speech detection listener
     */
    public abstract void startSpeechDetection(AudioSource<AudioChunk> source,
            boolean resetChannel,
            SpeechDetectionListener speechDetectionListener);

    /**
     * Start endpointing on the specified source.
     * @param source
     * @param callback
     */
    public abstract void startSpeechDetection(AudioSource<AudioChunk> source, SpeechDetectionListener callback);

    /**
     * Unlike its replacements, this overload takes no constraint IDs.
     */
    @Deprecated
    public abstract void startRecognition(AudioSource<AudioChunk> source, SpeechDetectionListener speechListener, ResultListener resultListener);

    /**
     * Start listening until customTimeout or endpointing is detected
     *
     * @param source
     * @param constraintIDs
     * @param speechListener
     * @param resultListener
     */
    public abstract void startRecognition(AudioSource<AudioChunk> source, List<String> constraintIDs, SpeechDetectionListener speechListener, ResultListener resultListener);

    /**
     * Starts recognition in press and hold listening mode.  This mode will listen and endpoint until cancel is called.
     * This mode is best used when the user is pressing a button on the screen (in which case the audio source
     * should stop recording).  For just single-shot endpointing, {@link #startRecognition(AudioSource, List, SpeechDetectionListener, ResultListener)}
     * should be used instead.
     *
     * @param source
     * @param constraintIDs
     * @param detectionListener
     * @param energyListener
     * @param resultListener
     *
     * @see #cancelRecognition
     */
    public abstract void startRecognition(AudioSource<AudioChunk> source, List<String> constraintIDs, SpeechDetectionListener detectionListener, AudioEnergyListener energyListener, ResultListener resultListener);

    /**
     * Begin wakeup audio processing in near real time. Note Wakeup is only availble
     * when setTriggerPhrase is called with a valid phrase and audio is fed in with 16kHz sample rate
     * @param source
     * @param callback
     * @deprecated Use {@link #startWakeupMode(AudioSource, WakeupParam, AudioEnergyListener, ResultListener)}
     */
    @Deprecated
    public abstract void startWakeupMode(AudioSource<AudioChunk> source, ResultListener callback);


    /**
     * Begin wakeup audio processing in near real time. Note Wakeup is only availble
     * when trigger phrase is > 0 and audio is at 16kHz
     * @param source
     * @param tempActiveWakeupPhrases the unified wakeup phrases that need to be set for this run.  NULL or 0 length means use the previously passed in phrases
     * @param callback
     * @deprecated Use {@link #startWakeupMode(AudioSource, WakeupParam, AudioEnergyListener, ResultListener)}
     */
    @Deprecated
    public abstract void startWakeupMode(AudioSource<AudioChunk> source, List<String> tempActiveWakeupPhrases, ResultListener callback);

    /**
     * Begin wakeup audio processing in near real time. Note Wakeup is only availble
     * when trigger phrase is > 0 and audio is at 16kHz
     * @param source
     * @param tempActiveWakeupPhrases the unified wakeup phrases that need to be set for this run.  NULL or 0 length means use the previously passed in phrases
     * @param tempWakeupPenalty depending on which penalty value is passed in, the OOG (number of ms after a trigger phrase to listen for a possible command)
     * of the system will only be changed if the value AFTER applying the penalty is different than the current OOG
     * @param callback
     * @deprecated Use {@link #startWakeupMode(AudioSource, WakeupParam, AudioEnergyListener, ResultListener)}
     */
    @Deprecated
    public abstract void startWakeupMode(AudioSource<AudioChunk> source, List<String> tempActiveWakeupPhrases, int tempWakeupPenalty, ResultListener callback);

    /**
     * Begin wakeup audio processing in near real time. Note Wakeup is only available
     * when trigger phrase is > 0 and audio is at 16kHz
     * @param source
     * @param tempActiveWakeupPhrases the unified wakeup phrases that need to be set for this run.  NULL or 0 length means use the previously passed in phrases
     * @param tempWakeupPenalty depending on which penalty value is passed in, the OOG (number of ms after a trigger phrase to listen for a possible command)
     * of the system will only be changed if the value AFTER applying the penalty is different than the current OOG
     * @param wakeupMode pick between {@link EngineWakeupMode#REGULAR} and {@link EngineWakeupMode#SEAMLESS}
     * @param callback
     * @deprecated Use {@link #startWakeupMode(AudioSource, WakeupParam, AudioEnergyListener, ResultListener)}
     */
    @Deprecated
    public abstract void startWakeupMode(AudioSource<AudioChunk> source, List<String> tempActiveWakeupPhrases, int tempWakeupPenalty, int wakeupMode, ResultListener callback);

    /**
     * Begin wakeup audio processing in near real time. Note Wakeup is only available
     * when trigger phrase is > 0 and audio is at 16kHz
     * @param source
     * @param tempActiveWakeupPhrases the unified wakeup phrases that need to be set for this run.  NULL or 0 length means use the previously passed in phrases
     * @param tempWakeupPenalty depending on which penalty value is passed in, the OOG (number of ms after a trigger phrase to listen for a possible command)
     * of the system will only be changed if the value AFTER applying the penalty is different than the current OOG
     * @param wakeupMode pick between {@link EngineWakeupMode#REGULAR} and {@link EngineWakeupMode#SEAMLESS}
     * @param maxOOGTimeout command timeout in msec. Engine will bail out if no voice activity is sensed during the timeout.
     * @param callback
     * @deprecated Use {@link #startWakeupMode(AudioSource, WakeupParam, AudioEnergyListener, ResultListener)}.
     */
    @Deprecated
    public abstract void startWakeupMode(AudioSource<AudioChunk> source, List<String> tempActiveWakeupPhrases, int tempWakeupPenalty, int wakeupMode, int maxOOGTimeout, ResultListener callback);

    /**
     * Begin wakeup audio processing in near real time. For {@link EngineWakeupMode#SEAMLESS} mode only
     * @param source
     * @param tempActiveWakeupPhrases the unified wakeup phrases that need to be set for this run.  NULL or 0 length means use the previously passed in phrases
     * @param tempWakeupPenalty depending on which penalty value is passed in, the OOG (number of ms after a trigger phrase to listen for a possible command)
     * of the system will only be changed if the value AFTER applying the penalty is different than the current OOG
     * @param callback
     * @deprecated Use {@link #startWakeupMode(AudioSource, WakeupParam, AudioEnergyListener, ResultListener)}.
     */
    @Deprecated
    public abstract void startSeamlessWakeupMode(AudioSource<AudioChunk> source, List<String> tempActiveWakeupPhrases, int tempWakeupPenalty, ResultListener callback);

    /**
     * Begin wakeup audio processing in near real time. Dynamic wake up phrases, wakeup mode, and out-of-grammar (command begin) timeout can be specified.
     * @param source
     * @param wakeupParam dynamic recognize parameters
     * @param energyListener
     * @param resultListener
     */
    public abstract void startWakeupMode(AudioSource<AudioChunk> source,
            WakeupParam wakeupParam,
            AudioEnergyListener energyListener,
            ResultListener resultListener);

    /**
     * This command start adapting to use a callback that future Elvis clients will use
     * The resulting adaption will build user data for the given constraintID
     * @param source
     * @param constraintID The constraintID to build user data for
     * @param needsStartSpeech Set to true if the corresponding {@link SpeechDetectionListener} implementation needs to know that speech has started.
     * @param speechListener
     * @param resultListener
     */
    public abstract void startAdaptation(AudioSource<AudioChunk> source,
            String constraintID,
            boolean needsStartSpeech,
            SpeechDetectionListener speechListener,
            AdaptationStepListener resultListener);

    /**
     * This command start adapting to use a callback that future Elvis clients will use
     * The resulting adaption will build user data for the given constraintID
     * @param source
     * @param constraintID The constraintID to build user data for
     * @param needsStartSpeech Set to true if the corresponding {@link SpeechDetectionListener} implementation needs to know that speech has started.
     * @param speechListener
     * @param energyListener
     * @param resultListener
     */
    public abstract void startAdaptation(AudioSource<AudioChunk> source,
            String constraintID,
            boolean needsStartSpeech,
            SpeechDetectionListener speechListener,
            AudioEnergyListener energyListener,
            AdaptationStepListener resultListener);

    /**
     * This command aborts adapting
     */
    public abstract void abortAdaptation();
    /**
     * This command stops recording audio.  We assume you know what you are doing and we
     * will only notify listeners of speech recording end
     */
    public abstract void stopListening();
    /**
     * The startRecognition press-and-hold overload listens until this is called.
     */
    public abstract void cancelRecognition();
    public abstract void enableVerboseAndroidLogging(boolean enable);

    /**
     * Enables collection of logs for each recognition.  A successfully recognized
     * recognition will maintain a blob and a log file.  Recognitions which were
     * aborted or which resulted in an error will only maintain the log.
     * @param privDir The full path to the folder where blobs and logs will be saved.
     * @param blobBase A string used to generate unique names for blobs and logs.  Prime choice would be UUID.
     * @param maxCollected Number of collection items on which to limit disk usage.
     */
    public abstract void enableRecognitionLogging(String privDir, String blobBase, int maxCollected);

    /**
     * Enables collection of logs for each recognition.  A successfully recognized
     * recognition will maintain a blob and a log file.  Recognitions which were
     * aborted or which resulted in an error will only maintain the log.
     * @param privDir The full path to the folder where blobs and logs will be saved.
     * @param blobBase A string used to generate unique names for blobs and logs.  Prime choice would be UUID.
     * @param maxCollected Number of collection items on which to limit disk usage.
     * @param sessionId The session ID to include in recording logs.
     */
    public abstract void enableRecognitionLogging(String privDir, String blobBase, int maxCollected, String sessionId);

    public abstract boolean logMiscInfo(String key, String info);

    /**
     * Queries whether collection of recognition logs has been successfully enabled.
     * @return {@link Logging#LOGGING_DISABLED} if logging is disabled<br/>
     * {@link Logging#LOGGING_NOT_STARTED} if logging is enabled but no recognitions have been run<br/>
     * {@link Logging#LOGGING_IN_PROGRESS} if logging is enabled and a recording is in-progress<br/>
     * {@link Logging#LOGGING_COMPLETE} if logging was enabled and the expected files are present<br/>
     * {@link Logging#LOGGING_ERROR} if logging is enabled but an error occurred
     */
    public abstract int getRecognitionLoggingStatus();


    /**
     * Create Blob Mode API
     * @param listener
     * @param phrases
     * @param blobName
     * @param minIterations
     * @param maxIterations
     * @param optimalIterations
     * @param isAdditive
     * @param blobID
     */
    public abstract void createBlob(BlobActionListener listener, List<String> phrases, String blobName, int minIterations, int maxIterations, int optimalIterations, boolean isAdditive, int blobID);

    /**
     * Forget Blob Mode API
     * @param listener
     */
    public abstract void forgetBlob(BlobActionListener listener);

    /**
     * Evaluates the ability of the current model to recognize a proposed wakeup phrase.
     * @param listener
     * @param phrase
     */
    public abstract void evaluateWakeupPhrase(EvaluatePhraseListener listener, String phrase);

    /**
     * Each call builds a new WorkerThreadElvisRecognizer. Recognizers never share state through
     * this factory.
     */
    public static ElvisRecognizer createElvisRecognizer(FileManager fileManager) {
        return new WorkerThreadElvisRecognizer(fileManager);
    }

    /**
     * Same as the single-argument factory, but hands the given Handler to the new recognizer.
     */
    public static ElvisRecognizer createElvisRecognizer(FileManager fileManager, Handler uiHandler) {
        return new WorkerThreadElvisRecognizer(fileManager, uiHandler);
    }

    /**
     * Returns a MainThreadElvisRecognizer instead of the worker-thread class the other factories
     * build.
     */
    public static ElvisRecognizer createElvisImpersonator() {
        return new MainThreadElvisRecognizer();
    }

    public static interface InitializeListener {

        void onLoaded(ElvisRecognizer recognizer, boolean success);
    }

    public static interface SaveListener {

        void onSaved(ElvisRecognizer recognizer, boolean success);
    }


    public static interface ReleaseListener {

        void onReleased(ElvisRecognizer recognizer);
    }

    /**
     * onComplete gets the grammar together with the words that were skipped. Errors arrive through
     * onError instead.
     */
    public static interface RebuildListener {
        void onComplete(Grammar grammar, List<SkippedWord> totalSkippedWords);
        void onError(ElvisError error);

        /**
         * Pairs a grammar Word with the id of its slot. The package-private constructor means only
         * this package creates one, and neither field has a setter.
         */
        public class SkippedWord {
            private Word word;
            private String slotId;

            SkippedWord(Word word, String slotId) {
                this.word = word;
                this.slotId = slotId;
            }

            /**
             * @return the slotId
             */
            public String getSlotId() {
                return slotId;
            }

            /**
             * @return the word
             */
            public Word getWord() {
                return word;
            }
        }

    }

    public static interface WakeupCheckListener {
        void onComplete(List<String> strippedWakeupPhrases);
        void onError(ElvisError error);
    }

    public static interface AdaptationCheckListener {
        void onComplete(boolean isAdaptable);
    }

    public static interface ResultListener {
        void onResult(ElvisResult recognition);
        void onError(ElvisError error);
    }

    /**
     * Still required through AdaptationProgressListener. Implementers of that interface must
     * provide both onComplete(boolean) and onComplete(ElvisAdaptationResult).
     */
    @Deprecated
    public static interface AdaptationStepListener {
        public void onComplete(boolean success);
    }

    public static interface AdaptationProgressListener extends AdaptationStepListener {
        public void onComplete(ElvisAdaptationResult result);
    }

    /**
     * onBlobCreate receives an int array, while createBlob takes a single int blobID.
     */
    public static interface BlobActionListener {
        public void onBlobCreate(boolean success, int blobID[]);
        public void onBlobForget(boolean success);
    }

    public static interface EvaluatePhraseListener {
        /**
         * Notifies the client with the result of the evaluation.
         * @param success Whether or not the evaluation succeeded.
         * @param score If successful, how successful ASR believes it could recognize the given phrase.  An out of range value indicates no result.
         */
        public void onPhraseEvaluation(boolean success, int score);
    }
}
