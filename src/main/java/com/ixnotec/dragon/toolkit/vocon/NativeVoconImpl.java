/*
 * Bridges Java callers to a native speech-recognition engine through JNI, keeping the engine
 * handle plus Java-side maps of native handles for word classes, loaded resources, fuzzy match
 * tables and compiled word contexts. setParam creates the engine after reset destroys any existing
 * one, and it installs a callback object that forwards native audio and recognition events to
 * whichever RecognitionListener the latest start call stored. Contexts are turned into native
 * handles kept on each VoconContext through getLastUsed, with word classes, compiled word contexts
 * and subcontexts wired in under qualified rule names, and they must be activated before
 * startRecognition can use them. reset releases every dependent handle while the engine handle is
 * still valid and then destroys the engine. Grammar state is persisted as a JSON status file plus
 * native word class files whose names are built from the grammar path.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.JSONUtils;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.NativeUtils;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * An implementation of NativeVocon based on the native Vocon library.
 */
class NativeVoconImpl implements NativeVocon {
    /**
     * Starts true and is cleared only by the static block below when the library fails to load.
     * Nothing in this class reads it, so it serves to tell other code whether that load succeeded.
     */
    static boolean loaded = true;
    static {
        final boolean armV7 = NativeUtils.isArmV7();
        final boolean neonSupported = NativeUtils.isNeonSupported();
        final boolean x86 = NativeUtils.isX86();
        new StringBuilder().append("armV7:").append(armV7).append(", neonSupported:").append(neonSupported).append(", x86:").append(x86);
        try {
            // ARMv7 with NEON loads the NEON build. Every other combination, x86 included, loads
            // the generic library, so exactly one of the two libraries is attempted.
            if (armV7 && neonSupported) {
                System.loadLibrary("dmt_vocon_neon");
            } else {
                System.loadLibrary("dmt_vocon");
            }
        } catch (UnsatisfiedLinkError e) {
            // The error is logged rather than rethrown, so class initialization still succeeds.
            // However, any later call to one of this class's native methods throws
            // UnsatisfiedLinkError.
            Logger.error(NativeVoconImpl.class, "Failed to load native library.", e);
            loaded = false;
        }
    }

    /**
     * Integer status codes returned by the native calls. This class compares results against OK
     * and uses OTHER_ERROR for failures detected on the Java side.
     */
    public class Status {
        public static final int OK = 0;
        public static final int OOM = 1;
        public static final int STATE_ERROR = 2;
        public static final int ARGUMENT_ERROR = 3;
        public static final int INVALID_DATA = 4;
        public static final int VERSION_ERROR = 5;
        public static final int CALLBACK_ERROR = 6;
        public static final int UNSUPPORTED_OPERATION = 7;
        public static final int OTHER_ERROR = 8;
    }

    /**
     * Callbacks raised by the native engine during audio capture and recognition. setParam
     * supplies the implementation used here, which forwards each callback to the current
     * recognitionListener. onGetAudio fills the passed buffer and returns how many samples it
     * wrote.
     */
    public static interface InputDeviceListener {
        void onStartAudio();

        void onStopAudio();

        void onProcessedAudio(int level);

        void onAbnormalAudio(int status);

        boolean onHasAudio();

        int onGetAudio(short[] audio);

        void onCanceled();

        void onStartOfSpeech();

        void onEndOfSpeech();

        void onRecognitionResult(String jsonResult);
    }

    /**
     * The engine handle is returned in handle[0]. setParam treats a nonzero status or a 0 handle
     * as failure.
     */
    private native int voconCreate(long[] handle, FileManager fileManager, String lang, String license, InputDeviceListener listener);

    private native void voconDestroy(long voconHandle);

    /**
     * contextsNatives holds the handles that activateContext stored on each VoconContext through
     * setLastUsed.
     */
    private native int voconStartRecognizing(long voconHandle, long[] contextsNatives, int freq, byte[] data, boolean isWuw);

    private native int voconStartEndpointing(long voconHandle, int freq, byte[] data, boolean isWuw);

    private native void voconCancelAsr(long voconHandle);

    private native int voconSetFxParam(long voconHandle, int param, int value, String str);

    private native int voconActivateRule(long contextHandle, String rule);

    private native int voconDeactivateRules(long contextHandle);

    private native int voconSetTableQuery(long contextHandle, String query, int value);

    private native long voconCreateFuzzyMatchTable(long voconHandle, String name);

    private native int voconCreateFuzzyMatchColumn(long tableHandle, String name, int rebuild);

    private native int voconAddIntegerToColumn(long columnHandle, int row, int value);

    private native int voconAddStringsToColumn(long columnHandle, int row, String[] value);

    private native int voconAddSpeakablesToColumn(long voconHandle, long columnHandle, int row, String[] value);

    private native int voconCommitFuzzyMatchRow(long tableHandle);

    private native int voconDestroyFuzzyMatchTable(long tableHandle);

    private native long voconCreateAsrContext(long voconHandle, String context);

    /**
     * activateContextWithIds passes its ids array here and reads ids[0] after the call returns.
     */
    private native long voconCreateWuwContext(long voconHandle, int mode, String path,
                                  String phrase, long[] handles);

    private native String voconGetGrammarName(long contextHandle);

    private native int voconSetCtxParam(long contextHandle, int param, int value, String str);

    private native int voconDestroyContext(long voconHandle, long contextHandle);

    private native long voconCreateWordClass(long voconHandle);

    private native int voconDestroyWordClass(long wordDataHandle);

    private native int voconAddWords(long voconHandle, long wordDataHandle, int[] freq, byte[][] words, String pron, String dorts);

    private native int voconRemoveWordInUTF8(long wordClassHandle, int freq, byte[] word, int pron, String dors);

    private native int voconCommitWordClass(long wordDataHandle);

    private native int voconAttachWordClass(long contextHandle, String key, long wordDataHandle);

    private native int voconDetachWordClass(long contextHandle, String key, long wordDataHandle);

    private native long voconLoadWordClass(long voconHandle, String name);

    private native int voconSaveWordClass(long voconHandle, long wordDataHandle, String name);

    private native int voconAttachSubContext(long contextHandle, String key, long subcontextHandle);

    private native int voconDetachSubContext(long contextHandle, String key);

    /**
     * The resource handle comes back in resourceHandleTarget[0], and isGrammarLoaded requires it
     * to be nonzero.
     */
    private native int voconLoadResource(long voconHandle, String name, long[] resourceHandleTarget);

    private native void voconReleaseResource(long voconHandle, long resourceHandle);

    private native void voconEnableVerboseLogging(boolean verbose);

    private native int voconUpdateComputedParam(long contextHandle, long timeoutMs);

    private native int voconGram2CompileToXlf(long voconHandle, String name);

    private native int voconGram2CompileXlfToCtx(long voconHandle, String name);

    private native int voconStopRecognitionResults(long voconHandle);


    /**
     * Handle to the native Vocon instance.
     */
    private long nativeHandle;

    /**
     * File manager handed to the native layer and used for grammar files.
     */
    private FileManager fileManager;

    /**
     * Handles to native word classes: the key is the slot name, while the value is a handle to
     * the vocon word class.
     */
    private final HashMap<String, Long> wordClassHandles;

    /**
     * Handles to native resources, key is the resource name.
     */
    private final HashMap<String, Long> resourceHandles;

    /**
     * Handles to native fuzzy match tables. Key is name, and the value is a handle to the vocon fuzzy match table.
     */
    private final HashMap<String, Long> fuzzyMatchTables;

    /**
     * Handles to native contexts for dynamically compiled words. Key is name, and the value is a handle to the vocon contexts.
     */
    private final HashMap<String, Long> contextHandles;

    /**
     * Starts with no engine (nativeHandle is 0) and with empty handle maps. setParam must succeed
     * before most methods do anything beyond returning failure.
     */
    public NativeVoconImpl(FileManager fileManager) {
        super();

        this.fileManager = fileManager;
        this.wordClassHandles = new HashMap<String, Long>();
        this.resourceHandles = new HashMap<String, Long>();
        this.fuzzyMatchTables = new HashMap<String, Long>();
        this.contextHandles = new HashMap<String, Long>();
    }

    @Override
    public final boolean setContextList(List<PhraseScore> list) {
        final String regex = "acmod(\\d+)_(\\d+)_([a-z]{3})_([a-z]+)_([a-z]+)_f(\\d+)(.*)\\.dat";
        final String fn_regex = regex;
        final Pattern p = Pattern.compile(fn_regex);

        final String[] listing;
        // findFiles may return null, in which case nothing is added.
        if ((listing = fileManager.findFiles(p)) != null) {
            for (String phraseString : listing) {
                final Matcher matcher = p.matcher(phraseString);
                // matches() requires the whole file name to fit the pattern, and the helpers read
                // their values from this matcher's groups.
                if (matcher.matches()) {
                    final String lang = VoconLanguages.getAcmodLanguage(matcher);
                    final String score = VoconLanguages.getAcmodScore(matcher);
                    if (lang != null && score != null) {
                        list.add(new PhraseScore(lang, Integer.parseInt(score)));
                    }
                }
            }
        }

        return true;
    }

    @Override
    public final boolean setSlotList(List<StringPair> list) {
        // Uses the same scan as setContextList but with the clc pattern, appending a StringPair of
        // language and name for each accepted file.
        final Pattern p = Pattern.compile("clc_([a-z]{3})_([a-z0-9]+)(.*)\\.dat");

        final String[] listing;
        if ((listing = fileManager.findFiles(p)) != null) {
            for (String slotString : listing) {
                final Matcher matcher = p.matcher(slotString);
                if (matcher.matches()) {
                    final String lang = VoconLanguages.getClcLanguage(matcher);
                    final String name = VoconLanguages.getClcName(matcher);
                    if (lang != null && name != null) {
                        list.add(new StringPair(lang, name));
                    }
                }
            }
        }

        return true;
    }

    @Override
    public final boolean setParam(String contextPath, String license) {
        boolean status = false;

        // reset runs before the argument check. Even a call with null arguments therefore destroys
        // any existing engine and its handles, leaving nativeHandle at 0.
        reset();

        if (contextPath == null || license == null) {
                return status;
        }

        final long[] vocon = new long[1];
        int vsts = Status.OK;
        // The callback object reads the recognitionListener field at each event rather than
        // capturing one listener, so events reach whichever listener the latest start call set.
        // While the field is null, events are dropped, onHasAudio reports false and onGetAudio
        // returns 0.
        if ((vsts = voconCreate(vocon, fileManager,contextPath, license, new InputDeviceListener() {
            @Override
            public void onStartAudio() {
                if (recognitionListener != null) recognitionListener.onStartAudioPull();
            }

            @Override
            public void onStopAudio() {
                if (recognitionListener != null) recognitionListener.onStopAudioPull();
            }

            @Override
            public void onProcessedAudio(int summation) {
                if (recognitionListener != null) recognitionListener.onSignalUpdate(summation);
            }

            @Override
            public void onAbnormalAudio(int status) {
                if (recognitionListener != null) recognitionListener.onSignalWarning(status);
            }

            @Override
            public boolean onHasAudio() {
                return (recognitionListener != null) && recognitionListener.onHasAudioChunk();
            }

            @Override
            public int onGetAudio(short[] audio) {
                if (recognitionListener != null) {
                    final AudioChunk chunk;
                    // Asks the listener for up to audio.length samples, copies the chunk to the
                    // front of the native buffer and returns the count. For example, a 160-sample
                    // chunk in a 320-sample buffer returns 160, and a null chunk returns 0.
                    if ((chunk = recognitionListener.onGetAudioChunk(audio.length)) != null) {
                        final int n = chunk.audioShorts.length;
                        System.arraycopy(chunk.audioShorts, 0, audio, 0, n);
                        return n;
                    }
                }

                return 0;
            }

            @Override
            public void onCanceled() {
                if (recognitionListener != null) recognitionListener.onCanceled();
            }

            @Override
            public void onStartOfSpeech() {
                if (recognitionListener != null) recognitionListener.onStartOfSpeech();
            }

            @Override
            public void onEndOfSpeech() {
                if (recognitionListener != null) recognitionListener.onEndOfSpeech();
            }

            @Override
            public void onRecognitionResult(String result) {
                if (recognitionListener != null) recognitionListener.onRecognitionResult(result);
            }
        })) == Status.OK && vocon[0] != 0L) {
            // The handle is stored only when the status is OK and the returned handle is nonzero.
            nativeHandle = vocon[0];
            status = true;
        } else {
            // vsts still equals OK here when the native status was fine but the returned handle
            // was 0.
            Logger.error(this, "Unable to create native Vocon (error status = " + vsts + ").");
        }

        return status;
    }

    @Override
    public final void reset() {
        // Without an engine, the handle maps are left untouched and only a warning is logged.
        if (nativeHandle == 0L) {
            Logger.warn(this, "Error destroy Vocon: native Vocon does not exist!");
            return;
        }

        // Resources are released while nativeHandle is still valid, because the release call takes
        // the engine handle. Resources, compiled contexts, word classes and fuzzy match tables are
        // released and cleared here.
        for (Map.Entry<String, Long> entry : resourceHandles.entrySet()) {
            voconReleaseResource(nativeHandle, entry.getValue());
        }

        resourceHandles.clear();
        // Contexts compiled by setSlotWords are destroyed through the engine handle, while word
        // classes and fuzzy match tables need only their own handles.
        for (Long h : contextHandles.values()) {
            voconDestroyContext(nativeHandle, h);
        }
        contextHandles.clear();
        for (Long h : wordClassHandles.values()) {
            voconDestroyWordClass(h);
        }
        wordClassHandles.clear();
        for (Long h : fuzzyMatchTables.values()) {
            voconDestroyFuzzyMatchTable(h);
        }
        fuzzyMatchTables.clear();
        // The engine is destroyed last, after every dependent handle. nativeHandle is then set to
        // 0 so that later calls see no engine.
        voconDestroy(nativeHandle);
        nativeHandle = 0L;
    }

    /**
     * Both start methods set this just before their native start call, and nothing here clears it.
     * The callback object built in setParam reads it for every native event.
     */
    private RecognitionListener recognitionListener;

    @Override
    public final boolean startRecognition(Map<VoconParam, Integer> params, List<VoconContext> contexts,
            AudioType type, boolean isWuw, RecognitionListener listener) {
        // sanity checks
        if (nativeHandle == 0L) {
            Logger.error(this, "Error starting vocon recognition: native Vocon does not exist.");
            return false;
        }
        // A null or empty context list is rejected before any parameter is applied.
        if (contexts == null || contexts.isEmpty()) {
            Logger.error(this, "Error starting vocon recognition: no recognition context available.");
            return false;
        }

        // Each context must have been activated first so that getLastUsed() holds its native
        // handle (0 until then). A single inactive context aborts the start.
        final long[] contextHandles = new long[contexts.size()];
        for (int i=0; i<contexts.size(); i++) {
            final Long lastUsed;
            if ((lastUsed = contexts.get(i).getLastUsed()) == 0L) {
                Logger.error(this, "Error starting vocon recognition: context does not exist.");
                return false;
            }
            contextHandles[i] = lastUsed;
        }

        // Only scope 0 parameters are applied here, to the engine through voconSetFxParam. Scope 1
        // parameters are applied per context in activateContext, and other scopes are ignored. The
        // first failing parameter aborts the start before the listener is stored, and any
        // parameters set earlier stay set.
        if (params != null && params.size() > 0) {
            for (Map.Entry<VoconParam, Integer> param : params.entrySet()) {
                final VoconParam p = param.getKey();
                final Integer v = params.get(p);

                // ASR scope parameters
                if (p.scope == 0) {
                    if (0 != voconSetFxParam(nativeHandle, p.id, v, p.value)) {
                        Logger.error(this, "Error starting vocon recognition: unable to set parameter ("+Integer.toHexString(p.id)+", "+v+") ");
                        return false;
                    }
                }
            }
        }

        // The listener is stored before the native start, so callbacks raised during or after the
        // start reach it.
        this.recognitionListener = listener;
        // Frequency and the sse bytes come from the AudioType, and the result is true only when
        // the native status is 0.
        final int status = voconStartRecognizing(nativeHandle, contextHandles, type.frequency, type.sse, isWuw);
        return (0 == status);
    }

    /**
     * Uses the same engine check, scope 0 parameter handling and listener setup as
     * startRecognition, but takes no contexts and calls voconStartEndpointing instead.
     */
    @Override
    public final boolean startRecognitionWithoutContexts(Map<VoconParam, Integer> params, AudioType type,
            boolean isWuw, RecognitionListener listener) {
        // sanity checks
        if (nativeHandle == 0L) {
            Logger.error(this, "Error starting vocon recognition: native Vocon does not exist.");
            return false;
        }

        if (params != null && params.size() > 0) {
            for (Map.Entry<VoconParam, Integer> param : params.entrySet()) {
                final VoconParam p = param.getKey();
                final Integer v = params.get(p);

                // ASR scope parameters
                if (p.scope == 0) {
                    if (0 != voconSetFxParam(nativeHandle, p.id, v, p.value)) {
                        Logger.error(this, "Error starting vocon recognition: unable to set parameter (" + Integer.toHexString(p.id) + ", " + v + ") ");
                        return false;
                    }
                }
            }
        }

        this.recognitionListener = listener;
        final int status = voconStartEndpointing(nativeHandle, type.frequency, type.sse, isWuw);
        return (0 == status);
    }

    @Override
    public final void stopRecognition() {
        // Without an engine this does nothing.
        if (nativeHandle != 0L) {
            voconCancelAsr(nativeHandle);
        }
    }

    /**
     * Builds a native ASR context for a VoconContext in a fixed order: create it, name it, then
     * attach slots, subcontexts, rules, table queries and context parameters. The handle is stored
     * on the context immediately, so every failure path can call deactivateContext to detach what
     * was attached, destroy the native context and reset the handle to 0 before returning FATAL.
     */
    @Override
    public final ContextError activateContext(VoconContext context) {

        if (context == null || nativeHandle == 0L) {
            Logger.error(this, "Create ASR context: Invalid state.");
            return ContextError.FATAL;
        }

        // create the context

        final String contextName = context.getId();
        final long c;
        // The context id is what voconCreateAsrContext receives; setSlotWords passes a compiled
        // .fcf file name to the same call.
        if ((c = voconCreateAsrContext(nativeHandle, contextName)) == 0L) {
            Logger.error(this, "Create ASR context: Unable to create native context.");
            return ContextError.FATAL;
        }
        context.setLastUsed(c);

        // get context name
        String ctxName = voconGetGrammarName(c);
        // fall back to the context id
        if (ctxName == null) {
            ctxName = contextName;
        }
        // The stored name prefixes rule and slot keys, and deactivateContext reads it back to
        // rebuild the same keys.
        context.setName(ctxName);

        // take word classes
        boolean failed = false;

        final List<String> slots = context.getSlotIds();
        if (slots != null && slots.size() > 0) {
            for (String slot : slots) {
                // attach word class
                String key = qualifyRuleName(ctxName, slot);
                // The key is qualified with the context name, so context "nav" and slot "city"
                // give "nav#city". The slot's word class handle must already be in
                // wordClassHandles, where unloadGrammar or getGrammar puts it.
                long h = wordClassHandles.get(slot);
                if (0 != voconAttachWordClass(c, key, h)) {
                    Logger.error(this, "Create ASR context: Unable to attach slot " + slot);
                    failed = true;
                    break;
                }

                // take the context
                final Long t;
                // If setSlotWords compiled a word context under this slot name, that context is
                // attached as a subcontext under the same key as the word class.
                if ((t = contextHandles.get(slot)) != null) {
                    if (0 != voconAttachSubContext(context.getLastUsed(), key, t))
                    {
                        Logger.error(this, "Create ASR context: Unable to attach word context to" + slot);
                        failed = true;
                        break;
                    }
                }
            }
        }

        if (failed) {
            deactivateContext(context);
            return ContextError.FATAL;
        }

        // attach subcontexts
        if (!attachSubContexts(context)) {
            // attachSubContexts activates each subcontext recursively before attaching it to this
            // one.
            failed = true;
        }
        if (failed) {
            deactivateContext(context);
            return ContextError.FATAL;
        }


        // activate rules
        final List<String> rules;
        // Rules change only when the context lists some. All rules of the native context are
        // deactivated first, then each listed rule is activated under its qualified name. With no
        // rules listed, the native rule state is left as it is.
        if ((rules = context.getRules()) != null && rules.size() > 0) {
            if (0 != voconDeactivateRules(c)) {
                failed = true;
                Logger.error(this, "Create ASR context: Unable to deactivate rules");
            } else {
                for (String r : rules) {
                    if (0 != voconActivateRule(c, qualifyRuleName(ctxName, r))) {
                        Logger.error(this, "Create ASR context: Unable to activate rule " + r);
                        failed = true;
                        break;
                    }
                }
            }
        }

        if (failed) {
            deactivateContext(context);
            return ContextError.FATAL;
        }

        // set context table queries
        final List<VoconTableQuery> queries;
        if ((queries = context.getTableQueries()) != null && queries.size() > 0) {
            for (VoconTableQuery q : queries) {
                // Each query is sent with its activation value, and the first nonzero status stops
                // the loop.
                if (0 != voconSetTableQuery(c, q.query, q.activationValue)) {
                    Logger.error(this, "Create ASR context: Unable to set table query " + q);
                    failed = true;
                    break;
                }
            }
        }

        if (failed) {
            deactivateContext(context);
            return ContextError.FATAL;
        }

        // set context parameters
        final Map<VoconParam, Integer> parameters;
        if ((parameters = context.getParams()) != null && parameters.size() > 0) {
            for (Map.Entry<VoconParam, Integer> entry : parameters.entrySet()) {
                final VoconParam p = entry.getKey();
                final Integer v = parameters.get(p);

                // CTX scope parameters
                if (p.scope == 1) {
                    if (0 != voconSetCtxParam(c, p.id, v, p.value)) {
                        Logger.error(this, "Create ASR context: Unable to set parameter " + entry);
                        failed = true;
                        break;
                    }
                }
            }
        }

        if (failed) {
            deactivateContext(context);
            return ContextError.FATAL;
        }

        return ContextError.OK;
    }

    /**
     * Creates a wake-up context from the context's wakeup mode, id and wakeup phrase plus the ids
     * array, stores its handle, and applies scope 1 parameters as activateContext does. No slots,
     * subcontexts, rules or table queries are attached. A missing engine, a null context or a 0
     * handle gives FATAL.
     */
    @Override
    public final ContextError activateContextWithIds(VoconContext context, long ids[]) {
        final long c;
        if (nativeHandle != 0L && context != null && (c = voconCreateWuwContext(nativeHandle, context.getWakeupMode(), context.getId(), context.getWakeupPhrase(),ids)) != 0L) {
            context.setLastUsed(c);

            // set context parameters
            final Map<VoconParam, Integer> parameters;
            boolean failed = false;
            if ((parameters = context.getParams()) != null && parameters.size() > 0) {
                for (Map.Entry<VoconParam, Integer> entry : parameters.entrySet()) {
                    final VoconParam p = entry.getKey();
                    final Integer v = parameters.get(p);

                    // CTX scope parameters
                    if (p.scope == 1) {
                        if (0 != voconSetCtxParam(c, p.id, v, p.value)) {
                            Logger.error(this, "Create ASR context: Unable to set parameter " + entry);
                            failed = true;
                            break;
                        }
                    }
                }
            }

            if (failed) {
                deactivateContext(context);
                return ContextError.FATAL;
            }

        } else {
            return ContextError.FATAL;
        }
        // After a successful setup, ids[0] equal to 1 gives OK and any other value gives WARNING.
        if (ids[0] == 1) {
            return ContextError.OK;
        }
        return ContextError.WARNING;
    }

    /**
     * Undoes activateContext. For each slot it detaches the word class and any compiled word
     * context under the key rebuilt from the stored name. It then detaches and recursively
     * deactivates subcontexts, destroys the native context and sets the handle to 0. Word class
     * detach results are ignored, and word context detach failures are only logged.
     */
    @Override
    public final void deactivateContext(VoconContext context) {
        if (nativeHandle == 0L || context == null) {
            return;
        }

        final List<String> slots;
        if ((slots = context.getSlotIds()) != null && slots.size() > 0) {
            for (String slot : slots) {
                final long w = wordClassHandles.get(slot);
                // The key must equal the one used at attach time, so it is rebuilt from getName()
                // as set during activation.
                final String key = qualifyRuleName(context.getName(), slot);

                voconDetachWordClass(context.getLastUsed(), key, w);

                // detach the context
                final Long t;
                if ((t = contextHandles.get(slot)) != null) {
                    if (0 != voconDetachSubContext(context.getLastUsed(), key))
                    {
                        Logger.warn(this, "Destroy ASR context: Unable to detach word context from" + slot);
                    }
                }
            }
        }

        // detach subcontexts
        detachSubContexts(context);
        
        // destroy ASR context
        voconDestroyContext(nativeHandle, context.getLastUsed());
        // A handle of 0 marks the context as inactive, which startRecognition checks for.
        context.setLastUsed(0L);
    }

    /**
     * Creates a new empty native word class and stores it under name, where activateContext,
     * addWords, addWord and removeWordList look it up. put replaces any handle stored earlier for
     * that name. Fails without an engine or when the native call returns 0.
     */
    @Override
    public final boolean unloadGrammar(String name) {
        long w;
        if (nativeHandle != 0L && (w = voconCreateWordClass(nativeHandle)) != 0L) {
            wordClassHandles.put(name, w);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Removes the word class stored under name from the map and then destroys it natively. An
     * unknown name does nothing.
     */
    @Override
    public final void activateGrammar(String name) {
        Long g;
        if ((g = wordClassHandles.get(name)) != null)
        {
            wordClassHandles.remove(name);
            voconDestroyWordClass(g);
        }
    }

    /**
     * Removes and destroys the compiled context that setSlotWords stored under grammarName.
     * Unknown names do nothing.
     */
    @Override
    public final void releaseWordList(String grammarName) {
        Long g;
        if ((g = contextHandles.get(grammarName)) != null)
        {
            contextHandles.remove(grammarName);
            voconDestroyContext(nativeHandle, g);
        }
    }

    /**
     * Reports whether a word class handle is stored under name, and returns false when there is no
     * engine. It creates and loads nothing; getGrammar uses it to skip slots whose word class
     * already exists.
     */
    @Override
    public final boolean loadGrammar(String name) {
        if (nativeHandle != 0L) {
            return wordClassHandles.containsKey(name);
        }
        return false;
    }

    /**
     * Converts each word to UTF-8 bytes and sends the whole batch in one native call along with
     * the freq array, pronunciation and tag. Returns false without an engine, for a name with no
     * word class, or on a nonzero native status.
     */
    @Override
    public final boolean addWords(String name, int[] freq, String[] words, String pronunciation, String tag) {
        final Long h;
        if (nativeHandle != 0L && (h = wordClassHandles.get(name)) != null) {
            final byte[][] utf8words = new byte[words.length][];
            for (int i=0; i<words.length; i++) {
                try {
                    utf8words[i] = words[i].getBytes("UTF-8");
                }
                catch(final UnsupportedEncodingException ex) {
                    Logger.error(this, "addWordClassBatchMembers: ", ex);
                    return false;
                }
            }

            if (0 != voconAddWords(nativeHandle, h, freq, utf8words, pronunciation, tag)) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Sends the single word as UTF-8 bytes, together with freq, the fixed value 1 and pron, to
     * voconRemoveWordInUTF8 on the stored word class. Returns true only when the native status is
     * 0.
     */
    @Override
    public final boolean addWord(String name, int freq, String word, String pron) {
        final Long h;
        if (nativeHandle != 0L && (h = wordClassHandles.get(name)) != null) {
            byte[] utf8word;
            try {
                utf8word = word.getBytes("UTF-8");
            }
            catch(final UnsupportedEncodingException ex) {
                Logger.error(this, "removeWordClassMemeberInUTF8: ", ex);
                return false;
            }

            if (0 != voconRemoveWordInUTF8(h, freq, utf8word, 1, pron)) {
                Logger.error(this, "removeWordClassMemeberInUTF8: voconAttachWordClass error!");
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Commits the word class stored under name through voconCommitWordClass. Only the map lookup
     * is checked, not the engine. Returns false for an unknown name or a nonzero status.
     */
    @Override
    public final boolean removeWordList(String name) {
        Long h;
        if ((h = wordClassHandles.get(name)) != null) {
            if (0 != voconCommitWordClass(h)) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Compiles a word list at runtime. It writes a BNF grammar whose single start rule, named s,
     * has the words as alternatives, compiles it to .xlf and then .fcf, creates an ASR context
     * from the .fcf and stores it under s for activateContext. The grammar name is s plus "_" plus
     * a yyyyMMddHHmmss timestamp, so two calls for the same s in the same second reuse one name.
     */
    @Override
    public final boolean setSlotWords(List<String> words, String s) {
        if (nativeHandle == 0L) {
            Logger.error(this, "Error online compiling dyanmic words: native Vocon does not exist.");
            return false;
        }

        String grammarName;
        if (s == null) {
            grammarName = null;
        } else {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            String date = sdf.format(cal.getTime());
            grammarName = new String(s + "_" + date);
        }
        // A null s produces no grammar name, so the method fails before touching any state.
        if (grammarName == null) return false;
        int sts = 0;
        Writer writer = null;
        BufferedWriter bw = null;
        // The old context for s is destroyed before the new one is built, so if any later step
        // fails, no context remains for s.
        Long contextHandle = contextHandles.get(s);
        if (contextHandle != null) {
            contextHandles.remove(s);
            voconDestroyContext(nativeHandle, contextHandle);
        }


        new StringBuilder("Writing to file ").append(grammarName).append(".bnf");
        if ((writer = fileManager.openFileForWritingChar(grammarName + ".bnf")) != null) {
            bw = new BufferedWriter(writer);
            try {
                bw.write("#BNF+EMV2.1;");
                bw.newLine();
                bw.write("!grammar " + grammarName + ";");
                bw.newLine();
                bw.write("!start <" + s + ">;");
                bw.newLine();
                bw.newLine();
                bw.write("<" + s + ">:");
                bw.newLine();

                // The final word in the list does not want a vertical bar.  Detect that word so it is treated differently.
                int counter = 0;
                int size = words.size();

                // For example, the words "a", "b", "c" produce the lines "a|", "b|" and "c;". An
                // empty list writes no alternatives after the rule head.
                for (String word : words) {
                    counter++;
                    bw.write(word + (counter == size ? ";" : "|"));
                    bw.newLine();
                }
                bw.newLine();
            }
            catch (IOException e) {
                Logger.error(this, "Error writing to file " + grammarName + ".bnf", e);
                sts = Status.OTHER_ERROR;
            }
            // Both closes run even after a write error, and any failure marks the status as failed
            // so that compilation is skipped.
            try {
                bw.close();
            } catch (IOException e) {
                sts = Status.OTHER_ERROR;
            }
            try {
                writer.close();
            } catch (IOException e) {
                sts = Status.OTHER_ERROR;
            }
        } else {
            sts = Status.OTHER_ERROR;
        }

        if (sts == Status.OK) {
            // Each native step runs only after the previous one returned OK, and sts keeps the
            // first failing status.
            if ((sts = voconGram2CompileToXlf(nativeHandle, grammarName)) == Status.OK) {
                if ((sts = voconGram2CompileXlfToCtx(nativeHandle, grammarName)) == Status.OK) {
                    if ((contextHandle =  voconCreateAsrContext(nativeHandle, grammarName + ".fcf")) != 0L) {
                        contextHandles.put(s, contextHandle);
                    } else {
                        sts = Status.OTHER_ERROR;
                    }
                }
            }
        }
        // The three intermediate files are deleted whether or not compilation succeeded; by this
        // point the context has already been created from the .fcf.
        fileManager.delete(grammarName + ".bnf");
        fileManager.delete(grammarName + ".xlf");
        fileManager.delete(grammarName + ".fcf");
        if (sts == Status.OK) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Runs the same two native compile steps as setSlotWords on the named grammar, producing .xlf
     * and then the context file, but creates no context and deletes no files. Returns true only
     * when both steps return OK.
     */
    @Override
    public final boolean hasWordList(String grammarName) {
        if (nativeHandle == 0L) {
            Logger.error(this, "Error online compiling file: native Vocon does not exist.");
            return false;
        }

        int sts = 0;
        if ((sts = voconGram2CompileToXlf(nativeHandle, grammarName)) == Status.OK) {
            sts = voconGram2CompileXlfToCtx(nativeHandle, grammarName);
        }

        if (sts == Status.OK) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes data to fileName through the file manager and needs no engine. Returns false when the
     * file cannot be opened or writing fails; in that case the writer is still closed and a close
     * error is ignored.
     */
    @Override
    public final boolean writeFile(String fileName, String data) {
        final Writer writer = fileManager.openFileForWritingChar(fileName);
        if (writer == null) {
            return false;
        }
        try {
            writer.write(data);
            writer.close();
            return true;
        } catch (IOException e) {
            Logger.error(this, "Error writing to file " + fileName, e);
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    /**
     * Creates a native fuzzy match table named nativeName but stores its handle under webName. All
     * later table methods look tables up by that webName key.
     */
    @Override
    public final boolean setDomain(String nativeName, String webName) {
        final long table;
        if (nativeHandle != 0L && (table = voconCreateFuzzyMatchTable(nativeHandle, nativeName)) != 0L) {
            fuzzyMatchTables.put(webName, table);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Creates a column in the table stored under table and returns the native result as a column
     * handle. An unknown table gives -1, which the methods below reject as a handle.
     */
    @Override
    public final int getRebuildType(String table, String name, int rebuild) {
        Long t;
        if ((t = fuzzyMatchTables.get(table)) != null) {
            return voconCreateFuzzyMatchColumn(t, name, rebuild);
        }
        return -1; // use this value to indicate failure
    }

    /**
     * Passes the table handle, the given handle and the value to voconAddIntegerToColumn,
     * returning true for status 0.
     */
    @Override
    public final boolean setIntParam(String table, int handle, int param) {
        Long t;
        if ((t = fuzzyMatchTables.get(table)) != null && handle != -1) {
            return 0 == voconAddIntegerToColumn(t, handle, param);
        }
        return false;
    }

    @Override
    public final boolean setIntStringParam(String table, int handle, String param) {
        Long t;
        if ((t = fuzzyMatchTables.get(table)) != null && handle != -1) {
            // split on ";" drops trailing empty strings, so "a;b;" gives ["a", "b"] while "" gives
            // [""].
            return 0 == voconAddStringsToColumn(t, handle, param.split(";"));
        }
        return false;
    }

    /**
     * Works like setIntStringParam but also requires the engine, because
     * voconAddSpeakablesToColumn takes the engine handle too.
     */
    @Override
    public final boolean setIntStringParamAlt(String table, int handle, String param) {
        Long t;
        if (nativeHandle != 0 && (t = fuzzyMatchTables.get(table)) != null && handle != -1) {
            return 0 == voconAddSpeakablesToColumn(nativeHandle, t, handle, param.split(";"));
        }
        return false;
    }

    /**
     * Commits the current row of the named table, returning true for status 0 and false for an
     * unknown name.
     */
    @Override
    public final boolean isSlotPresent(String table) {
        final Long t;
        if ((t = fuzzyMatchTables.get(table)) != null) {
            return 0 == voconCommitFuzzyMatchRow(t);
        }
        return false;
    }

    /**
     * Destroys the named table and drops it from the map even when the native destroy fails, then
     * returns whether the destroy returned 0.
     */
    @Override
    public final boolean isSlotLoaded(String table) {
        final Long t;
        boolean status = false;
        if ((t = fuzzyMatchTables.get(table)) != null) {
            status = 0 == voconDestroyFuzzyMatchTable(t);
        }
        fuzzyMatchTables.remove(table);
        return status;
    }

    /**
     * Deletes the file named by slotStatus through the file manager. A null argument is ignored.
     */
    @Override
    public final void clearSlot(String slotStatus) {
        // delete the given file
        if (slotStatus != null) {
            fileManager.delete(slotStatus);
        }
    }

    /**
     * The argument is compiled as a regular expression, so its special characters act as such; for
     * example, "." matches any character. Returns the first entry of the array findFiles returns,
     * or null when nothing matches.
     */
    @Override
    public final String getSlotValue(String slotValue) {
        final Pattern p = Pattern.compile(slotValue);

        final String[] listing;
        if ((listing = fileManager.findFiles(p)) != null && listing.length > 0) {
            return listing[0];
        } else {
            return null;
        }
    }

    /**
     * Restores state saved by setGrammar. It reads path + "_status.grm" as JSON into a Grammar,
     * then loads a native word class for each slot not yet in wordClassHandles; path "nav" and
     * slot "city" load "navcity". Returns null without an engine, for a missing or unreadable
     * file, or when any load fails, and word classes loaded before that failure stay in the map.
     */
    @Override
    public final Grammar getGrammar(String path) {
        final String grammarPath = path + "_status.grm";

        if (nativeHandle == 0L) {
            return null;
        }

        Grammar grammar = null;
        FileInputStream fin = fileManager.openFileForReading(grammarPath);
        // A missing file leaves grammar null, so the method returns null below.
        if(fin != null) {
            try {
                JSONObject object = JSONUtils.readFromStream(fin);
                fin.close();
                grammar = Grammar.createFromJSON(object);
            } catch(Exception e) {
                Logger.error(this, "loadVocon: reading Vocon from file error", e);
                try {
                    fin.close();
                } catch (IOException ignored) {
                }
            }
        }

        if (grammar == null) {
            return null;
        }
        for (VoconContext context :  grammar.getContexts()) {
            for (String slot : context.getSlotIds()) {
                // load the word class
                if (!loadGrammar(slot)) {
                    // qualifySlotName rebuilds the same name that setGrammar saved the word class
                    // under.
                    String nativeName = qualifySlotName(path, slot);
                    final long w = voconLoadWordClass(nativeHandle, nativeName);
                    if (w == 0) {
                        // loading native error, breaking
                        Logger.error(this, "loadVocon (" + nativeName + ") native loading vocon error");
                        return null;
                    } else {
                        // keep handle
                        wordClassHandles.put(slot, w);
                    }
                }
            }
        }

        return grammar;
    }

    /**
     * Saves the grammar as JSON to path + "_status.grm", then saves every word class in
     * wordClassHandles, not only this grammar's, to a file named by qualifySlotName(path, slot).
     * If the status file cannot be opened, that step is skipped without error and the word classes
     * are still saved. Stops at the first failed native save, leaving earlier files written.
     */
    @Override
    public final boolean setGrammar(String path, Grammar grammar) {
        if (path == null || grammar == null) {
            return false;
        }

        final String grammarPath = path + "_status.grm";
        if (nativeHandle == 0L) {
            return false;
        }

        // persist the grammar
        FileOutputStream fos = fileManager.openFileForWriting(grammarPath);
        if (fos != null) {
            try {
                JSONUtils.saveToStream(grammar.toJSON(), fos);
                fos.close();
            } catch (Exception e) {
                Logger.error(this, "Error saving Vocon grammar", e);
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
                return false;
            }

        }
        // save native words
        for (Map.Entry<String, Long> entry : wordClassHandles.entrySet()) {
            Long h;
            final String key = entry.getKey();
            if ((h = entry.getValue()) != null) {
                final String nativePath = qualifySlotName(path, key);
                int sts;
                if ((sts = voconSaveWordClass(nativeHandle, h, nativePath)) != Status.OK) {
                    Logger.error(this, "saveVocon (" + nativePath + ") native saving vocon error:" + sts + "with word slot: " + key);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Loads a native resource and records its handle under name, to be released by
     * unloadGrammarById or reset. Returns false for a name already loaded, without an engine, or
     * on native failure.
     */
    @Override
    public final boolean isGrammarLoaded(String name) {
        if (resourceHandles.containsKey(name)) {
            Logger.warn(this, "This resource is already loaded.");
            return false;
        }

        if (nativeHandle == 0) {
            return false;
        }

        final long[] resource = new long[1];
        int rsts = Status.OTHER_ERROR;
        if ((rsts = voconLoadResource(nativeHandle, name, resource)) == Status.OK && resource[0] != 0L) {
            resourceHandles.put(name, resource[0]);
            return true;
        } else {
            Logger.warn(this, "Unable to load resource (error status = " + rsts + ").");
        }

        return false;
    }

    /**
     * Removes the handle from the map and releases it. Without an engine nothing happens and the
     * map entry stays; an unknown name only logs a warning.
     */
    @Override
    public final void unloadGrammarById(String name) {
        if (nativeHandle != 0L) {
            Long resource;
            if ((resource = resourceHandles.remove(name)) != null) {
                voconReleaseResource(nativeHandle, resource);
                return;
            }
            Logger.warn(this, "The vocon resource was never loaded or has already been released: " + name);
        }
    }

    /**
     * Toggles native verbose logging. It takes no engine handle, so it can be called before
     * setParam.
     */
    @Override
    public final void setDebug(boolean debug) {
        voconEnableVerboseLogging(debug);
    }

    /**
     * Passes the context's stored native handle, which is 0 for an inactive context, and the
     * timeout to voconUpdateComputedParam. Returns true for status 0.
     */
    @Override
    public final boolean setContextTimeout(VoconContext context, long timeoutMillis) {
        int sts;
        if (0 == (sts = voconUpdateComputedParam(context.getLastUsed(), timeoutMillis))) {
            return true;
        }
        return false;
    }

    /**
     * Calls voconStopRecognitionResults with nativeHandle as it stands (0 when no engine exists)
     * and reports whether it returned 0.
     */
    @Override
    public final boolean isReady() {
        int sts;

        if (0 == (sts = voconStopRecognitionResults(nativeHandle))) {
            return true;
        }
        return false;
    }

    /**
     * Activates each subcontext with activateContext, which handles its own slots and subcontexts
     * recursively, then attaches it to the parent. Keys containing ':' are used as they are;
     * others get the parent name as prefix, so parent "nav" and key "poi" give "nav#poi". Stops at
     * the first failure and returns false, and a subcontext whose activation failed has already
     * undone itself.
     */
    private boolean attachSubContexts(VoconContext context) {
        boolean failed = false;
        final Map<String, VoconContext> subContexts;
        if (failed == false &&  (subContexts = context.getSubContexts()) != null && subContexts.size() > 0) {

            for (Map.Entry<String, VoconContext> entry : subContexts.entrySet()) {
                // create the subcontext
                if (ContextError.OK != activateContext(entry.getValue())) {
                    Logger.error(this, "Failure while creating subcontext");
                    failed = true;
                    break;
                }
                String grammarName = entry.getKey();
                // Only add context name when it is a grammar rule
                // When it is non-grammar rule, get ":main:" inside grammarName
                if (!isSubContextKey(grammarName)) {
                    grammarName = qualifyRuleName(context.getName(), grammarName);
                }

                // attach the subcontext
                if (0 != voconAttachSubContext(context.getLastUsed(), grammarName, entry.getValue().getLastUsed())) {
                    Logger.error(this, "Create ASR context: Unable to attach context to" + entry.getKey());
                    failed = true;
                    break;
                }
            }
        }
        return !failed;
    }

    /**
     * Applies the same key rule as attachSubContexts to detach each subcontext from the parent,
     * logging failures only. It then deactivates the subcontext, which destroys its native
     * context.
     */
    private void detachSubContexts(VoconContext context) {
        final Map<String, VoconContext> subContexts;
        if ((subContexts = context.getSubContexts()) != null && subContexts.size() > 0) {

            for (Map.Entry<String, VoconContext> entry : subContexts.entrySet()) {
                // detach subcontext
                final String key = entry.getKey();
                String rule;
                if (isSubContextKey(key)) {
                    rule = key;
                } else {
                    rule = qualifyRuleName(context.getName(), key);
                }
                if (0 != voconDetachSubContext(context.getLastUsed(), rule)) {
                    Logger.warn(this, "Destroy ASR context: Unable to detach context from"
                            + entry.getKey());
                }
                // destroy subcontext
                deactivateContext(entry.getValue());
            }
        }
    }

    /**
     * Only the first '.' of grammarName and the first '#' of name count. For example, "nav.dat"
     * with "city" gives "navcity", "nav" with "g#city" gives "navcity", a null grammarName with
     * "city" gives "slotcity", and a null name gives null.
     */
    private static String qualifySlotName(String grammarName, String name) {
        if (name == null) {
            return null;
        }

        if (grammarName == null) {
            grammarName = "slot";
        } else {
            // take only the part before the dot
            final int dotIdx;
            if ((dotIdx = grammarName.indexOf('.')) != -1) {
                grammarName = grammarName.substring(0, dotIdx);
            }
        }

        // append grammar name as prefix to slot name
        final int hashIdx;
        if ((hashIdx = name.indexOf('#')) == -1) {
            name = grammarName + name;
        } else {
            name = grammarName + name.substring(hashIdx + 1);
        }
        return name;
    }


    /**
     * Any ':' makes the key a subcontext key used without qualification, such as a key containing
     * ":main:". Keys without a colon get qualified.
     */
    private static boolean isSubContextKey(String subContextName) {
        if (subContextName.indexOf(':') != -1) {
            return true;
        }
        return false;
    }

    /**
     * For example, "ctx" with "rule" gives "ctx#rule", while "other#rule" already names its scope
     * and is returned unchanged.
     */
    private static String qualifyRuleName(String subContextName, String rule) {
        // check if rule is scoped by a subcontext (import)
        if (rule.contains("#")) {
            return rule;
        }

        // prefix the rule with the context name
        return subContextName + "#" + rule;
    }
}
