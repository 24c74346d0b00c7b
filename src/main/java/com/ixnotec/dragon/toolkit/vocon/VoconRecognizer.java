package com.ixnotec.dragon.toolkit.vocon;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.language.LanguageEvent;

import java.util.List;
import java.util.Map;

/**
 * Abstract class representing a speech recognizer that uses Vocon.
 * 
 * @see VoconRecognizer#createVoconRecognizer(FileManager)
 * @see VoconRecognizerImpl
 * @see VoconWarning
 * @see VoconError
 */
public abstract class VoconRecognizer extends LanguageEvent {
    /**
     * Read from NativeVoconImpl.loaded when this class initializes, so reading it also triggers
     * that class's initialization. The value stays fixed afterwards and does not follow later
     * changes.
     */
    public static final boolean LOAD_NATIVE_LIBRARY_SUCCESS = NativeVoconImpl.loaded;

    /**
     * The languages supported in the Dragon Toolkit.
     * 
     * These may not all be available depending on your VOCON configuration.
     * 
     * Your particular version may only support a subset of these languages.
     */
    public static final class Languages extends VoconLanguages {

    }

    /**
     * Create a Vocon Recognizer object.
     * 
     * @param fileManager The file manager to use for loading models.
     * @param fileLoadHandler The handler given to the recognizer.
     * @return A Vocon Recognizer
     */
    public static VoconRecognizer createVoconRecognizer(final FileManager fileManager, final Handler fileLoadHandler) {
        // Each call builds a separate VoconRecognizerImpl; this factory caches or shares nothing
        // between the recognizers it returns.
        return new VoconRecognizerImpl(fileManager, fileLoadHandler);
    }

    /**
     * Create a Vocon Recognizer object.
     * 
     * @param fileManager The file manager to use for loading models.
     * @return A Vocon Recognizer
     */
    public static VoconRecognizer createVoconRecognizer(final FileManager fileManager) {
        // Overload without a file load handler; it also returns a new instance on every call.
        return new VoconRecognizerImpl(fileManager);
    }

    /** Enables verbose logging messages to be shown thru Android logging. */
    public abstract void enableVerboseAndroidLogging(final boolean enable);

    /**
     * Lists models available from VOCON.
     * 
     * @return All available VOCON models
     */
    public abstract List<VoconModelInfo> getAvailableModels();

    /**
     * Lists models available from VOCON for a specific language.
     * 
     * @param language The language to use
     * @return All available VOCON models for that language
     */
    public abstract List<VoconModelInfo> getAvailableModels(final VoconLanguage language);

    /**
     * Initialize the recognizer.
     * 
     * @param config The configuration parameters.
     * 
     * @param word_class_file_name The name of the word class file.
     * @param listener The listener which will receive callbacks regarding the initialization event. May be null.
     */
    public abstract void initialize(VoconConfig config, final String word_class_file_name,
                                    InitializeListener listener);

    /**
     * Initialize the recognizer.
     * 
     * @param config The configuration parameters.
     * 
     * @param word_class_file_name The name of the word class file.
     */
    public abstract void initialize(VoconConfig config, final String word_class_file_name);

    /** Changes the parameters dedicated to FX Processing. */
    public abstract void setFxParams(final Map<VoconParam, Integer> params);

    /**
     * Changes the parameters dedicated to contexts.
     */
    public abstract void setCtxParams(final Map<VoconParam, Integer> params);
    
    /**
     * Start a recognition operation (without changed parameters)
     * 
     * @param source The data used for recognition.
     * @param ctx The contexts to use during this recognition.
     * @param sdListener The event listeners for speech detection. May be null.
     * @param signalListener The event listener for canceled recognitions and warnings during recognition. May be null.
     * @param resultListener The event listener for recognition results. May be null.
     */
    public abstract void startRecognition(final AudioSource<AudioChunk> source, final List<VoconContext> ctx,
                                          final SpeechDetectionListener sdListener,
                                          final SignalListener signalListener,
                                          final ResultListener resultListener);

    /**
     * Start a recognition operation
     *
     * @param source The data used for recognition.
     * @param params The map of the parameters for FX processing.
     * @param ctx The contexts to use during this recognition.
     * @param sdListener The event listeners for speech detection. May be null.
     * @param signalListener The event listener for canceled recognitions and warnings during recognition. May be null.
     * @param resultListener The event listener for recognition results. May be null.
     */
    public abstract void startRecognition(final AudioSource<AudioChunk> source,
                                          final Map<VoconParam, Integer> params, final List<VoconContext> ctx,
                                          final SpeechDetectionListener sdListener,
                                          final SignalListener signalListener,
                                          final ResultListener resultListener);

    /**
     * Start a recognition operation
     *
     * @param source The data used for recognition.
     * @param ctx The contexts to use during this recognition.
     * @param recParam the parameters used for this recognition.
     * @param sdListener The event listeners for speech detection. May be null.
     * @param signalListener The event listener for canceled recognitions and warnings during recognition. May be null.
     * @param resultListener The event listener for recognition results. May be null.
     */
    public abstract void startRecognition(final AudioSource<AudioChunk> source, final List<VoconContext> ctx,
                                          final RecognitionParam recParam,
                                          final SpeechDetectionListener sdListener,
                                          final SignalListener signalListener,
                                          final ResultListener resultListener);

    /**
     * Run start-point/end-point speech detection without recognition.
     * 
     * @param source The data to watch.
     * @param listener The event listener for speech detection events. May be null.  
     */
    public abstract void startSpeechDetection(final AudioSource<AudioChunk> source,
                                              final SpeechDetectionListener listener);
    
    /**
     * Run start-point/end-point speech detection without recognition.
     *
     * @param source The data to watch.
     * @param hasFX True if source has passed thru the FX, false otherwise.
     * @param listener The event listener for speech detection events. May be null.
     */
    public abstract void startSpeechDetection(final AudioSource<AudioChunk> source, final boolean hasFX,
                                              final SpeechDetectionListener listener);

    /**
     * Run start-point/end-point speech detection without recognition.
     * 
     * @param source The data to watch.
     * @param timeout Time in ms for the speech detection
     * @param listener The event listener for speech detection events. May be null.    
     */
    public abstract void startSpeechDetection(final AudioSource<AudioChunk> source, final int timeout,
                                              final SpeechDetectionListener listener);

    /**
     * Run start-point/end-point speech detection without recognition.
     *
     * @param source The data to watch.
     * @param timeout Time in ms for the speech detection
     * @param listener The event listener for speech detection events. May be null.
     * @param signalListener The event listener for audio signal events.  May be null.
     */
    public abstract void startSpeechDetection(final AudioSource<AudioChunk> source, final int timeout,
                                              final SpeechDetectionListener listener,
                                              final SignalListener signalListener);

    /**
     * Run start-point/end-point speech detection without recognition.
     *
     * @param source The data to watch.
     * @param timeout Time in ms for the speech detection
     * @param hasFx True if source has passed thru the FX, false otherwise.
     * @param listener The event listener for speech detection events. May be null.
     * @param signalListener The event listener for audio signal events.  May be null.
     */
    public abstract void startSpeechDetection(final AudioSource<AudioChunk> source, final int timeout,
                                              final boolean hasFx,
                                              final SpeechDetectionListener listener,
                                              final SignalListener signalListener);

    /**
     * Start a timed recognition operation with a single context.
     * 
     * @param source The data used for recognition.
     * @param ctx The context for the timed recognition.
     * @param sdListener The event listeners for speech detection. May be null.
     * @param signalListener The event listener for canceled recognitions and warnings during recognition. May be null.
     * @param listener The event listener for recognition results. May be null.
     */
    public abstract void startTimedRecognitionMode(final AudioSource<AudioChunk> source, final VoconContext ctx,
                                                   final SpeechDetectionListener sdListener,
                                                   final SignalListener signalListener,
                                                   final ResultListener listener);

    /**
     * Start a fuzzy-match recognition operation with a single context.
     * 
     * @param source The data used for recognition.
     * @param ctx The context for the fuzzy-match recognition.
     * @param sdListener The event listeners for speech detection. May be null.
     * @param signalListener The event listener for canceled recognitions and warnings during recognition. May be null.
     * @param listener The event listener for recognition results. May be null.
     */
    public abstract void startFuzzyMatchRecognition(final AudioSource<AudioChunk> source, final VoconContext ctx,
                                                    final SpeechDetectionListener sdListener,
                                                    final SignalListener signalListener,
                                                    final ResultListener listener);

    /**
     * Start a wake-up mode.
     * 
     * @param source The data used for recognition.
     * @param ctx The contexts to use during this recognition.
     * @param wakeupMode The wakeup mode to use.
     * @param resultListener The event listener for recognition results. May be null. 
     */
    public abstract void startWakeupMode(final AudioSource<AudioChunk> source, final List<String> ctx,
                                         final int wakeupMode, final ResultListener resultListener);

    /**
     * Start a wake-up mode.
     * 
     * @param source The data used for recognition.
     * @param params The map of the parameters for FX processing.
     * @param ctx The contexts to use during this recognition.
     * @param wakeupMode The wakeup mode to use.
     * @param resultListener The event listener for recognition results. May be null. 
     */
    public abstract void startWakeupMode(final AudioSource<AudioChunk> source,
                                         final Map<VoconParam, Integer> params, final List<String> ctx,
                                         final int wakeupMode, final ResultListener resultListener);

    /**
     * Start a wake-up mode.
     *
     * @param source The data used for recognition.
     * @param ctx The contexts to use during this recognition.
     * @param wakeupMode The wakeup mode to use.
     * @param timeout Time in ms for the wake-up mode
     * @param resultListener The event listener for recognition results. May be null. 
     */
    public abstract void startWakeupMode(final AudioSource<AudioChunk> source, final List<String> ctx,
                                         final int wakeupMode, final int timeout, final ResultListener resultListener);

    /**
     * Start a wake-up mode.
     *
     * @param source The data used for recognition.
     * @param params The map of the parameters for FX processing.
     * @param ctx The contexts to use during this recognition.
     * @param wakeupMode The wakeup mode to use.
     * @param timeout Time in ms for the wake-up mode
     * @param resultListener The event listener for recognition results. May be null. 
     */
    public abstract void startWakeupMode(final AudioSource<AudioChunk> source,
                                         final Map<VoconParam, Integer> params, final List<String> ctx,
                                         final int wakeupMode, final int timeout, final ResultListener resultListener);

    /**
     * Start a seamless wake-up mode.
     *
     * @param source The data used for recognition.
     * @param ctx The contexts to use during this recognition.
     * @param wakeupMode The wakeup mode to use.
     * @param resultListener The event listener for recognition results. May be null. 
     */
    public abstract void startSeamlessWakeupMode(final AudioSource<AudioChunk> source,
                                                 final List<String> ctx, final int wakeupMode,
                                                 final ResultListener resultListener);

    /**
     * Start a seamless wake-up mode.
     *
     * @param source The data used for recognition.
     * @param params The map of the parameters for FX processing.
     * @param ctx The contexts to use during this recognition.
     * @param wakeupMode The wakeup mode to use.
     * @param resultListener The event listener for recognition results. May be null. 
     */
    public abstract void startSeamlessWakeupMode(final AudioSource<AudioChunk> source,
                                                 final Map<VoconParam, Integer> params, final List<String> ctx,
                                                 final int wakeupMode, final ResultListener resultListener);

    /**
     * Stop listening to audio sources.
     */
    public abstract void stopListening();

    /**
     * Stop the recognition results.
     */
    public abstract void stopRecognitionResults();

    /**
     * Cancel the recognition.
     */
    public abstract void cancelRecognition();

    /** Deletes the Vocon recognizer and frees resources. */
    public abstract void release(final ReleaseListener listener);

    /** Deletes the Vocon recognizer and frees resources. */
    public abstract void release();

    /**
     * Checks the given wake-up phrases.
     * 
     * @param result The phrases to check
     * @param listener The listener for receiving the result or error.
     */
    public abstract void checkWakeupPhrases(final List<String> result, final WakeupCheckListener listener);

    /**
     * Loads the given grammar.
     *
     * @param grammar The grammar to load.
     * @param listener The event listener for result or error of rebuild. May be null.
     *
     * @see com.ixnotec.dragon.toolkit.vocon.Grammar.Builder
     */
    public abstract void loadGrammar(final Grammar grammar, final RebuildListener listener);

    /**
     * Loads the given grammar.
     *
     * @param grammar The grammar to load.
     * @param takeAll Apply all grammar modifications (true) or ignore invalid modifications (false)
     * @param listener The event listener for result or error of rebuild. May be null.
     *
     * @see com.ixnotec.dragon.toolkit.vocon.Grammar.Builder
     *
     * @deprecated Please use loadGrammar(Grammar, GrammarLoadParam, RebuildListener) instead.
     */
    @Deprecated
    public abstract void loadGrammar(final Grammar grammar, final boolean takeAll, final RebuildListener listener);

    /**
     * Loads the given grammar.
     *
     * @param grammar The grammar to load.
     * @param parameter The parameters to be used to specify how to merge the model and the modifications.
     * @param listener The event listener for result or error of rebuild. May be null.
     *
     * @see com.ixnotec.dragon.toolkit.vocon.Grammar.Builder
     */
    public abstract void loadGrammar(final Grammar grammar, final GrammarLoadParam parameter,
                                     final RebuildListener listener);

    /**
     * Clears the loaded grammar.
     *
     * @param listener The event listener for result or error of rebuild. May be null.
     */
    public abstract void clearGrammar(final RebuildListener listener);

    /**
     * Cancel a rebuild of the grammar.
     */
    public abstract void cancelRebuild();

    /**
     * Load the resource to allow recognition.
     * 
     * @param fileName The name of the resource to load.
     * @param listener The event listener for the load result. May be null.
     */
    public abstract void loadResource(final String fileName, final ResourceLoadListener listener);
    
    /**
     * Release the resource from Vocon memory.
     * 
     * @param fileName The name of the resource to release.
     * @param listener The event listener for the release. May be null.
     */
    public abstract void releaseResource(final String fileName, final ResourceReleaseListener listener);

    /**
     * Compile the list of words and definitions and store them in the name context.
     * 
     * @param words A list of FuzzyMatchData to compile and save.
     * @param contextName The name of the context
     * @param listener The listener interface which triggers a compilation event.
     * @deprecated Use {@link #compileFuzzyMatchContext(List, String, CompileListener)} instead.
     */
    @Deprecated
    public abstract void compileContext(final List<FuzzyMatchData> words, final String contextName,
                                        final CompileListener listener);
    /**
     * Cancel the compilation of the contexts.
     */
    @Deprecated
    public abstract void cancelCompilation();

    /**
     * Compile the list of words and definitions and store them in the name context.
     * 
     * @param words A list of FuzzyMatchData to compile and save.
     * @param contextName The name of the context
     * @param listener The listener interface which triggers a compilation event.
     */
    public abstract void compileFuzzyMatchContext(final List<FuzzyMatchData> words, final String contextName,
                                        final CompileListener listener);
    
    /**
     * Cancel the compilation of the fuzzymatch contexts.
     */
    public abstract void cancelFuzzyMatchCompilation();

    /**
     * Compile the BNF data
     * 
     * @param bnfData A buffer of the BNF data.
     * @param listener The listener interface which triggers a compilation event.
     */
    public abstract void compileBnfContext(final String bnfData, final CompileListener listener);
    
    /**
     * Cleans a context.
     * 
     * @param contextName The name of the context to clean.
     * @param listener The listener which is notified on the completion of the clean process.
     */
    public abstract void clean(final String contextName, final CleanListener listener);

    /**
     * Cleans multiple contexts.
     * 
     * @param contextNames list of names of contexts to clean.
     * @param listener The listener which is notified on the completion of the clean process.
     */
    public abstract void clean(final List<String>contextNames, final CleanListener listener);

    /**
     * Save the loaded grammar and the current context state.
     * 
     * @param listener The listener interface which triggers the state saving result.
     */
    public abstract void saveState(final SaveListener listener);

    /** Save the loaded grammar and context */
    public abstract void saveState();

    /** Restores the state that was saved */
    public abstract void loadState(final RebuildListener listener);

    /**
     * Restores the saved state and loads the grammar.
     * 
     * @param grammar The grammar which will be loaded.
     * @param listener The event listener for result or error of rebuild. May be null.
     */
    public abstract void loadStateAndGrammar(Grammar grammar, RebuildListener listener);

    /**
     * Restores the saved state and loads the grammar.
     * 
     * @param grammar The grammar which will be loaded.
     * @param takeAll Apply all grammar modifications (true) or ignore invalid modifications (false)
     * @param listener The event listener for result or error of rebuild. May be null.
     *
     * @deprecated Please use loadStateAndGrammar(Grammar, GrammarLoadParam, RebuildListener) instead.
     */
    @Deprecated
    public abstract void loadStateAndGrammar(Grammar grammar, boolean takeAll, RebuildListener listener);

    /**
     * Restores the saved state and loads the grammar.
     *
     * @param grammar The grammar which will be loaded.
     * @param parameter The parameters to be used to specify how to merge the model and the modifications.
     * @param listener The event listener for result or error of rebuild. May be null.
     */
    public abstract void loadStateAndGrammar(final Grammar grammar, final GrammarLoadParam parameter,
                                             final RebuildListener listener);

    /**
     * Preloads the given context.
     * 
     * @param context The context to preload before running the startRecognition.
     * @param listener The event listener for result of preloading. May be null.
     */
    public abstract void preloadContext(final VoconContext context, final PreloadContextListener listener);

    /**
     * Unloads the given context.
     * 
     * @param context The context to unload
     */
    public abstract void unloadContext(final VoconContext context);

    /** The rebuild is completed, and signaled with results */
    public interface RebuildListener {
        /**
        * Holds information about a word slot entry that was not used
        * for creating a grammar.
        */
        public static class SkippedWord {
           private String slotId;
           private Word word;
           
           public String getSlotId() {
               return this.slotId;
           }
           
           public Word getWord() {
               return this.word;
           }
       }
        
        /**
         * Rebuild is complete.
         *
         * @param grammar The rebuilt grammar.
         * @param skippedEntries The words that were skipped.
         */
        void onComplete(Grammar grammar, final List<SkippedWord> skippedEntries);

        /** A problem occurred trying to rebuild the grammar. */
        void onError(VoconError error);
    }

    /** Receives the results of a compilation. */
    public interface CompileListener {
        /** Compilation is complete. */
        void onComplete(final String compiledName);

        /** A problem occurred trying to compile the contexts. Check the VoconError for details. */
        void onError(VoconError error);
    }

    /** Reports the Vocon recognizer initialization is complete. */
    public interface InitializeListener {
        /** Initialization is complete or error */
        void onLoaded(VoconRecognizer recognizer, final boolean init);
    }

    /** Receives the result of a wake-up phrase check */
    public interface WakeupCheckListener {
        /** The checking is complete, and the result is valid. */
        void onComplete(WakeupCheckResult filteredResult);

        /** A problem occurred trying to check.  Check VoconError for details of the failure. */
        void onError(VoconError error);
    }

    /** Receives the notification that the Recognizer has been released. */
    public interface ReleaseListener {
        /** The recognizer has been released. */
        void onReleased(VoconRecognizer recognizer);
    }
    
    /** Receives the notification that the file for the resource has been loaded. */
    public interface ResourceLoadListener {
        /** the resources file has loaded succeed or not. */
        void onLoaded(VoconRecognizer recognizer, final boolean released);
    }

    /** Receives the notification that the file for the resource has been released. */
    public interface ResourceReleaseListener {
        /** the resources file has been released. */
        void onReleased(VoconRecognizer recognizer);
    }
    
    /** A save listener. */
    public interface SaveListener {
        /** the saving state has completed succeed or not */
        void onSaved(VoconRecognizer recognizer, final boolean save);
    }

    /** The clean is complete when the listener method is called. */
    public interface CleanListener {
        /** The clean is complete. */
        void onCleaned();
    }

    /** The class of a signal listener. */
    public interface SignalListener {
        /**
         * Notifies of an audio level update.
         * 
         * @param areaDegree The level of energy in the current audio stream
         */
        void onUpdate(final float areaDegree);

        /** Reports a warning during a process. */
        void onWarning(VoconWarning warning);
    }
    
    /** The class of a result listener. */
    public interface ResultListener {
        /** A result was generated. */
        void onResult(VoconResult result);

        /**
         * A problem occurred trying to recognize.
         *
         * @param error The error explaining why the recognition unexpectedly stopped. Check VoconError for details.
         */
        void onError(VoconError error);
    }

    /**
     * The class of a preload context listener.
     */
    public interface PreloadContextListener {
        /**
         * Called when the preload is complete.
         * @param context The context that has been preloaded.
         * @param status <code>true</code> is preloading was successful. Else <code>false</code>.
         */
        void onPreloaded(final VoconContext context, final boolean status);
    }
}
