/*
 * Drives a VoCon recognizer through a NativeVocon by posting each operation to one handler, where
 * engine calls, the held grammar and the current task are touched. A start call builds a
 * RecognitionTask, connects it to the audio source at once and posts a step that cancels any
 * previous task, checks initialization, arms an optional timeout and runs a start runnable. Engine
 * callbacks then come back as posted runnables until an error or the last result finishes the
 * task. Grammar rebuilds, fuzzy-match and BNF compilation, state save and load and context
 * preloading also run on the handler, with parameter maps and cancel flags written from callers'
 * threads.
 */
package com.ixnotec.dragon.toolkit.vocon;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.vocon.NativeVocon.ContextError;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The VoCon recognizer over a NativeVocon. Every operation runs on {@link #handler}, one after the
 * other, and the listeners are called there too. A recognition is a {@link RecognitionTask}: an
 * audio sink that buffers the source's chunks until the engine pulls them.
 */
abstract class VoconRecognizer2 extends VoconRecognizer {
    final NativeVocon vocon;
    Handler handler;

    /**
     * Set by initialize from the result of setParam and cleared by release; many handler
     * operations report NOT_INITIALIZED while it is false.
     */
    private boolean initialized;
    /**
     * The word_class_file_name from the last initialize, passed to setGrammar and getGrammar by
     * saveState, loadState and restoring rebuilds.
     */
    private String statePath;
    /**
     * Built up by rebuilds or taken from saved state; null after dropGrammar, in which case a
     * successful rebuild creates a new one.
     */
    private Grammar grammar;
    /**
     * Written from any thread under its own lock; currentFxParams gives each task a copy, so a
     * later setFxParams does not change a task already created.
     */
    private final Map<VoconParam, Integer> fxParams = new HashMap<VoconParam, Integer>();
    /**
     * Read when a context is activated, not when a task is created, so a change reaches any
     * context activated later, even for a running task.
     */
    private final Map<VoconParam, Integer> ctxParams = new HashMap<VoconParam, Integer>();
    /**
     * Changed only inside posted runnables on the handler; finish clears it when its task ends.
     */
    private RecognitionTask currentTask;
    /**
     * Set on the caller's thread so that cancelFuzzyMatchCompilation can flag the latest compile;
     * cleared when that task ends.
     */
    private LoadTask loadTask;
    /**
     * Volatile because cancelRebuild writes it on a caller's thread while rebuild's loop reads it
     * on the handler. Each rebuild call resets it before posting, so a rebuild call made while an
     * earlier one is queued also clears a cancel aimed at that earlier one.
     */
    private volatile boolean rebuildCancelled;

    VoconRecognizer2(NativeVocon vocon, Handler handler) {
        this.vocon = vocon;
        // getHandler() counts one user of a shared thread, so it is called only when no handler is given.
        this.handler = (handler != null) ? handler : getHandler();
    }

    /** Returns the handler the recognizer works on when none is given to the constructor. */
    protected abstract Handler getHandler();

    @Override
    public void enableVerboseAndroidLogging(final boolean enable) {
        vocon.setDebug(enable);
    }

    @Override
    public List<VoconModelInfo> getAvailableModels() {
        // Runs on the caller's thread, not on the handler.
        final List<PhraseScore> models = new ArrayList<PhraseScore>();
        vocon.setContextList(models);
        final List<VoconModelInfo> result = new ArrayList<VoconModelInfo>();
        for (PhraseScore model : models) {
            for (VoconLanguage language : VoconLanguages.ALL_LANGUAGES) {
                // Entries whose phrase matches no known language name are dropped; the entry's
                // score is passed on with the language, the same score findAcousticModel uses as a
                // size.
                if (language.name.equals(model.phrase)) {
                    result.add(new VoconModelInfo(language, model.score));
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public List<VoconModelInfo> getAvailableModels(final VoconLanguage language) {
        // Filters the full list, so two listed models of one language give two entries, in listing
        // order.
        final List<VoconModelInfo> result = new ArrayList<VoconModelInfo>();
        for (VoconModelInfo model : getAvailableModels()) {
            if (model.language.equals(language)) {
                result.add(model);
            }
        }
        return result;
    }

    @Override
    public void initialize(final VoconConfig config, final String word_class_file_name) {
        initialize(config, word_class_file_name, null);
    }

    @Override
    public void initialize(final VoconConfig config, final String word_class_file_name,
                           final InitializeListener listener) {
        Checker.checkArg("config", config);
        // Queued behind earlier handler work; file mode uses the config's paths as given, language
        // mode looks both files up by pattern.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String acmod = config.acmodFile;
                String clc = config.clcFile;
                if (acmod == null) {
                    // Language mode: the size picks the acoustic model, and a negative size takes
                    // the first listed one.
                    acmod = findAcousticModel(config.language, config.size);
                    // "unspecified" (the default domain) takes the first language model of the language.
                    clc = vocon.getSlotValue(VoconLanguages.clcPattern(config.language,
                            "unspecified".equals(config.domain) ? "[a-z0-9]+" : config.domain));
                }
                // A grammar from an earlier initialization is dropped before the engine is
                // configured again.
                dropGrammar();
                // A failed setParam leaves the recognizer uninitialized even if it was initialized
                // before, so later operations report NOT_INITIALIZED.
                initialized = vocon.setParam(acmod, clc);
                // Stored even when setParam failed.
                statePath = word_class_file_name;
                if (listener != null) {
                    listener.onLoaded(VoconRecognizer2.this, initialized);
                }
            }
        });
    }

    /** A size below 0 takes the first acoustic model listed for the language. */
    private String findAcousticModel(String language, int size) {
        // When no listed entry matches the language, size stays negative and goes into the pattern
        // as it is.
        if (size < 0) {
            final List<PhraseScore> models = new ArrayList<PhraseScore>();
            vocon.setContextList(models);
            for (PhraseScore model : models) {
                if (model.phrase.equals(language)) {
                    size = model.score;
                    break;
                }
            }
        }
        return vocon.getSlotValue(VoconLanguages.acousticModelPattern(language, size));
    }

    @Override
    public void setFxParams(final Map<VoconParam, Integer> params) {
        Checker.checkArg("params", params);
        // Replaces the whole map instead of merging, so a key left out of params is removed; under
        // the lock a concurrent currentFxParams copies either the old set or the new one, never a
        // mix.
        synchronized (fxParams) {
            fxParams.clear();
            fxParams.putAll(params);
        }
    }

    @Override
    public void setCtxParams(final Map<VoconParam, Integer> params) {
        Checker.checkArg("params", params);
        // Replaces the whole CTX map; running tasks see the new values only in contexts they
        // activate afterwards.
        synchronized (ctxParams) {
            ctxParams.clear();
            ctxParams.putAll(params);
        }
    }

    private Map<VoconParam, Integer> currentFxParams() {
        synchronized (fxParams) {
            // A snapshot taken on the caller's thread when a start method is called.
            return new HashMap<VoconParam, Integer>(fxParams);
        }
    }

    /** The recognizer-wide CTX parameters apply where the context does not set its own. */
    private ContextError activate(VoconContext context, long[] ids) {
        // Records exactly the keys borrowed from ctxParams so only those are taken out again; keys
        // the context set itself are left alone.
        final List<VoconParam> added = new ArrayList<VoconParam>();
        synchronized (ctxParams) {
            for (Map.Entry<VoconParam, Integer> entry : ctxParams.entrySet()) {
                // A key the context already holds wins: with ctxParams {P:5} and a context holding
                // {P:2}, the engine sees P=2 and nothing is added for P.
                if (!context.getParams().containsKey(entry.getKey())) {
                    context.getParams().put(entry.getKey(), entry.getValue());
                    added.add(entry.getKey());
                }
            }
        }
        // The finally block removes the borrowed entries even if activation throws, so the
        // context's map ends as it started.
        try {
            // A null ids array selects plain activation; checkWakeupPhrases and wake-up starts
            // pass a one-element array.
            return (ids == null) ? vocon.activateContext(context) : vocon.activateContextWithIds(context, ids);
        } finally {
            for (VoconParam key : added) {
                context.getParams().remove(key);
            }
        }
    }

    @Override
    public void startRecognition(final AudioSource<AudioChunk> source, final List<VoconContext> ctx,
                                 final SpeechDetectionListener sdListener, final SignalListener signalListener,
                                 final ResultListener resultListener) {
        // Uses a snapshot of the FX parameters set through setFxParams.
        startRecognition(source, currentFxParams(), ctx, sdListener, signalListener, resultListener);
    }

    @Override
    public void startRecognition(final AudioSource<AudioChunk> source, final Map<VoconParam, Integer> params,
                                 final List<VoconContext> ctx, final SpeechDetectionListener sdListener,
                                 final SignalListener signalListener, final ResultListener resultListener) {
        // Checked on the caller's thread, before anything is connected or posted.
        Checker.checkArg("ctx", "not null or empty", ctx != null && !ctx.isEmpty());
        final RecognitionTask task = new RecognitionTask(this, source, params, sdListener, signalListener, resultListener);
        // The contexts are copied into the task, so later changes to the caller's list do not
        // reach it.
        task.contexts.addAll(ctx);
        // The engine issues one result per context.
        task.pending = ctx.size();
        // Timeout 0: a recognition is never armed with a timeout.
        start(task, new StartRecognitionRunnable(task), 0);
    }

    @Override
    public void startRecognition(final AudioSource<AudioChunk> source, final List<VoconContext> ctx,
                                 final RecognitionParam recParam, final SpeechDetectionListener sdListener,
                                 final SignalListener signalListener, final ResultListener resultListener) {
        Checker.checkArg("recParam", recParam);
        // The FX parameters come from recParam, not from setFxParams.
        startRecognition(source, recParam.getFxParams(), ctx, sdListener, signalListener, resultListener);
    }

    @Override
    public void startSpeechDetection(final AudioSource<AudioChunk> source, final SpeechDetectionListener listener) {
        // Defaults: no timeout, no FX and no signal listener.
        startSpeechDetection(source, 0, false, listener, null);
    }

    @Override
    public void startSpeechDetection(final AudioSource<AudioChunk> source, final boolean hasFX,
                                     final SpeechDetectionListener listener) {
        startSpeechDetection(source, 0, hasFX, listener, null);
    }

    @Override
    public void startSpeechDetection(final AudioSource<AudioChunk> source, final int timeout,
                                     final SpeechDetectionListener listener) {
        startSpeechDetection(source, timeout, false, listener, null);
    }

    @Override
    public void startSpeechDetection(final AudioSource<AudioChunk> source, final int timeout,
                                     final SpeechDetectionListener listener, final SignalListener signalListener) {
        startSpeechDetection(source, timeout, false, listener, signalListener);
    }

    @Override
    public void startSpeechDetection(final AudioSource<AudioChunk> source, final int timeout, final boolean hasFx,
                                     final SpeechDetectionListener listener, final SignalListener signalListener) {
        // With a null result listener, an error such as CANT_START from a timeout ends the task
        // without any callback; only the speech detection and signal listeners hear from it.
        final RecognitionTask task = new RecognitionTask(this, source, currentFxParams(), listener, signalListener, null);
        // Set before start posts, and read by StartSpeechDetectionRunnable on the handler.
        task.hasFx = hasFx;
        // A positive timeout stops the detection and ends it with CANT_START if it has not
        // finished by then.
        start(task, new StartSpeechDetectionRunnable(task), timeout);
    }

    @Override
    public void startTimedRecognitionMode(final AudioSource<AudioChunk> source, final VoconContext ctx,
                                          final SpeechDetectionListener sdListener,
                                          final SignalListener signalListener, final ResultListener listener) {
        Checker.checkArg("ctx", ctx);
        // Same path as a fuzzy-match start: a single-context recognition with the current FX
        // parameters.
        startRecognition(source, Collections.singletonList(ctx), sdListener, signalListener, listener);
    }

    @Override
    public void startFuzzyMatchRecognition(final AudioSource<AudioChunk> source, final VoconContext ctx,
                                           final SpeechDetectionListener sdListener,
                                           final SignalListener signalListener, final ResultListener listener) {
        Checker.checkArg("ctx", ctx);
        startRecognition(source, Collections.singletonList(ctx), sdListener, signalListener, listener);
    }

    @Override
    public void startWakeupMode(final AudioSource<AudioChunk> source, final List<String> ctx, final int wakeupMode,
                                final ResultListener resultListener) {
        // Defaults: current FX snapshot, no timeout, not seamless.
        startWakeup(source, currentFxParams(), ctx, wakeupMode, 0, false, resultListener);
    }

    @Override
    public void startWakeupMode(final AudioSource<AudioChunk> source, final Map<VoconParam, Integer> params,
                                final List<String> ctx, final int wakeupMode, final ResultListener resultListener) {
        startWakeup(source, params, ctx, wakeupMode, 0, false, resultListener);
    }

    @Override
    public void startWakeupMode(final AudioSource<AudioChunk> source, final List<String> ctx, final int wakeupMode,
                                final int timeout, final ResultListener resultListener) {
        startWakeup(source, currentFxParams(), ctx, wakeupMode, timeout, false, resultListener);
    }

    @Override
    public void startWakeupMode(final AudioSource<AudioChunk> source, final Map<VoconParam, Integer> params,
                                final List<String> ctx, final int wakeupMode, final int timeout,
                                final ResultListener resultListener) {
        startWakeup(source, params, ctx, wakeupMode, timeout, false, resultListener);
    }

    @Override
    public void startSeamlessWakeupMode(final AudioSource<AudioChunk> source, final List<String> ctx,
                                        final int wakeupMode, final ResultListener resultListener) {
        // Seamless: StartWakeupRunnable then passes false instead of true as the engine's fourth
        // start argument.
        startWakeup(source, currentFxParams(), ctx, wakeupMode, 0, true, resultListener);
    }

    @Override
    public void startSeamlessWakeupMode(final AudioSource<AudioChunk> source, final Map<VoconParam, Integer> params,
                                        final List<String> ctx, final int wakeupMode,
                                        final ResultListener resultListener) {
        startWakeup(source, params, ctx, wakeupMode, 0, true, resultListener);
    }

    /**
     * Each wake-up phrase gets its own wake-up context, named by the phrase's hash code: the engine
     * reports the phrase found as the start rule "&lt;hash&gt;#...", which VoconResult maps back.
     */
    private void startWakeup(final AudioSource<AudioChunk> source, final Map<VoconParam, Integer> params,
                             final List<String> phrases, final int wakeupMode, final int timeout,
                             final boolean seamless, final ResultListener resultListener) {
        Checker.checkArg("ctx", "not null or empty", phrases != null && !phrases.isEmpty());
        // A wake-up task has no speech detection or signal listener; it reports only to the result
        // listener.
        final RecognitionTask task = new RecognitionTask(this, source, params, null, null, resultListener);
        // Copied so the list used to map results back to phrases cannot change after the call.
        task.phrases = new ArrayList<String>(phrases);
        task.seamless = seamless;
        for (String phrase : phrases) {
            // Every context gets the same wakeupMode; pending stays 0, so the first Outcome that
            // carries json ends the task.
            task.contexts.add(new VoconContext(String.valueOf(phrase.hashCode()), phrase, wakeupMode));
        }
        start(task, new StartWakeupRunnable(task, resultListener), timeout);
    }

    /** The sink is connected at once, so no audio is lost before the start runs on the handler. */
    private void start(final RecognitionTask task, final Runnable starter, final int timeout) {
        // The source is checked on the caller's thread, before anything is connected.
        Checker.checkArg("source", task.source);
        // From here the task queues chunks, even while the posted step waits behind earlier
        // handler work; if the start fails, stop disconnects the source again.
        task.connectAudioSource(task.source);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A new start cancels the previous task; stop(true) tells the engine to stop, and
                // the old task ends later through its own cancel report.
                if (currentTask != null) {
                    currentTask.stop(true);
                }
                // Made current before the initialization check, so a task that fails with
                // NOT_INITIALIZED is also cleared by its own finish.
                currentTask = task;
                if (!initialized) {
                    task.stop(false);
                    RecognitionTask.reportError(task, new VoconError(VoconError.Reason.NOT_INITIALIZED));
                    return;
                }
                // Zero or a negative value means no timeout; with 5000 the timeout runnable is
                // posted to the same handler to run 5000 ms later, and finish removes it if the
                // task ends first.
                if (timeout > 0) {
                    task.timeout = new RecognitionTimeoutRunnable(task);
                    handler.postDelayed(task.timeout, timeout);
                }
                // Runs inline on the handler, so activation and engine start happen in this same
                // step, after the previous task was cancelled.
                starter.run();
            }
        });
    }

    @Override
    public void stopListening() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the audio feed ends; the engine is not told to stop, so it can still finish
                // on the audio already queued and report results.
                if (currentTask != null) {
                    currentTask.stop(false);
                }
            }
        });
    }

    @Override
    public void stopRecognitionResults() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Calls the engine's isReady only when initialized; the current task is not
                // touched.
                if (initialized) {
                    vocon.isReady();
                }
            }
        });
    }

    @Override
    public void cancelRecognition() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike stopListening, this tells the engine to stop; the task then ends with
                // CANCELED once the engine's cancel callback is handled.
                if (currentTask != null) {
                    currentTask.stop(true);
                }
            }
        });
    }

    @Override
    public void release() {
        release(null);
    }

    @Override
    public void release(final ReleaseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The task is cancelled and forgotten at once, so the next start does not cancel
                // it again.
                if (currentTask != null) {
                    currentTask.stop(true);
                    currentTask = null;
                }
                // Word classes of the held grammar are released before the engine reset.
                dropGrammar();
                if (initialized) {
                    vocon.reset();
                    initialized = false;
                }
                if (listener != null) {
                    listener.onReleased(VoconRecognizer2.this);
                }
            }
        });
    }

    @Override
    public void checkWakeupPhrases(final List<String> phrases, final WakeupCheckListener listener) {
        Checker.checkArg("result", phrases);
        Checker.checkArg("listener", listener);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Reported to the listener on the handler instead of thrown.
                if (!initialized) {
                    listener.onError(new VoconError(VoconError.Reason.NOT_INITIALIZED));
                    return;
                }
                final WakeupCheckResult result = new WakeupCheckResult();
                for (String phrase : phrases) {
                    // Each phrase is tried as a temporary wake-up context with mode -1, named by
                    // its hash code as startWakeup names them.
                    final VoconContext context = new VoconContext(String.valueOf(phrase.hashCode()), phrase, -1);
                    final ContextError error = activate(context, new long[1]);
                    // FATAL rates the phrase INVALID; OK rates it GOOD, and any other ContextError
                    // rates it WEAK.
                    if (error == ContextError.FATAL) {
                        result.addPhrase(phrase, WakeupCheckResult.VoconWuwQuality.INVALID);
                    } else {
                        result.addPhrase(phrase, (error == ContextError.OK)
                                ? WakeupCheckResult.VoconWuwQuality.GOOD : WakeupCheckResult.VoconWuwQuality.WEAK);
                        // Non-fatal activations are undone at once, so the check leaves these
                        // contexts inactive.
                        vocon.deactivateContext(context);
                    }
                }
                listener.onComplete(result);
            }
        });
    }

    @Override
    public void loadGrammar(final Grammar grammar, final RebuildListener listener) {
        loadGrammar(grammar, new GrammarLoadParam.Builder().build(), listener);
    }

    @Override
    @Deprecated
    public void loadGrammar(final Grammar grammar, final boolean takeAll, final RebuildListener listener) {
        // takeAll is not used; the default load parameters apply.
        loadGrammar(grammar, new GrammarLoadParam.Builder().build(), listener);
    }

    @Override
    public void loadGrammar(final Grammar grammar, final GrammarLoadParam parameter, final RebuildListener listener) {
        // false: builds on the grammar already held.
        rebuild(grammar, parameter, listener, false);
    }

    @Override
    public void loadStateAndGrammar(final Grammar grammar, final RebuildListener listener) {
        loadStateAndGrammar(grammar, new GrammarLoadParam.Builder().build(), listener);
    }

    @Override
    @Deprecated
    public void loadStateAndGrammar(final Grammar grammar, final boolean takeAll, final RebuildListener listener) {
        loadStateAndGrammar(grammar, new GrammarLoadParam.Builder().build(), listener);
    }

    @Override
    public void loadStateAndGrammar(final Grammar grammar, final GrammarLoadParam parameter,
                                    final RebuildListener listener) {
        // true: the saved grammar at statePath, if any, replaces the held one before the new slots
        // are built.
        rebuild(grammar, parameter, listener, true);
    }

    private void rebuild(final Grammar newGrammar, final GrammarLoadParam param, final RebuildListener listener,
                         final boolean restoreState) {
        Checker.checkArg("grammar", newGrammar);
        Checker.checkArg("parameter", param);
        // Reset on the caller's thread, before the work is posted.
        rebuildCancelled = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // -1 means no error; any other value is a VoconError reason.
                int error = initialized ? -1 : VoconError.Reason.NOT_INITIALIZED;
                if (error == -1 && restoreState) {
                    final Grammar saved = vocon.getGrammar(statePath);
                    if (saved != null) {
                        grammar = saved;
                    }
                }
                // With an error already set an empty list is iterated, so no slot is built; slots
                // are built in order, the first error stops the loop, and slots built before it
                // stay built.
                for (DynamicSlot slot : (error == -1) ? newGrammar.getDynamicSlots() : new ArrayList<DynamicSlot>()) {
                    // Cancellation is checked before each slot, so a slot already being built
                    // completes, and a cancel during the last slot has no effect.
                    if (rebuildCancelled) {
                        error = VoconError.Reason.CANCELED;
                    } else {
                        error = buildSlot(slot, param);
                    }
                    if (error != -1) {
                        break;
                    }
                }
                // The grammar gains the new contexts and slots only on full success; on failure it
                // keeps what it held, including a state restored above.
                if (error == -1) {
                    if (grammar == null) {
                        grammar = Grammar.createGrammar(newGrammar.getContexts(), newGrammar.getDynamicSlots());
                    } else {
                        grammar.addContexts(newGrammar.getContexts());
                        grammar.addSlots(newGrammar.getDynamicSlots());
                    }
                }
                if (listener != null) {
                    if (error == -1) {
                        // The skipped-word list is always empty here.
                        listener.onComplete(grammar, new ArrayList<RebuildListener.SkippedWord>());
                    } else {
                        listener.onError(new VoconError(error));
                    }
                }
            }
        });
    }

    /**
     * Builds the slot's word class: a new one (from the full word set) when there is none, when the
     * slot asks for a full rebuild or when its words are compiled on line; otherwise only the
     * changes of its word lists are applied, or nothing for a slot that skips existing classes.
     * Returns -1 or the VoconError reason.
     */
    private int buildSlot(DynamicSlot slot, GrammarLoadParam param) {
        final String id = slot.getId();
        final int mode = slot.getRebuildType();
        // The result of loadGrammar(id) is taken as whether the slot's word class already exists.
        final boolean exists = vocon.loadGrammar(id);
        // Online compile overrides the skip: with it, an existing skip-mode slot is still rebuilt
        // in full.
        if (exists && mode == DynamicSlot.RebuildModes.DYNAMICSLOT_REBUILD_SKIP_EXISTING && !param.isOnlineCompile()) {
            return -1;
        }
        // For example, an existing slot whose mode is neither FULL nor SKIP_EXISTING, without
        // online compile, gives full false, so only the changes to its words are applied.
        final boolean full = !exists || mode == DynamicSlot.RebuildModes.DYNAMICSLOT_REBUILD_FULL
                || param.isOnlineCompile();
        if (full) {
            vocon.activateGrammar(id);
            // A false here fails the slot before the word iterator is requested, so finished is
            // not called on this path.
            if (!vocon.unloadGrammar(id)) {
                return VoconError.Reason.CREATE_WORDCLASS;
            }
        }
        // With full set the slot hands over its whole word set instead of only the changes.
        final DynamicSlot.WordIterator words = slot.getWords(full);
        final List<Word> added = new ArrayList<Word>();
        int error = -1;
        // Stops at the first failing word; words after it are neither sent nor collected.
        while (words.hasNext() && error == -1) {
            final WordAction action = words.getNext();
            final Word word = action.getWord();
            // Words without a surface form are skipped entirely, neither sent nor collected.
            if (word.getSurfaceForm() == null) {
                continue;
            }
            // Actions not marked as added go through addWord one at a time, and a false gives
            // REMOVE_WORD_ERROR. With ADD a (marked added) and REMOVE b (not marked), addWord is
            // called for b only and the batch below holds only a.
            if (!action.isAdded() && !vocon.addWord(id, word.getUserId(), word.getSurfaceForm(), param.getDelimiters())) {
                error = VoconError.Reason.REMOVE_WORD_ERROR;
            }
            // Every action except REMOVE collects its word for the batch sent through addWords.
            if (action.getAction() != WordAction.REMOVE) {
                added.add(word);
            }
        }
        // Parallel arrays: ids[i] and forms[i] belong to the same collected word.
        final int[] ids = new int[added.size()];
        final String[] forms = new String[added.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = added.get(i).getUserId();
            forms[i] = added.get(i).getSurfaceForm();
        }
        // The batch is sent only when no word failed and at least one was collected.
        if (error == -1 && ids.length > 0 && !vocon.addWords(id, ids, forms, null, param.getDelimiters())) {
            error = VoconError.Reason.ADD_WORD_ERROR;
        }
        // Runs even when no word was collected.
        if (error == -1 && !vocon.removeWordList(id)) {
            error = VoconError.Reason.ADD_WORD_ERROR;
        }
        // Online compile also hands the engine the surface forms as a list; the list is empty when
        // nothing was collected.
        if (error == -1 && param.isOnlineCompile()) {
            final List<String> list = new ArrayList<String>();
            Collections.addAll(list, forms);
            if (!vocon.setSlotWords(list, id)) {
                error = VoconError.Reason.CONTEXT_COMPILATION_ERROR;
            }
        }
        // The iterator learns whether the whole slot succeeded, on every path after the words were
        // requested.
        words.finished(error == -1);
        return error;
    }

    @Override
    public void clearGrammar(final RebuildListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Uninitialized is reported as an error; nothing is dropped.
                if (!initialized) {
                    if (listener != null) {
                        listener.onError(new VoconError(VoconError.Reason.NOT_INITIALIZED));
                    }
                    return;
                }
                dropGrammar();
                if (listener != null) {
                    // On success the listener gets a null grammar.
                    listener.onComplete(null, new ArrayList<RebuildListener.SkippedWord>());
                }
            }
        });
    }

    /** Destroys the word classes and compiled slot contexts of the loaded grammar. */
    private void dropGrammar() {
        // Does nothing without a grammar, so initialize and release can call it every time.
        if (grammar != null) {
            for (DynamicSlot slot : grammar.getDynamicSlots()) {
                // Each slot's class is selected before its word list is released.
                vocon.activateGrammar(slot.getId());
                vocon.releaseWordList(slot.getId());
            }
            for (VoconContext context : grammar.getContexts()) {
                // activateGrammar is also called for every slot id a context names, including ids
                // without a dynamic slot in this grammar.
                for (String slotId : context.getSlotIds()) {
                    vocon.activateGrammar(slotId);
                }
            }
            // Cleared last, so the next rebuild creates a new grammar.
            grammar = null;
        }
    }

    @Override
    public void cancelRebuild() {
        // Only sets the flag: a rebuild running on the handler sees it at its next slot boundary,
        // and no listener is called from here.
        rebuildCancelled = true;
    }

    @Override
    public void loadResource(final String fileName, final ResourceLoadListener listener) {
        Checker.checkStringArg("fileName", fileName);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener's flag is isGrammarLoaded's answer for the file name;
                // initialization is not checked.
                final boolean loaded = vocon.isGrammarLoaded(fileName);
                if (listener != null) {
                    listener.onLoaded(VoconRecognizer2.this, loaded);
                }
            }
        });
    }

    @Override
    public void releaseResource(final String fileName, final ResourceReleaseListener listener) {
        Checker.checkStringArg("fileName", fileName);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is called whatever unloadGrammarById returns.
                vocon.unloadGrammarById(fileName);
                if (listener != null) {
                    listener.onReleased(VoconRecognizer2.this);
                }
            }
        });
    }

    @Override
    @Deprecated
    public void compileContext(final List<FuzzyMatchData> words, final String contextName,
                               final CompileListener listener) {
        compileFuzzyMatchContext(words, contextName, listener);
    }

    @Override
    @Deprecated
    public void cancelCompilation() {
        cancelFuzzyMatchCompilation();
    }

    @Override
    public void compileFuzzyMatchContext(final List<FuzzyMatchData> words, final String contextName,
                                         final CompileListener listener) {
        Checker.checkArg("words", words);
        Checker.checkStringArg("contextName", contextName);
        final LoadTask task = new LoadTask(this, words, contextName, listener);
        // Set on the caller's thread before posting, so a cancel right after this call reaches
        // this task; a newer compile replaces it, and a cancel then flags only the newer one.
        loadTask = task;
        handler.post(task);
    }

    @Override
    public void cancelFuzzyMatchCompilation() {
        final LoadTask task = loadTask;
        // The flag is read once per row; a task already past its rows, or one replaced by a newer
        // compile, is not stopped.
        if (task != null) {
            task.cancelled = true;
        }
    }

    /**
     * The BNF data names its grammar ("!grammar name;"): it is written to name.bnf and compiled to
     * name.fcf, the context file reported to the listener; the .bnf and .xlf files are deleted.
     */
    @Override
    public void compileBnfContext(final String bnfData, final CompileListener listener) {
        Checker.checkStringArg("bnfData", bnfData);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The first "!grammar name;" decides the name: "!grammar cities ;" gives "cities",
                // and data without such a line fails with CONTEXT_COMPILATION_ERROR.
                final Matcher matcher = Pattern.compile("!grammar\\s+([^;\\s]+)\\s*;").matcher(bnfData);
                boolean compiled = false;
                String name = null;
                if (initialized && matcher.find()) {
                    name = matcher.group(1);
                    // Compiled only if the write succeeds and hasWordList(name) then answers true;
                    // the second call is skipped when the write fails.
                    compiled = vocon.writeFile(name + ".bnf", bnfData) && vocon.hasWordList(name);
                    // The .bnf and .xlf files are cleared whether or not compilation succeeded;
                    // the .fcf is cleared only on failure, so no partial output remains.
                    vocon.clearSlot(name + ".bnf");
                    vocon.clearSlot(name + ".xlf");
                    if (!compiled) {
                        vocon.clearSlot(name + ".fcf");
                    }
                }
                if (listener != null) {
                    if (compiled) {
                        listener.onComplete(name + ".fcf");
                    } else {
                        // Uninitialized gives NOT_INITIALIZED, otherwise
                        // CONTEXT_COMPILATION_ERROR.
                        listener.onError(new VoconError(initialized ? VoconError.Reason.CONTEXT_COMPILATION_ERROR
                                : VoconError.Reason.NOT_INITIALIZED));
                    }
                }
            }
        });
    }

    @Override
    public void clean(final String contextName, final CleanListener listener) {
        clean(Collections.singletonList(contextName), listener);
    }

    @Override
    public void clean(final List<String> contextNames, final CleanListener listener) {
        Checker.checkArg("contextNames", contextNames);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each name goes to clearSlot, its result is not checked, onCleaned always
                // follows, and initialization is not checked.
                for (String name : contextNames) {
                    vocon.clearSlot(name);
                }
                if (listener != null) {
                    listener.onCleaned();
                }
            }
        });
    }

    @Override
    public void saveState() {
        saveState(null);
    }

    @Override
    public void saveState(final SaveListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Reports false without calling the engine when uninitialized; the held grammar is
                // passed as it is, null included.
                final boolean saved = initialized && vocon.setGrammar(statePath, grammar);
                if (listener != null) {
                    listener.onSaved(VoconRecognizer2.this, saved);
                }
            }
        });
    }

    @Override
    public void loadState(final RebuildListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The saved grammar replaces the held one; the engine is not otherwise touched
                // here.
                final Grammar saved = initialized ? vocon.getGrammar(statePath) : null;
                if (saved != null) {
                    grammar = saved;
                }
                if (listener != null) {
                    if (saved != null) {
                        listener.onComplete(saved, new ArrayList<RebuildListener.SkippedWord>());
                    } else {
                        // Missing state gives FILE_LOAD_ERROR when initialized, NOT_INITIALIZED
                        // otherwise.
                        listener.onError(new VoconError(initialized ? VoconError.Reason.FILE_LOAD_ERROR
                                : VoconError.Reason.NOT_INITIALIZED));
                    }
                }
            }
        });
    }

    @Override
    public void preloadContext(final VoconContext context, final PreloadContextListener listener) {
        Checker.checkArg("context", context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A context that is already ready is not activated again: ready is then false, yet
                // the listener still gets true from isReady. Any ContextError other than FATAL
                // marks it ready.
                final boolean ready = initialized && !context.isReady() && activate(context, null) != ContextError.FATAL;
                if (ready) {
                    // Ready contexts are skipped by activateContexts for a normal recognition and
                    // are never deactivated at a task's end; unloadContext deactivates them.
                    context.setReady(true);
                }
                if (listener != null) {
                    listener.onPreloaded(context, context.isReady() && initialized);
                }
            }
        });
    }

    @Override
    public void unloadContext(final VoconContext context) {
        Checker.checkArg("context", context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // No initialization check; a context that is not ready is left alone.
                if (context.isReady()) {
                    vocon.deactivateContext(context);
                    context.setReady(false);
                }
            }
        });
    }

    /**
     * Compiles a list of fuzzy-match rows into a table: one column per key (created with the flags
     * of its first value), one row per FuzzyMatchData. Runs on the handler.
     */
    static class LoadTask implements Runnable {
        final VoconRecognizer2 recognizer;
        final List<FuzzyMatchData> rows;
        final String name;
        final CompileListener listener;
        /**
         * Set by cancelFuzzyMatchCompilation from a caller's thread and read once per row on the
         * handler.
         */
        volatile boolean cancelled;

        LoadTask(VoconRecognizer2 recognizer, List<FuzzyMatchData> rows, String name, CompileListener listener) {
            this.recognizer = recognizer;
            this.rows = rows;
            this.name = name;
            this.listener = listener;
        }

        @Override
        public void run() {
            final NativeVocon vocon = recognizer.vocon;
            int error = -1;
            // A false from setDomain(name, name) or no initialization ends the task before any
            // column is created.
            if (!recognizer.initialized || !vocon.setDomain(name, name)) {
                error = recognizer.initialized ? VoconError.Reason.CONTEXT_COMPILATION_ERROR : VoconError.Reason.NOT_INITIALIZED;
            }
            // Insertion-ordered map from key to the column index returned by getRebuildType;
            // columns are created in the order their keys first appear across the rows.
            final Map<String, Integer> columns = new LinkedHashMap<String, Integer>();
            for (int i = 0; i < rows.size() && error == -1; i++) {
                for (Map.Entry<String, FuzzyMatchData.MatchValue> entry : rows.get(i).entries.entrySet()) {
                    if (!columns.containsKey(entry.getKey())) {
                        // A key's flags come from the first row that has it; the flags of later
                        // rows for the same key are not used.
                        final int column = vocon.getRebuildType(name, entry.getKey(), entry.getValue().flags);
                        // After a -1 the remaining keys of the same row are still handled; the
                        // next row is not.
                        if (column == -1) {
                            error = VoconError.Reason.CONTEXT_COMPILATION_ERROR;
                        }
                        columns.put(entry.getKey(), column);
                    }
                }
            }
            // The second pass writes the values and is skipped entirely if column creation failed.
            for (int i = 0; i < rows.size() && error == -1; i++) {
                // Checked once per row, before that row's values are written.
                if (cancelled) {
                    error = VoconError.Reason.CANCELED;
                    break;
                }
                for (Map.Entry<String, FuzzyMatchData.MatchValue> entry : rows.get(i).entries.entrySet()) {
                    final FuzzyMatchData.MatchValue value = entry.getValue();
                    // The first pass went through every row without error, so each key has a
                    // column here.
                    final int column = columns.get(entry.getKey());
                    final boolean added;
                    // INTEGER uses setIntParam, STRING uses setIntStringParam and any other type
                    // setIntStringParamAlt; the value must hold an Integer for INTEGER and a
                    // String otherwise, or the cast throws.
                    if (value.type == FuzzyMatchData.ValueType.INTEGER) {
                        added = vocon.setIntParam(name, column, (Integer) value.value);
                    } else if (value.type == FuzzyMatchData.ValueType.STRING) {
                        added = vocon.setIntStringParam(name, column, (String) value.value);
                    } else {
                        added = vocon.setIntStringParamAlt(name, column, (String) value.value);
                    }
                    if (!added) {
                        error = VoconError.Reason.CONTEXT_COMPILATION_ERROR;
                        break;
                    }
                }
                // isSlotPresent(name) is checked after each row; a false fails the compile.
                if (error == -1 && !vocon.isSlotPresent(name)) {
                    error = VoconError.Reason.CONTEXT_COMPILATION_ERROR;
                }
            }
            if (error == -1) {
                // On success the remaining work is left to CheckSlotLoadedRunnable, run inline on
                // the handler; this method returns without notifying the listener.
                new CheckSlotLoadedRunnable(this, name, name).run();
                return;
            }
            // The table is dropped and its file removed; nothing of a failed compile stays.
            vocon.isSlotLoaded(name);
            vocon.clearSlot(name);
            // Cleared only if no newer compile has replaced this task.
            if (recognizer.loadTask == this) {
                recognizer.loadTask = null;
            }
            if (listener != null) {
                listener.onError(new VoconError(error));
            }
        }

        final void finished(boolean compiled, String compiledName) {
            // Ends a compile from outside run: loadTask is released as on failure, then the
            // listener gets compiledName or CONTEXT_COMPILATION_ERROR.
            if (recognizer.loadTask == this) {
                recognizer.loadTask = null;
            }
            if (listener != null) {
                if (compiled) {
                    listener.onComplete(compiledName);
                } else {
                    listener.onError(new VoconError(VoconError.Reason.CONTEXT_COMPILATION_ERROR));
                }
            }
        }
    }

    /**
     * One recognition, speech detection or wake-up: an audio sink that queues the chunks of its
     * source until the engine pulls them (the engine calls from its own thread and waits for audio
     * there). An error, the wake-up result, or the last of the results (one per context) ends it;
     * later outcomes are dropped.
     */
    static class RecognitionTask extends AudioSink<AudioChunk> {
        final VoconRecognizer2 recognizer;
        final AudioSource<AudioChunk> source;
        final Map<VoconParam, Integer> params;
        final SpeechDetectionListener sdListener;
        final SignalListener listener;
        final ResultListener resultListener;
        final List<VoconContext> contexts = new ArrayList<VoconContext>();
        /**
         * Contexts this task activated itself; only these are deactivated when it ends, so
         * preloaded contexts stay active.
         */
        private final List<VoconContext> activated = new ArrayList<VoconContext>();
        /**
         * Wake-up phrases, used by wakeupResult; null for other tasks.
         */
        List<String> phrases;
        boolean seamless;
        boolean hasFx;
        /**
         * The pending timeout runnable, removed by finish.
         */
        Runnable timeout;
        /**
         * Set by finish; Outcome, Speech and reportError check it, so they report nothing after
         * the end.
         */
        boolean done;
        /**
         * Results still expected; 0 for speech detection and wake-up, so their first Outcome that
         * carries json ends them.
         */
        int pending;
        /**
         * Shared between the audio source's thread and the engine's thread, and guarded by its own
         * monitor.
         */
        private final LinkedList<AudioChunk> chunks = new LinkedList<AudioChunk>();
        /**
         * Once set, no chunk is queued any more and hasAudio stops waiting.
         */
        private boolean audioEnded;
        /**
         * Timestamp of the first queued chunk, given to every VoconResult; it keeps the
         * unavailable marker until a chunk with samples arrives.
         */
        private long referenceTimestamp = VoconResult.REF_WAKEUP_TIMESTAMP_UNAVAILABLE;

        RecognitionTask(VoconRecognizer2 recognizer, AudioSource<AudioChunk> source, Map<VoconParam, Integer> params,
                        SpeechDetectionListener sdListener, SignalListener listener, ResultListener resultListener) {
            this.recognizer = recognizer;
            this.source = source;
            this.params = params;
            this.sdListener = sdListener;
            this.listener = listener;
            this.resultListener = resultListener;
        }

        @Override
        public void chunksAvailable(AudioSource<AudioChunk> audioSource) {
            // Taken outside the lock; the source hands over the chunks meant for this sink.
            final List<AudioChunk> available = audioSource.getAllAudioChunksForSink(this);
            synchronized (chunks) {
                for (AudioChunk chunk : available) {
                    // Chunks without samples, and any that arrive after the end, are dropped.
                    if (chunk.audioShorts != null && !audioEnded) {
                        if (referenceTimestamp == VoconResult.REF_WAKEUP_TIMESTAMP_UNAVAILABLE) {
                            referenceTimestamp = chunk.audioTimestamp;
                        }
                        chunks.add(chunk);
                    }
                }
                // Wakes an engine thread waiting in hasAudio even when nothing was queued.
                chunks.notifyAll();
            }
        }

        @Override
        public void framesDropped(AudioSource<AudioChunk> audioSource) {
            Logger.warn(this, "Audio frames dropped, the recognition ends here.");
            // Dropped frames end the audio instead of leaving a gap; chunks already queued still
            // reach the engine.
            endAudio();
        }

        @Override
        public void sourceClosed(AudioSource<AudioChunk> audioSource) {
            // Chunks the source still holds for this sink are taken before the end is marked.
            chunksAvailable(audioSource);
            endAudio();
        }

        /**
         * Can be called again without harm; waking the waiter lets hasAudio return false once the
         * queue is drained.
         */
        private void endAudio() {
            synchronized (chunks) {
                audioEnded = true;
                chunks.notifyAll();
            }
        }

        /** Called by the engine: waits until a chunk is queued or the audio has ended. */
        final boolean hasAudio() {
            // With two chunks queued after the end, calls alternating with nextChunk give true,
            // true, then false.
            synchronized (chunks) {
                while (chunks.isEmpty() && !audioEnded) {
                    try {
                        chunks.wait();
                    } catch (InterruptedException e) {
                        // An interrupt is answered as no more audio.
                        return false;
                    }
                }
                return !chunks.isEmpty();
            }
        }

        final AudioChunk nextChunk() {
            synchronized (chunks) {
                // Null when the queue is empty.
                return chunks.poll();
            }
        }

        final AudioType audioType() {
            final AudioType type = source.getAudioType();
            // A source that gives no audio type is treated as PCM 16 kHz.
            return (type != null) ? type : AudioType.PCM_16k;
        }

        /**
         * Activates the contexts not preloaded; on a failure, or a slot with no word class in the
         * engine, the ones already activated are undone.
         */
        final boolean activateContexts(boolean wakeup) {
            for (VoconContext context : contexts) {
                // Wake-up contexts are always activated, since they are made per task; for a
                // normal recognition a preloaded context is used as it is.
                if (wakeup || !context.isReady()) {
                    boolean defined = true;
                    // Every slot id is checked with loadGrammar, without stopping at the first
                    // false, and all must answer true.
                    for (String slot : context.getSlotIds()) {
                        defined &= recognizer.vocon.loadGrammar(slot);
                    }
                    // Wake-up activation passes a one-element id array, as checkWakeupPhrases
                    // does.
                    if (!defined || recognizer.activate(context, wakeup ? new long[1] : null) == ContextError.FATAL) {
                        // Undoes only what this call activated so far, then reports failure.
                        deactivateContexts();
                        return false;
                    }
                    // Recorded so deactivateContexts can undo it on failure or at finish.
                    activated.add(context);
                }
            }
            return true;
        }

        private void deactivateContexts() {
            for (VoconContext context : activated) {
                recognizer.vocon.deactivateContext(context);
            }
            activated.clear();
        }

        /** Stops feeding audio; with cancel the engine is also told to stop (it then reports onCanceled). */
        final void stop(boolean cancel) {
            // The engine is told first: once the audio ends it would otherwise answer a result.
            if (cancel && !done) {
                recognizer.vocon.stopRecognition();
            }
            // After this the engine's waiting hasAudio call returns with what is still queued, and
            // false once the queue is empty.
            disconnectAudioSource();
            endAudio();
        }

        private void finish() {
            // Set first, so every later Outcome, Speech or reportError for this task is dropped.
            done = true;
            stop(false);
            if (timeout != null) {
                recognizer.handler.removeCallbacks(timeout);
            }
            deactivateContexts();
            // Only while still current: a task cancelled by a newer start ends later and must not
            // clear the newer one.
            if (recognizer.currentTask == this) {
                recognizer.currentTask = null;
            }
        }

        /** Reports an error to the result listener, unless the task has already ended. */
        static void reportError(RecognitionTask task, VoconError error) {
            if (task.done) {
                return;
            }
            // finish runs before the callback, so the task's audio, timeout and contexts are
            // released by the time onError is called.
            task.finish();
            if (task.resultListener != null) {
                task.resultListener.onError(error);
            }
        }

        /** Delivers a result (json; the last one expected ends the task), or ends it with a delivery of its own or nothing. */
        static final class Outcome implements Runnable {
            private final RecognitionTask task;
            private final Runnable delivery;
            private final String json;

            Outcome(RecognitionTask task, Runnable delivery, String json) {
                this.task = task;
                this.delivery = delivery;
                this.json = json;
            }

            @Override
            public void run() {
                if (task.done) {
                    return;
                }
                // A null json always ends the task; a result ends it when pending drops to 0 or
                // below. With two contexts pending is 2: the first result leaves 1 and is
                // delivered, the second reaches 0, ends the task and is then delivered.
                if (json == null || --task.pending <= 0) {
                    task.finish();
                }
                // A given delivery takes the place of the default onResult call.
                if (delivery != null) {
                    delivery.run();
                } else if (json != null && task.resultListener != null) {
                    task.resultListener.onResult(new VoconResult(json, task.referenceTimestamp));
                }
            }
        }

        final VoconResult wakeupResult(String json) {
            // Built with the reference timestamp of the first audio chunk, then marked as a
            // wake-up result and given the task's phrase list to map the result back to a phrase.
            final VoconResult result = new VoconResult(json, referenceTimestamp);
            result.setWakeupType();
            result.setRecognizedWakeupPhrase(phrases);
            return result;
        }

        /** Passes a start or end of speech to the speech detection listener. */
        static final class Speech implements Runnable {
            private final RecognitionTask task;
            private final boolean start;

            Speech(RecognitionTask task, boolean start) {
                this.task = task;
                this.start = start;
            }

            @Override
            public void run() {
                // Dropped after the task has ended, and when no speech detection listener was
                // given, as for wake-up tasks.
                if (!task.done && task.sdListener != null) {
                    if (start) {
                        task.sdListener.onStartOfSpeech();
                    } else {
                        task.sdListener.onEndOfSpeech();
                    }
                }
            }
        }
    }
}
