/*
 * Wraps an ElvisRecognizer2 so that engine setup, grammar builds, adaptation files and audio tasks
 * run in order on one worker handler, while listeners hear back through a handler of the creating
 * thread. A build goes through rebuild(), then adds word slots and constraints, checking a serial
 * number that cancelRebuild bumps. An audio task goes through startTask: the caller side swaps
 * currentTask and attaches the task's callback to the source, the worker sets activeTask and
 * starts the engine, and finishTask clears them once the task ends. Builds, state loads and tasks
 * report NOT_INITIALIZED until initialize has succeeded.
 */
package com.ixnotec.dragon.toolkit.elvis;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.oem.impl.TaskRunnerImpl;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs every engine call of an ElvisRecognizer2 on the worker handler (the one given, else
 * createHandler()) and reports to the listeners on a handler of the creating thread.
 */
abstract class ElvisRecognizerBase extends ElvisRecognizer
{
    /**
     * The kind picks the engine call in startOnEngine and how CompletionResultTask reports the
     * end: the adaptation listener for ADAPTATION, nothing for ENDPOINTING, NO_RESULT rules for
     * RECOGNITION and WAKEUP.
     */
    enum TaskKind { RECOGNITION, ADAPTATION, ENDPOINTING, WAKEUP }

    /** One audio session: recognition, adaptation, endpointing or wake-up. */
    static final class RecognitionTask
    {
        final TaskKind kind;
        final ElvisRecognizerBase base;
        /**
         * Made in the constructor; attached to the audio source in startTask and detached on
         * cancel or in finishTask.
         */
        final RecognitionTaskCallback callback;
        /**
         * Set on the worker when the engine could not start the task.
         */
        boolean done;
        /**
         * Keeps the grammar object current when the task was created, even if a later build
         * replaces the recognizer's grammar field.
         */
        Grammar grammar;
        boolean needsRecheck;
        AudioEnergyListener energyListener;
        ElvisRecognizer.ResultListener resultListener;
        SpeechDetectionListener speechListener;
        AdaptationStepListener adaptationListener;
        /** Single-shot modes end at the end of speech; the others run until stopped. */
        boolean stopAtEndOfSpeech = true;
        boolean reportStartOfSpeech = true;
        boolean speechStarted;
        boolean speechEnded;
        /** Wake-up followed by a command: results before the command ends are intermediate. */
        boolean commandMode;
        /**
         * Read by CompletionResultTask: a wake-up task that already posted a result gets no
         * NO_RESULT error at its end.
         */
        boolean resultPosted;
        /**
         * Constraint IDs for recognition, phrases for wake-up, and a one-element list for
         * adaptation that startOnEngine reads at index 0.
         */
        List<String> names;
        WakeupParam wakeupParam;
        EndpointingParam endpointingParam;

        /**
         * Runs on the caller thread, so grammar is read from the volatile field at that moment.
         */
        RecognitionTask(ElvisRecognizerBase base, TaskKind kind)
        {
            this.base = base;
            this.kind = kind;
            this.grammar = base.grammar;
            this.callback = new RecognitionTaskCallback(this);
        }
    }

    final ElvisRecognizer2 impl;
    /** Listener calls and results are posted here. */
    final Handler handler;
    /** Engine calls run here. */
    final Handler workerHandler;
    /** Base name of the state, grammar and adaptation files, given to initialize. */
    String grammarId;
    /** The task the caller side sees; results of any other task are dropped. */
    volatile RecognitionTask currentTask;
    /** The task running on the worker. */
    private RecognitionTask activeTask;
    /**
     * Replaced on the worker by builds, loads and clearGrammar, and read on the caller thread by
     * findConstraint and findWordSlot, hence volatile.
     */
    volatile Grammar grammar;
    /**
     * Set by initialize to the outcome of impl.addWord and cleared by release; grammar, state and
     * task operations check it before touching the engine.
     */
    private volatile boolean initialized;
    private String language;
    /**
     * Read only by the deprecated startRecognition overload that takes no constraint IDs.
     */
    private List<String> activeConstraintNames = new ArrayList<String>();
    /**
     * Defaults for the deprecated startWakeupMode overloads: these phrases when null or empty ones
     * are given, and this penalty when none is passed.
     */
    private List<String> wakeupPhrases = new ArrayList<String>();
    private int wakeupPenalty = WakeupParam.DEFAULT_PENALTY;
    /**
     * Captured when a build is requested and compared before each word; cancelRebuild increments
     * it so builds already queued or running end with CANCELED.
     */
    private volatile int rebuildSerial;
    /**
     * Set together only when impl.addPhrase succeeds; finishTask passes both to impl.replaceWord
     * after each recognition task.
     */
    private String loggingFolder;
    private String loggingPrefix;
    /**
     * Held only between release(listener) and the release() it calls, which takes it and clears
     * it.
     */
    private ReleaseListener releaseListener;

    /**
     * The listener handler is bound to the constructing thread, so that thread needs a Looper;
     * createHandler is called only when no worker handler is given.
     */
    ElvisRecognizerBase(ElvisRecognizer2 impl, Handler workerHandler)
    {
        this.impl = impl;
        this.handler = new Handler();
        this.workerHandler = workerHandler != null ? workerHandler : createHandler();
    }

    /**
     * Called from the constructor, so an override cannot rely on fields a subclass constructor
     * sets.
     */
    protected abstract Handler createHandler();

    /**
     * Runnables on the worker run one at a time in post order, which keeps build, load and task
     * steps from overlapping.
     */
    private void post(Runnable r)
    {
        this.workerHandler.post(r);
    }

    private void notifyListener(Runnable r)
    {
        this.handler.post(r);
    }

    // ---- lifecycle -------------------------------------------------------------------------

    @Override
    public void initialize(ElvisConfig elvisConfig, String baseState)
    {
        initialize(elvisConfig, baseState, null);
    }

    /**
     * The work is queued on the worker, so tasks or builds queued earlier still run against the
     * old engine. Without a bin file the model name is built from language, quality and the rate
     * in kHz, so samplingRate 16000 passes 16.
     */
    @Override
    public void initialize(final ElvisConfig config, final String baseState, final InitializeListener listener)
    {
        Checker.checkNotNull("elvisConfig", config);
        post(new Runnable() {
            @Override
            public void run()
            {
                // A language config names its model file from language, quality and rate; a
                // missing file falls back to the language alone.
                String binFile = config.binFile != null ? config.binFile
                        : ElvisLanguages.buildModelFileName(config.language, config.quality, config.samplingRate / 1000);
                // Only an engine that was loaded is stopped before the new impl.addWord call.
                if (initialized)
                    impl.stop();
                initialized = impl.addWord(config.language, config.samplingRate, binFile);
                language = config.language;
                grammarId = baseState;
                // Adaptation files are loaded only after a successful start, and loadAdaptation
                // needs a base state too.
                if (initialized)
                    loadAdaptation();
                // Copied into a final for the posted runnable, so a later release cannot change
                // what this listener is told.
                final boolean success = initialized;
                if (listener != null)
                    notifyListener(new Runnable() {
                        @Override
                        public void run()
                        {
                            listener.onLoaded(ElvisRecognizerBase.this, success);
                        }
                    });
            }
        });
    }

    /**
     * With a null base state nothing is loaded; otherwise both adaptation files go to
     * impl.enableWord, the second with the flag set.
     */
    private void loadAdaptation()
    {
        if (grammarId != null)
        {
            impl.enableWord(grammarId, ".adp", false);
            impl.enableWord(grammarId, ".wuwadp", true);
        }
    }

    /** Gives a clean engine (rebuilt when its grammar changed) with the saved adaptation. */
    private boolean rebuild()
    {
        // A false from impl.start leaves adaptation unloaded; build then reports NOT_INITIALIZED
        // and loadState reports FILE_ERROR.
        if (!impl.start())
            return false;
        loadAdaptation();
        return true;
    }

    /**
     * The listener is stored for release() to pick up, so a plain release() called afterwards
     * reports to no one.
     */
    @Override
    public final void release(ReleaseListener listener)
    {
        this.releaseListener = listener;
        release();
    }

    @Override
    public void release()
    {
        // Cancels on the caller thread first, so the task's callback is detached before the engine
        // is stopped on the worker.
        cancelCurrentTask();
        final ReleaseListener listener = this.releaseListener;
        this.releaseListener = null;
        post(new Runnable() {
            @Override
            public void run()
            {
                // The initialized flag guards impl.stop, so releasing twice stops the engine once.
                if (initialized)
                    impl.stop();
                initialized = false;
                if (listener != null)
                    notifyListener(new Runnable() {
                        @Override
                        public void run()
                        {
                            listener.onReleased(ElvisRecognizerBase.this);
                        }
                    });
            }
        });
    }

    /**
     * Answers at once on the caller thread, always with true, and queues nothing on the worker.
     */
    public void onApplicationLanguageChange(Object arg, final Listener listener)
    {
        // The engine's language comes from its config, not from the application's language.
        if (listener != null)
            listener.onComplete(true);
    }

    // ---- models ----------------------------------------------------------------------------

    @Override
    public List<ElvisModelInfo> getAvailableModels()
    {
        // Runs on the caller thread, not the worker: impl.addWordEntries fills the list of model
        // files.
        ArrayList<ElvisBinFileInfo> files = new ArrayList<ElvisBinFileInfo>();
        impl.addWordEntries(files);
        List<ElvisModelInfo> models = new ArrayList<ElvisModelInfo>(files.size());
        for (ElvisBinFileInfo file : files)
        {
            ElvisLanguage lang = null;
            // Only the first language whose name matches is kept; a code with no match becomes a
            // language built from the code itself.
            for (ElvisLanguage l : ElvisLanguages.ALL_LANGUAGES)
                if (l.name.equals(file.languageCode) && lang == null)
                    lang = l;
            if (lang == null)
                lang = new ElvisLanguage(file.languageCode, file.languageCode);
            // The file name holds the rate in kHz, so 16 becomes 16000 Hz.
            models.add(new ElvisModelInfo(lang, file.version, file.sampleRateKhz * 1000));
        }
        return models;
    }

    @Override
    public List<ElvisModelInfo> getAvailableModels(ElvisLanguage language)
    {
        List<ElvisModelInfo> models = new ArrayList<ElvisModelInfo>();
        for (ElvisModelInfo model : getAvailableModels())
            if (model.language.equals(language))
                models.add(model);
        return models;
    }

    @Override
    public List<ElvisModelInfo> getAvailableModels(int minFreq)
    {
        // The bound is inclusive: with minFreq 16000 a 16 kHz model is kept and an 8 kHz one
        // dropped.
        List<ElvisModelInfo> models = new ArrayList<ElvisModelInfo>();
        for (ElvisModelInfo model : getAvailableModels())
            if (model.frequencyHz >= minFreq)
                models.add(model);
        return models;
    }

    // ---- state and grammar -----------------------------------------------------------------

    @Override
    public void saveState()
    {
        saveState(null);
    }

    @Override
    public void saveState(final SaveListener listener)
    {
        post(new Runnable() {
            @Override
            public void run()
            {
                // Short-circuits, so impl.addGrammar is called only with a loaded engine, a
                // grammar and a base state; lacking any of them reports false.
                final boolean success = initialized && grammar != null && grammarId != null
                        && impl.addGrammar(grammarId, grammar);
                if (listener != null)
                    notifyListener(new Runnable() {
                        @Override
                        public void run()
                        {
                            listener.onSaved(ElvisRecognizerBase.this, success);
                        }
                    });
            }
        });
    }

    @Override
    public void loadState(final RebuildListener listener)
    {
        post(new Runnable() {
            @Override
            public void run()
            {
                // The saved state is looked up under grammarId, so a null base state fails here.
                if (!initialized || grammarId == null)
                {
                    rebuildError(listener, ElvisError.Reason.NOT_INITIALIZED);
                    return;
                }
                // The engine is rebuilt before impl.createGrammar; if either step fails the
                // listener gets FILE_ERROR and the current grammar stays.
                Grammar loaded = rebuild() ? impl.createGrammar(grammarId) : null;
                if (loaded == null)
                {
                    rebuildError(listener, ElvisError.Reason.FILE_ERROR);
                    return;
                }
                grammar = loaded;
                // A loaded state reports no skipped words.
                rebuildDone(listener, loaded, new ArrayList<RebuildListener.SkippedWord>());
            }
        });
    }

    @Override
    public void loadStateAndGrammar(final Grammar newGrammar, final RebuildListener listener)
    {
        Checker.checkNotNull("grammar", newGrammar);
        // Read on the caller thread, so a cancelRebuild made after this call but before the build
        // runs still cancels it.
        final int serial = this.rebuildSerial;
        post(new Runnable() {
            @Override
            public void run()
            {
                if (!initialized || grammarId == null)
                {
                    rebuildError(listener, ElvisError.Reason.NOT_INITIALIZED);
                    return;
                }
                // The saved state is used when it holds this very grammar; else the grammar is
                // built and saved as the new state.
                Grammar loaded = rebuild() ? impl.createGrammar(grammarId) : null;
                if (loaded != null && sameGrammar(loaded, newGrammar))
                {
                    // On a match, the caller's grammar object becomes current rather than the one
                    // created from the saved state.
                    grammar = newGrammar;
                    rebuildDone(listener, newGrammar, new ArrayList<RebuildListener.SkippedWord>());
                }
                else if (build(newGrammar, listener, serial))
                {
                    // Only a successful build reaches impl.addGrammar under grammarId, the same
                    // call saveState makes.
                    impl.addGrammar(grammarId, newGrammar);
                }
            }
        });
    }

    private static boolean sameGrammar(Grammar one, Grammar two)
    {
        // Constraints compare their computed stats too, so compute them on both sides.
        for (Constraint c : one.getConstraints())
            c.isValid();
        for (Constraint c : two.getConstraints())
            c.isValid();
        return one.equals(two);
    }

    @Override
    public void loadGrammar(final Grammar newGrammar, final RebuildListener listener)
    {
        Checker.checkNotNull("grammar", newGrammar);
        final int serial = this.rebuildSerial;
        post(new Runnable() {
            @Override
            public void run()
            {
                // Unlike loadStateAndGrammar, no base state is needed here and nothing is saved.
                if (!initialized)
                    rebuildError(listener, ElvisError.Reason.NOT_INITIALIZED);
                else
                    build(newGrammar, listener, serial);
            }
        });
    }

    /** Builds the word slots and constraints of a grammar into a clean engine (worker thread). */
    private boolean build(Grammar newGrammar, RebuildListener listener, int serial)
    {
        // this.grammar is assigned only at the very end, so on any failure below it still names
        // the previous grammar.
        if (!rebuild())
            return rebuildError(listener, ElvisError.Reason.NOT_INITIALIZED);
        List<RebuildListener.SkippedWord> skipped = new ArrayList<RebuildListener.SkippedWord>();
        List<WordSlot> slots = newGrammar.getSlots();
        for (WordSlot slot : slots)
        {
            // Slot checks come before any word is added: an absent required list gives
            // MISSING_WORDLIST, and a slot the engine already counts words for gives
            // WORDSLOT_DEF_ERROR.
            if (slot.getWordListRequired() && !slot.hasWordList())
                return rebuildError(listener, ElvisError.Reason.MISSING_WORDLIST);
            if (impl.getSlotWordCount(slot) != 0)
                return rebuildError(listener, ElvisError.Reason.WORDSLOT_DEF_ERROR);
            WordSlot.WordIterator words = slot.getWords(true);
            boolean success = true;
            while (success && words.hasNext())
            {
                // Checked before each word, so a cancelRebuild takes effect mid-slot, and the
                // iterator is told the slot did not finish.
                if (serial != this.rebuildSerial)
                {
                    words.finished(false);
                    return rebuildError(listener, ElvisError.Reason.CANCELED);
                }
                WordAction action = words.getNext();
                // Entries that are not additions go to impl.setSlotWord and never end the loop or
                // count as skipped.
                if (!action.isAdded())
                {
                    impl.setSlotWord(slot.getId(), action.getWord());
                    continue;
                }
                // A status of 1 records the word as skipped and goes on, 2 ends the slot with
                // WORDSLOT_DEF_ERROR, and any other value just goes on; statuses 0, 1, 0 give one
                // skipped word and a finished slot.
                int status = impl.addSlotWord(slot.getId(), action.getWord(), slot.isNameOrMusic());
                if (status == 1)
                    skipped.add(new RebuildListener.SkippedWord(action.getWord(), slot.getId()));
                success = status != 2;
            }
            // The iterator hears whether the whole slot went through before the slot is judged.
            words.finished(success);
            if (!success)
                return rebuildError(listener, ElvisError.Reason.WORDSLOT_DEF_ERROR);
        }
        for (Constraint constraint : newGrammar.getConstraints())
        {
            if (!constraint.isValid())
                return rebuildError(listener, ElvisError.Reason.CONSTRAINT_DEF_ERROR);
            // Each distinct generic slot reached by a transition counts once: transitions into
            // name, name and city, with only name generic, give dictSlots 1, so
            // impl.startRecognition gets the slot count minus 1, then 1.
            int dictSlots = 0;
            List<String> seen = new ArrayList<String>();
            for (Constraint.Transition t : constraint.getTransitions())
            {
                WordSlot slot = newGrammar.getWordSlotByName(t.toWord);
                if (slot != null && slot.isGeneric() && !seen.contains(t.toWord))
                    dictSlots++;
                seen.add(t.toWord);
            }
            // Any nonzero code from impl.startRecognition or impl.addPronunciation aborts the
            // build, and transitions are added only after the constraint call succeeds.
            if (impl.startRecognition(constraint.getId(), constraint.getWordSlotCount() - dictSlots, dictSlots, false, false) != 0)
                return rebuildError(listener, ElvisError.Reason.CONSTRAINT_DEF_ERROR);
            for (Constraint.Transition t : constraint.getTransitions())
                if (impl.addPronunciation(constraint.getId(), t.fromWord, t.toWord, t.penalty) != 0)
                    return rebuildError(listener, ElvisError.Reason.TRANSITION_DEF_ERROR);
        }
        // Skipped words travel to onComplete with the grammar that just became current.
        this.grammar = newGrammar;
        rebuildDone(listener, newGrammar, skipped);
        return true;
    }

    /**
     * Returns false so callers can end with return rebuildError(...); with a null listener the
     * error is dropped.
     */
    private boolean rebuildError(final RebuildListener listener, final int reason)
    {
        if (listener != null)
            notifyListener(new Runnable() {
                @Override
                public void run()
                {
                    listener.onError(new ElvisError(reason));
                }
            });
        return false;
    }

    private void rebuildDone(final RebuildListener listener, final Grammar g, final List<RebuildListener.SkippedWord> skipped)
    {
        if (listener != null)
            notifyListener(new Runnable() {
                @Override
                public void run()
                {
                    listener.onComplete(g, skipped);
                }
            });
    }

    @Override
    public void clearGrammar(final RebuildListener listener)
    {
        post(new Runnable() {
            @Override
            public void run()
            {
                // The engine is not rebuilt here: after the impl.isReady check only the grammar
                // reference is dropped.
                if (!initialized)
                    rebuildError(listener, ElvisError.Reason.NOT_INITIALIZED);
                else if (!impl.isReady())
                    rebuildError(listener, ElvisError.Reason.CANT_START);
                else
                {
                    grammar = null;
                    rebuildDone(listener, null, new ArrayList<RebuildListener.SkippedWord>());
                }
            }
        });
    }

    @Override
    public void cancelRebuild()
    {
        // Builds requested before this call see a different serial at their next word and end with
        // CANCELED; loadState and clearGrammar do not check it.
        this.rebuildSerial++;
    }

    @Override
    public Constraint findConstraint(String label)
    {
        // Reads the volatile field once, so the null check and the lookup see the same grammar.
        Grammar g = this.grammar;
        return g == null ? null : g.getConstraintByName(label);
    }

    @Override
    public WordSlot findWordSlot(String label)
    {
        Grammar g = this.grammar;
        return g == null ? null : g.getWordSlotByName(label);
    }

    @Override
    @Deprecated
    public void setActiveConstraints(List<Constraint> constraints)
    {
        // Only the IDs are kept, in a new list, for the deprecated startRecognition overload.
        List<String> names = new ArrayList<String>();
        for (Constraint constraint : constraints)
            names.add(constraint.getId());
        this.activeConstraintNames = names;
    }

    @Override
    @Deprecated
    public void setActiveConstraintNames(List<String> names)
    {
        // Copied, so later changes to the caller's list do not reach the next recognition.
        this.activeConstraintNames = new ArrayList<String>(names);
    }

    @Override
    public void setCustomPronunciations(final List<Word> words)
    {
        Checker.checkNotNull("words", words);
        post(new Runnable() {
            @Override
            public void run()
            {
                // Each word is passed to impl.getWordId on the worker, after any build queued
                // before this call.
                for (Word word : words)
                    impl.getWordId(word);
            }
        });
    }

    // ---- adaptation files ------------------------------------------------------------------

    @Override
    public void clearAdaptation(AdaptationStepListener listener)
    {
        clearAdaptation(false, listener);
    }

    @Override
    public void clearAdaptation(boolean isSync, AdaptationStepListener listener)
    {
        // clearAdaptation removes the .adp file and clearWuWAdaptation the .wuwadp file, both
        // through clearAdaptationFile.
        clearAdaptationFile(isSync, ".adp", listener);
    }

    @Override
    public void clearWuWAdaptation(AdaptationProgressListener listener)
    {
        clearWuWAdaptation(false, listener);
    }

    @Override
    public void clearWuWAdaptation(boolean isSync, AdaptationProgressListener listener)
    {
        clearAdaptationFile(isSync, ".wuwadp", listener);
    }

    /**
     * Deletes an adaptation file and rebuilds the engine with the current grammar; isSync returns
     * only once that has run on the worker, in turn with the engine calls queued before it.
     */
    private void clearAdaptationFile(boolean isSync, final String extension, final AdaptationStepListener listener)
    {
        Runnable r = new Runnable() {
            @Override
            public void run()
            {
                // Success needs a loaded engine, a base state and impl.disableWord; the rebuild
                // that follows has no listener and uses the current serial, so the listener hears
                // only the disableWord outcome.
                boolean success = initialized && grammarId != null && impl.disableWord(grammarId, extension, false);
                if (success && grammar != null)
                    build(grammar, null, rebuildSerial);
                notifyAdaptation(listener, new ElvisAdaptationResult(success, null));
            }
        };
        // runBlocking holds the calling thread until the runnable has run on the worker; the
        // listener is still told afterwards through the handler.
        if (isSync)
            new TaskRunnerImpl(workerHandler.getLooper()).runBlocking(r);
        else
            post(r);
    }

    /**
     * Called from the worker here and from CompletionResultTask on the listener handler.
     */
    final void notifyAdaptation(final AdaptationStepListener listener, final ElvisAdaptationResult result)
    {
        if (listener == null)
            return;
        notifyListener(new Runnable() {
            @Override
            public void run()
            {
                // A progress listener gets the whole result; a plain step listener, or any
                // listener when the result is null, gets only a boolean, which is false for null.
                if (listener instanceof AdaptationProgressListener && result != null)
                    ((AdaptationProgressListener) listener).onComplete(result);
                else
                    listener.onComplete(result != null && result.getStatus());
            }
        });
    }

    @Override
    public void checkAdaptationStatus(final AdaptationCheckListener listener)
    {
        post(new Runnable() {
            @Override
            public void run()
            {
                // impl.isGrammarActive decides, and only with a loaded engine and a base state;
                // otherwise the answer is false.
                final boolean adaptable = initialized && grammarId != null && impl.isGrammarActive(grammarId);
                notifyListener(new Runnable() {
                    @Override
                    public void run()
                    {
                        listener.onComplete(adaptable);
                    }
                });
            }
        });
    }

    // ---- wake-up phrases and blobs ---------------------------------------------------------

    @Override
    public void checkWakeupPhrases(final List<String> phrases, final WakeupCheckListener listener)
    {
        Checker.checkNotNull("phrases", phrases);
        post(new Runnable() {
            @Override
            public void run()
            {
                if (!initialized)
                {
                    notifyListener(new Runnable() {
                        @Override
                        public void run()
                        {
                            listener.onError(new ElvisError(ElvisError.Reason.NOT_INITIALIZED));
                        }
                    });
                    return;
                }
                // Only the phrases the model can detect are kept.
                final List<String> valid = new ArrayList<String>();
                // Null phrases are dropped before the engine is asked, and the kept phrases stay
                // in input order.
                for (String phrase : phrases)
                    if (phrase != null && impl.hasModel(phrase))
                        valid.add(phrase);
                notifyListener(new Runnable() {
                    @Override
                    public void run()
                    {
                        listener.onComplete(valid);
                    }
                });
            }
        });
    }

    @Override
    @Deprecated
    public void setWakeupPhrases(List<String> phrases)
    {
        // Copies the list; null clears the phrases.
        this.wakeupPhrases = phrases == null ? new ArrayList<String>() : new ArrayList<String>(phrases);
    }

    @Override
    @Deprecated
    public void setWakeupPenalty(int penalty)
    {
        this.wakeupPenalty = penalty;
    }

    @Override
    public void createBlob(final BlobActionListener listener, final List<String> phrases, String blobName, final int minIterations,
            final int maxIterations, final int optimalIterations, final boolean isAdditive, final int blobID)
    {
        post(new Runnable() {
            @Override
            public void run()
            {
                // A null array from impl.getWordTimings reports failure; otherwise the array is
                // passed on as is.
                final int[] blob = impl.getWordTimings(phrases, minIterations, maxIterations, optimalIterations, isAdditive, blobID);
                notifyListener(new Runnable() {
                    @Override
                    public void run()
                    {
                        listener.onBlobCreate(blob != null, blob);
                    }
                });
            }
        });
    }

    @Override
    public void forgetBlob(final BlobActionListener listener)
    {
        post(new Runnable() {
            @Override
            public void run()
            {
                // Success is judged only from impl.getLastError returning 0.
                final boolean success = impl.getLastError() == 0;
                notifyListener(new Runnable() {
                    @Override
                    public void run()
                    {
                        listener.onBlobForget(success);
                    }
                });
            }
        });
    }

    @Override
    public void evaluateWakeupPhrase(final EvaluatePhraseListener listener, final String phrase)
    {
        post(new Runnable() {
            @Override
            public void run()
            {
                // A negative score reports failure: -1 gives onPhraseEvaluation(false, -1), while
                // 0 or more gives true with that score.
                final int score = impl.getGrammarState(phrase);
                notifyListener(new Runnable() {
                    @Override
                    public void run()
                    {
                        listener.onPhraseEvaluation(score >= 0, score);
                    }
                });
            }
        });
    }

    // ---- logging ---------------------------------------------------------------------------

    @Override
    public void enableVerboseAndroidLogging(final boolean enable)
    {
        post(new Runnable() {
            @Override
            public void run()
            {
                impl.setVerbose(enable);
            }
        });
    }

    @Override
    public void enableRecognitionLogging(String privDir, String blobBase, int maxCollected)
    {
        enableRecognitionLogging(privDir, blobBase, maxCollected, null);
    }

    @Override
    public void enableRecognitionLogging(final String privDir, final String blobBase, final int maxCollected, final String sessionId)
    {
        post(new Runnable() {
            @Override
            public void run()
            {
                // The engine dumps each recognition under blobBase; finishTask copies the dump
                // to privDir.
                if (impl.addPhrase(blobBase, maxCollected, sessionId))
                {
                    // Kept only when impl.addPhrase succeeds; otherwise finishTask copies nothing.
                    loggingFolder = privDir;
                    loggingPrefix = blobBase;
                }
            }
        });
    }

    @Override
    public boolean logMiscInfo(String key, String info)
    {
        // Runs on the caller thread, not queued on the worker.
        return impl.removeWord(key, info);
    }

    @Override
    public int getRecognitionLoggingStatus()
    {
        // Also runs on the caller thread.
        return impl.getNumSlots();
    }

    // ---- audio tasks -----------------------------------------------------------------------

    private void cancelCurrentTask()
    {
        // Detaches the callback at once on the caller thread and queues a cancelling completion
        // behind work already on the worker; currentTask is left for finishTask to clear.
        RecognitionTask task = this.currentTask;
        if (task != null)
        {
            task.callback.detach();
            post(new RecognitionCompletionTask(task, true));
        }
    }

    /** Makes the task current, starts it on the worker and connects it to the audio source. */
    private void startTask(final RecognitionTask task, AudioSource<AudioChunk> source)
    {
        Checker.checkNotNull("source", source);
        // Any task still current is cancelled before the new one takes its place, so the caller
        // side sees one task at a time.
        cancelCurrentTask();
        this.currentTask = task;
        post(new Runnable() {
            @Override
            public void run()
            {
                activeTask = task;
                // -1 marks a started task; any other value is the failure reason, NOT_INITIALIZED
                // when the engine is not loaded and CANT_START when startOnEngine returns false.
                int error = initialized ? (startOnEngine(task) ? -1 : ElvisError.Reason.CANT_START) : ElvisError.Reason.NOT_INITIALIZED;
                if (error >= 0)
                {
                    // A failed start reports its reason and runs finishTask right away, which
                    // clears activeTask and then currentTask.
                    task.done = true;
                    failTask(task, error);
                    finishTask();
                }
            }
        });
        // Attached on the caller thread after the start has been queued.
        task.callback.attach(source);
    }

    private boolean startOnEngine(RecognitionTask task)
    {
        // WAKEUP takes the default branch; ADAPTATION uses only the first name.
        switch (task.kind)
        {
            case RECOGNITION:
                return impl.beginAdaptation(task.names);
            case ADAPTATION:
                return impl.activateGrammar(task.names.get(0));
            case ENDPOINTING:
                EndpointingParam ep = task.endpointingParam;
                return impl.setAudioParams(ep.getIgnoreDurationMs(), ep.getSilenceDurationMs(), ep.getResetChannel(), null);
            default:
                WakeupParam wp = task.wakeupParam;
                // The last argument is true only for a language starting with en, such as en_US,
                // and false for a null language; the mode goes as its ordinal.
                return impl.setAdaptationParams(task.names, wp.isChopped(), wp.getPenalty(), wp.getCommandStartBailoutMs(),
                        wp.getCommandEndBailoutMs(), wp.getCommandMinSpeechMs(), wp.getMode().ordinal(),
                        language != null && language.startsWith("en"));
        }
    }

    private void failTask(final RecognitionTask task, final int reason)
    {
        if (task.kind == TaskKind.ADAPTATION)
            notifyAdaptation(task.adaptationListener, new ElvisAdaptationResult(false, null));
        else if (task.resultListener != null)
            notifyListener(new Runnable() {
                @Override
                public void run()
                {
                    // The error is dropped if another task became current before this runs on the
                    // handler.
                    if (currentTask == task)
                        task.resultListener.onError(new ElvisError(reason));
                }
            });
    }

    /** Called on the worker when the running task has ended. */
    void finishTask()
    {
        // activeTask is cleared first, so a second finish for the same task returns here.
        final RecognitionTask task = this.activeTask;
        this.activeTask = null;
        if (task == null)
            return;
        // Only recognition tasks have their dump copied, and only after logging was enabled.
        if (this.loggingFolder != null && task.kind == TaskKind.RECOGNITION)
            impl.replaceWord(this.loggingFolder, this.loggingPrefix);
        // Posted behind the task's own notifications, so those still see it as current.
        notifyListener(new Runnable() {
            @Override
            public void run()
            {
                task.callback.detach();
                if (currentTask == task)
                    currentTask = null;
            }
        });
    }

    @Override
    public void stopListening()
    {
        RecognitionTask task = this.currentTask;
        // Stopping queues a completion with false, where cancelling uses true; both run behind the
        // worker's queued work.
        if (task != null)
            post(new RecognitionCompletionTask(task, false));
    }

    @Override
    public void cancelRecognition()
    {
        cancelCurrentTask();
    }

    @Override
    public void abortAdaptation()
    {
        RecognitionTask task = this.currentTask;
        // A task of any other kind keeps running.
        if (task != null && task.kind == TaskKind.ADAPTATION)
            cancelCurrentTask();
    }

    @Override
    @Deprecated
    public void startRecognition(AudioSource<AudioChunk> source, SpeechDetectionListener speechListener, ResultListener resultListener)
    {
        // Uses the IDs set by the deprecated setters and stops at the end of speech.
        startRecognition(source, this.activeConstraintNames, speechListener, resultListener);
    }

    @Override
    public void startRecognition(AudioSource<AudioChunk> source, List<String> constraintIDs, SpeechDetectionListener speechListener,
            ResultListener resultListener)
    {
        // Without an energy listener recognition ends at the end of speech; the overload with one
        // runs until stopListening.
        startRecognition(source, constraintIDs, speechListener, null, resultListener, true);
    }

    @Override
    public void startRecognition(AudioSource<AudioChunk> source, List<String> constraintIDs, SpeechDetectionListener detectionListener,
            AudioEnergyListener energyListener, ResultListener resultListener)
    {
        startRecognition(source, constraintIDs, detectionListener, energyListener, resultListener, false);
    }

    private void startRecognition(AudioSource<AudioChunk> source, List<String> constraintIDs, SpeechDetectionListener speechListener,
            AudioEnergyListener energyListener, ResultListener resultListener, boolean stopAtEndOfSpeech)
    {
        RecognitionTask task = new RecognitionTask(this, TaskKind.RECOGNITION);
        task.names = constraintIDs;
        task.speechListener = speechListener;
        task.energyListener = energyListener;
        task.resultListener = resultListener;
        task.stopAtEndOfSpeech = stopAtEndOfSpeech;
        startTask(task, source);
    }

    @Override
    @Deprecated
    public void startSpeechDetection(AudioSource<AudioChunk> source, int customTimeoutLength, SpeechDetectionListener callback)
    {
        startSpeechDetection(source, customTimeoutLength, callback, null);
    }

    @Override
    @Deprecated
    public void startSpeechDetection(AudioSource<AudioChunk> source, int customTimeoutLength, SpeechDetectionListener speechDetectionListener,
            AudioEnergyListener energyListener)
    {
        // customTimeoutLength becomes the silence duration; the other endpointing settings keep
        // builder defaults.
        startSpeechDetection(source, new EndpointingParam.Builder().setSilenceDuration(customTimeoutLength).build(),
                speechDetectionListener, energyListener);
    }

    @Override
    @Deprecated
    public void startSpeechDetection(AudioSource<AudioChunk> source, int customTimeoutLength, int ignoreStartDurationMs, boolean resetChannel,
            SpeechDetectionListener speechDetectionListener, AudioEnergyListener energyListener)
    {
        startSpeechDetection(source, new EndpointingParam.Builder().setSilenceDuration(customTimeoutLength)
                .setIgnoreDuration(ignoreStartDurationMs).setResetChannel(resetChannel).build(), speechDetectionListener, energyListener);
    }

    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> source, boolean resetChannel, SpeechDetectionListener speechDetectionListener)
    {
        startSpeechDetection(source, new EndpointingParam.Builder().setResetChannel(resetChannel).build(), speechDetectionListener, null);
    }

    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> source, SpeechDetectionListener callback)
    {
        startSpeechDetection(source, new EndpointingParam.Builder().build(), callback, null);
    }

    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> source, EndpointingParam params, SpeechDetectionListener speechDetectionListener,
            AudioEnergyListener energyListener)
    {
        RecognitionTask task = new RecognitionTask(this, TaskKind.ENDPOINTING);
        // A null param means builder defaults.
        task.endpointingParam = params != null ? params : new EndpointingParam.Builder().build();
        task.speechListener = speechDetectionListener;
        task.energyListener = energyListener;
        startTask(task, source);
    }

    @Override
    @Deprecated
    public void startWakeupMode(AudioSource<AudioChunk> source, ResultListener callback)
    {
        startWakeupMode(source, null, this.wakeupPenalty, EngineWakeupMode.REGULAR, callback);
    }

    @Override
    @Deprecated
    public void startWakeupMode(AudioSource<AudioChunk> source, List<String> tempActiveWakeupPhrases, ResultListener callback)
    {
        startWakeupMode(source, tempActiveWakeupPhrases, this.wakeupPenalty, EngineWakeupMode.REGULAR, callback);
    }

    @Override
    @Deprecated
    public void startWakeupMode(AudioSource<AudioChunk> source, List<String> tempActiveWakeupPhrases, int tempWakeupPenalty,
            ResultListener callback)
    {
        startWakeupMode(source, tempActiveWakeupPhrases, tempWakeupPenalty, EngineWakeupMode.REGULAR, callback);
    }

    @Override
    @Deprecated
    public void startWakeupMode(AudioSource<AudioChunk> source, List<String> tempActiveWakeupPhrases, int tempWakeupPenalty, int wakeupMode,
            ResultListener callback)
    {
        startWakeupMode(source, tempActiveWakeupPhrases, tempWakeupPenalty, wakeupMode, WakeupParam.DEFAULT_COMMAND_START_BAILOUT_MS, callback);
    }

    @Override
    @Deprecated
    public void startWakeupMode(AudioSource<AudioChunk> source, List<String> tempActiveWakeupPhrases, int tempWakeupPenalty, int wakeupMode,
            int maxOOGTimeout, ResultListener callback)
    {
        // Null or empty phrases mean the phrases set earlier.
        List<String> phrases = tempActiveWakeupPhrases == null || tempActiveWakeupPhrases.isEmpty() ? this.wakeupPhrases
                : tempActiveWakeupPhrases;
        // SEAMLESS maps to WAKEUP_COMMAND and any other mode to WAKEUP_LONG; maxOOGTimeout becomes
        // the command start bailout, and no energy listener is used.
        WakeupParam param = new WakeupParam.Builder(phrases).setPenalty(tempWakeupPenalty)
                .setMode(wakeupMode == EngineWakeupMode.SEAMLESS ? WakeupParam.WakeupMode.WAKEUP_COMMAND : WakeupParam.WakeupMode.WAKEUP_LONG)
                .setCommandStartBailoutDuration(maxOOGTimeout).build();
        startWakeupMode(source, param, null, callback);
    }

    @Override
    @Deprecated
    public void startSeamlessWakeupMode(AudioSource<AudioChunk> source, List<String> tempActiveWakeupPhrases, int tempWakeupPenalty,
            ResultListener callback)
    {
        startWakeupMode(source, tempActiveWakeupPhrases, tempWakeupPenalty, EngineWakeupMode.SEAMLESS, callback);
    }

    @Override
    public void startWakeupMode(AudioSource<AudioChunk> source, WakeupParam wakeupParam, AudioEnergyListener energyListener,
            ResultListener resultListener)
    {
        Checker.checkNotNull("wakeupParam", wakeupParam);
        RecognitionTask task = new RecognitionTask(this, TaskKind.WAKEUP);
        task.wakeupParam = wakeupParam;
        task.names = wakeupParam.getPhrases();
        // Only WAKEUP_COMMAND marks results before the command ends as intermediate.
        task.commandMode = wakeupParam.getMode() == WakeupParam.WakeupMode.WAKEUP_COMMAND;
        task.energyListener = energyListener;
        task.resultListener = resultListener;
        startTask(task, source);
    }

    @Override
    public void startAdaptation(AudioSource<AudioChunk> source, String constraintID, boolean needsStartSpeech,
            SpeechDetectionListener speechListener, AdaptationStepListener resultListener)
    {
        startAdaptation(source, constraintID, needsStartSpeech, speechListener, null, resultListener);
    }

    @Override
    public void startAdaptation(AudioSource<AudioChunk> source, String constraintID, boolean needsStartSpeech,
            SpeechDetectionListener speechListener, AudioEnergyListener energyListener, AdaptationStepListener resultListener)
    {
        // An empty ID is refused on the caller thread, before any current task is cancelled.
        Checker.checkNotEmpty("constraintID", constraintID);
        RecognitionTask task = new RecognitionTask(this, TaskKind.ADAPTATION);
        List<String> names = new ArrayList<String>();
        names.add(constraintID);
        task.names = names;
        // The adaptation is kept (end of the session) once it succeeded.
        task.needsRecheck = true;
        // Start of speech is reported only when asked for; results go to the adaptation listener
        // rather than a result listener.
        task.reportStartOfSpeech = needsStartSpeech;
        task.speechListener = speechListener;
        task.energyListener = energyListener;
        task.adaptationListener = resultListener;
        startTask(task, source);
    }
}
