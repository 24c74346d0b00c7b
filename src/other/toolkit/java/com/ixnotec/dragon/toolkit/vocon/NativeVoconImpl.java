/*
 * Connects Java callers to a native speech recognition engine through JNI. One engine handle is
 * created by createVocon and released by destroyVocon. Four maps from string ids to native handles
 * track loaded resources, dynamically compiled contexts, word classes and fuzzy match tables, and
 * many methods return early or return false while the engine handle is zero. startRecognition and
 * startEndpointing store the caller's RecognitionListener, and the InputDeviceListener given to
 * the engine at creation forwards native audio pulls and events to whichever listener is stored at
 * that moment. Grammar text is written to a .bnf file, compiled natively to .xlf and then .fcf,
 * and opened as a context, after which the three intermediate files are deleted.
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * JNI bridge code.
 * 
 * @hide
 */
class NativeVoconImpl implements NativeVocon
{
    /**
     * Status codes returned by the native Vocon engine.
     */
    public class Status {
        /**
         * Successful outcome.
         */
        public static final int OK = 0;
        
        /**
         * Not enough memory for the operation.
         */
        public static final int OOM = 1;
        
        /**
         * Unsupported state.
         */
        public static final int STATE_ERROR = 2;
        
        /**
         * Unsupported argument.
         */
        public static final int ARGUMENT_ERROR = 3;
        
        /**
         * Unsupported data.
         */
        public static final int INVALID_DATA = 4;
        
        /**
         * Version mismatch.
         */
        public static final int VERSION_ERROR = 5;
        
        /**
         * Callback error.
         */
        public static final int CALLBACK_ERROR = 6;
        
        /**
         * Unsupported operation.
         */
        public static final int UNSUPPORTED_OPERATION = 7;
        
        /**
         * An unclassified error occurred.
         */
        public static final int OTHER_ERROR = 8;
    }
    
    /**
     * Callbacks the native engine invokes on the object handed to voconCreate. Most of them report
     * events, while onHasAudio and onGetAudio let the engine pull audio: it asks whether a chunk
     * is ready and then asks for it to be copied into its buffer.
     */
    public interface InputDeviceListener {
        void onStartAudio();
        void onStopAudio();
        void onProcessedAudio(int rms);
        void onAbnormalAudio(int error);
        boolean onHasAudio();
        /**
         * Returns how many shorts were written into buffer, starting at index 0; 0 means nothing
         * was supplied.
         */
        int onGetAudio(short[] buffer);
        void onCanceled();
        void onStartOfSpeech();
        void onEndOfSpeech();
        void onRecognitionResult(String result);
    }
    
    /**
     * Starts true and is set to false only by the static initializer when System.loadLibrary
     * throws UnsatisfiedLinkError; being static and package-visible, it can be read without
     * creating an instance.
     */
    static boolean libraryLoaded = true;
    
    /**
     * Zero means no engine exists. It is set only after a successful createVocon and reset to zero
     * by destroyVocon, and it is the first argument of most native calls below.
     */
    private long nativeHandle;
    /**
     * Keyed by word class id, which createAsrContext, destroyContext, loadGrammar and saveGrammar
     * also use as the slot id, so a slot finds its word class under the same string. Filled by
     * createWordClass and loadGrammar.
     */
    private final HashMap<String, Long> wordClassHandles;
    /**
     * Keyed by resource id; loadResource refuses an id that is already present, and destroyVocon
     * releases every entry.
     */
    private final HashMap<String, Long> resourceHandles;
    /**
     * Keyed by the table name the caller chooses, not by the context id that createFuzzyMatchTable
     * passes to the native side.
     */
    private final HashMap<String, Long> fuzzyTableHandles;
    /**
     * Holds only contexts compiled by compileDynamicWords, keyed by context id; createAsrContext
     * and destroyContext look here for a context whose id equals a slot id and attach or detach it
     * as that slot's subcontext.
     */
    private final HashMap<String, Long> contextHandles;
    /**
     * Replaced by every startRecognition and startEndpointing call and not cleared in this class,
     * so engine callbacks always go to the most recently supplied listener.
     */
    private RecognitionListener listener;
    private FileManager fileManager;
    
    /**
     * Only stores the file manager and creates the empty handle maps; no native engine exists
     * until createVocon succeeds.
     */
    public NativeVoconImpl(FileManager fileManager) {
        this.fileManager = fileManager;
        wordClassHandles = new HashMap<String, Long>();
        resourceHandles = new HashMap<String, Long>();
        fuzzyTableHandles = new HashMap<String, Long>();
        contextHandles = new HashMap<String, Long>();
    }
    
    @Override
    public final boolean listAcousticModels(List<AcousticModelInfo> results) {
        // Whole-name match, for example "acmod3_300_eng_gen_car_f16_v1.dat" gives groups "3",
        // "300", "eng", "gen", "car", "16" and "_v1"; the escaped dot makes ".dat" literal, and
        // the matcher is rerun per name to read the groups.
        Pattern expr = Pattern.compile("acmod(\\d+)_(\\d+)_([a-z]{3})_([a-z]+)_([a-z]+)_f(\\d+)(.*)\\.dat");
        String[] amNames = fileManager.findFiles(expr);
        if (amNames != null) {
            for (String name : amNames) {
                Matcher matcher = expr.matcher(name);
                if (matcher.matches()) {
                    String modelName = PatternGroups.getAcousticModelName(matcher);
                    String modelVersion = PatternGroups.getAcousticModelVersion(matcher);
                    if ((modelName != null) && (modelVersion != null)) {
                        // An entry is added only when both helpers return non-null;
                        // Integer.parseInt throws NumberFormatException, uncaught here, if the
                        // version text is not a decimal integer.
                        results.add(new AcousticModelInfo(modelName, Integer.parseInt(modelVersion)));
                    }
                }
            }
        }
        // Returns true even when no file matched or findFiles returned null; results is only
        // appended to, never cleared, so earlier contents stay.
        return true;
    }
    
    @Override
    public final boolean listLanguageModels(List<LanguageModelInfo> results) {
        // For example "clc_eng_usa_cfg3.dat" gives groups "eng", "usa" and "_cfg3"; the second
        // group stops at the underscore because [a-z0-9] excludes it.
        Pattern expr = Pattern.compile("clc_([a-z]{3})_([a-z0-9]+)(.*)\\.dat");
        String[] lmNames = fileManager.findFiles(expr);
        if (lmNames != null) {
            for (String name : lmNames) {
                Matcher matcher = expr.matcher(name);
                if (matcher.matches()) {
                    String recognizerLang = PatternGroups.getLanguageModelLanguage(matcher);
                    String modelName = PatternGroups.getLanguageModelName(matcher);
                    if ((recognizerLang != null) && (modelName != null)) {
                        // Added only when both the language and the model name are non-null.
                        results.add(new LanguageModelInfo(recognizerLang, modelName));
                    }
                }
            }
        }
        return true;
    }
    
    @Override
    public final boolean createVocon(String configFile, String dataFile) {
        // this function will success only if everything is ready to create a Vocon engine
        destroyVocon();
        boolean success = false;
        if ((configFile != null) && (dataFile != null)) {
            // A one-element array lets the native side write the new handle back, since a Java
            // long argument is passed by value.
            long[] handleRef = new long[1];
            // Each callback reads the listener field at the moment it is invoked, so a later
            // startRecognition can swap listeners on the same engine without recreating it; while
            // the field is null, events are dropped, onHasAudio returns false and onGetAudio
            // returns 0.
            int status = voconCreate(handleRef, fileManager, configFile, dataFile, new InputDeviceListener() {
                @Override
                public final void onStartAudio() {
                    if (listener != null)
                        listener.onStartAudioPull();
                }
                
                @Override
                public final void onStopAudio() {
                    if (listener != null)
                        listener.onStopAudioPull();
                }
                
                @Override
                public final void onProcessedAudio(int rms) {
                    // The rms value is forwarded unchanged to onSignalUpdate, and onAbnormalAudio
                    // below forwards its error code to onSignalWarning.
                    if (listener != null)
                        listener.onSignalUpdate(rms);
                }
                
                @Override
                public final void onAbnormalAudio(int error) {
                    if (listener != null)
                        listener.onSignalWarning(error);
                }
                
                @Override
                public final void onCanceled() {
                    if (listener != null)
                        listener.onCanceled();
                }
                
                @Override
                public final void onStartOfSpeech() {
                    if (listener != null)
                        listener.onStartOfSpeech();
                }
                
                @Override
                public final void onEndOfSpeech() {
                    if (listener != null)
                        listener.onEndOfSpeech();
                }
                
                @Override
                public final void onRecognitionResult(String result) {
                    if (listener != null)
                        listener.onRecognitionResult(result);
                }

                @Override
                public final boolean onHasAudio() {
                    // A false answer tells the engine no audio is ready, which is also the answer
                    // when no listener is set.
                    if (listener != null)
                        return listener.onHasAudioChunk();
                    return false;
                }

                @Override
                public final int onGetAudio(short[] buffer) {
                    if (listener != null) {
                        // The listener is asked for at most buffer.length samples; it must return
                        // a chunk no longer than the buffer, because System.arraycopy throws
                        // IndexOutOfBoundsException otherwise.
                        AudioChunk chunk = listener.onGetAudioChunk(buffer.length);
                        if (chunk != null) {
                            int readLength = chunk.audioShorts.length;
                            // For example a 320-short buffer and a 160-short chunk copy 160
                            // samples into indices 0 to 159, leave the rest of the buffer
                            // untouched and report 160.
                            System.arraycopy(chunk.audioShorts, 0, buffer, 0, readLength);
                            return readLength;
                        }
                    }
                    return 0;
                }
            });
            // Both a Status.OK code and a nonzero handle are required; an OK status with handle 0
            // still counts as failure.
            if ((status == Status.OK) && (handleRef[0] != 0)) {
                nativeHandle = handleRef[0];
                success = true;
            } else {
                // The numeric status appears in the log, for example 1 for Status.OOM as defined
                // in Status above.
                Logger.error(this, "Unable to create native Vocon (error status = " + status + ").");
            }
        }
        return success;
    }
    
    @Override
    public final void destroyVocon() {
        // Returning early keeps repeated calls harmless. The loaded resources, compiled contexts,
        // word classes and fuzzy tables are released before the engine.
        if (nativeHandle == 0) {
            Logger.warn(this, "Error destroy Vocon: native Vocon does not exist!");
            return;
        }
        for (Entry<String, Long> entry : resourceHandles.entrySet()) {
            voconReleaseResource(nativeHandle, entry.getValue());
        }
        resourceHandles.clear();
        // Only contexts registered in contextHandles, which compileDynamicWords fills, are
        // destroyed in this loop; contexts created through createAsrContext are held by their
        // VoconContext objects rather than by a map here.
        for (Long contextHandle : contextHandles.values()) {
            voconDestroyContext(nativeHandle, contextHandle);
        }
        contextHandles.clear();
        for (Long wordClassHandle : wordClassHandles.values()) {
            voconDestroyWordClass(wordClassHandle);
        }
        wordClassHandles.clear();
        for (Long tableHandle : fuzzyTableHandles.values()) {
            voconDestroyFuzzyMatchTable(tableHandle);
        }
        fuzzyTableHandles.clear();
        // The engine is destroyed only after every object made from it, and the zeroed handle
        // makes later calls see that no engine exists.
        voconDestroy(nativeHandle);
        nativeHandle = 0;
    }
    
    @Override
    public final boolean startRecognition(Map<VoconParam, Integer> parameters, VoconContext primaryContext, List<VoconContext> contexts,
            AudioType audioType, boolean isContinuous, RecognitionListener _listener) {
        // Recognition needs a live engine and at least one context, and every listed context must
        // already carry a native handle from one of the create*Context methods.
        if (nativeHandle == 0) {
            Logger.error(this, "Error starting vocon recognition: native Vocon does not exist.");
            return false;
        }
        if ((contexts == null) || (contexts.isEmpty())) {
            Logger.error(this, "Error starting vocon recognition: no recognition context available.");
            return false;
        }
        
        // get all the context
        long[] contextHandles = new long[contexts.size()];
        for (int idx = 0; idx < contexts.size(); idx++) {
            Long handle = contexts.get(idx).getNativeHandle();
            if (handle == null) {
                Logger.error(this, "Error starting vocon recognition: context does not exist.");
                return false;
            }
            contextHandles[idx] = handle;
        }

        // Set the parameters.
        if (parameters != null && parameters.size() > 0) {
            for (Entry<VoconParam, Integer> entry : parameters.entrySet()) {
                VoconParam param = entry.getKey();
                Integer value = parameters.get(param);
                if (param.type == 0)
                {
                    if (voconSetFxParam(nativeHandle, param.id, value, param.text) != Status.OK) {
                        // The id is logged in hexadecimal, for example id 4096 appears as "1000".
                        Logger.error(NativeVoconImpl.this, "Error starting vocon recognition: unable to set parameter (" + Integer.toHexString(param.id) + ", "
                                + value + ") ");
                        return false;
                    }
                }
            }
        }
        
        // Start recognition.
        long handle = 0;
        // Handle 0 is passed when there is no primary context.
        if (primaryContext != null)
        {
            handle = primaryContext.getNativeHandle();
        }
        // The listener is stored before the native start so that any callback the engine raises
        // from this point reaches it.
        listener = _listener;
        // isContinuous fills the native parameter named ignoreSilence, and the frequency and sse
        // come from the audio type.
        int status = voconStartRecognizing(nativeHandle, handle, contextHandles, audioType.frequency, audioType.sse, isContinuous);
        return (status == Status.OK);
    }
    
    @Override
    public final boolean startEndpointing(Map<VoconParam, Integer> parameters, AudioType audioType, boolean isContinuous, RecognitionListener _listener) {
        // Same parameter handling as startRecognition but with no contexts; the log messages reuse
        // the recognition wording.
        if (nativeHandle == 0) {
            Logger.error(this, "Error starting vocon recognition: native Vocon does not exist.");
            return false;
        }

        // Set the parameters.
        if (parameters != null && parameters.size() > 0) {
            for (Entry<VoconParam, Integer> entry : parameters.entrySet()) {
                VoconParam param = entry.getKey();
                Integer value = parameters.get(param);
                if (param.type == 0)
                {
                    if (voconSetFxParam(nativeHandle, param.id, value, param.text) != Status.OK) {
                        Logger.error(NativeVoconImpl.this, "Error starting vocon recognition: unable to set parameter (" + Integer.toHexString(param.id) + ", "
                                + value + ") ");
                        return false;
                    }
                }
            }
        }
        
        // Start endpointing.
        listener = _listener;
        int status = voconStartEndpointing(nativeHandle, audioType.frequency, audioType.sse, isContinuous);
        return (status == Status.OK);
    }
    
    @Override
    public final void cancelRecognition() {
        // Does nothing when no engine exists.
        if (nativeHandle == 0) {
            return;
        }
        voconCancelAsr(nativeHandle);
    }
    
    /**
     * Creates a native context from the context id, records its grammar name, attaches word
     * classes and dynamic contexts to slots, creates and attaches subcontexts, activates the
     * listed rules, then sets table queries and type 1 parameters. After the native context
     * exists, every failure runs destroyContext to undo the partial setup and returns FATAL; this
     * method returns either OK or FATAL.
     */
    @Override
    public final ContextError createAsrContext(VoconContext context) {
        boolean success = true;
        
        if ((context == null) || (nativeHandle == 0))
        {
            Logger.error(this, "Create ASR context: Invalid state.");
            return ContextError.FATAL;
        }
        
        String contextId = context.getId();
        
        // Create the native context
        long nativeContextHandle = voconCreateAsrContext(nativeHandle, contextId);
        if (nativeContextHandle != 0)
        {
            // The handle is stored right away so that destroyContext, called on any later failure,
            // can detach and destroy this context.
            context.setNativeHandle(nativeContextHandle);

            // Remember the name of the grammar, falling back to the context id.
            String grammarName = voconGetGrammarName(nativeContextHandle);
            // When the native side reports no grammar name, the context id is used, so slot and
            // rule names are then qualified with the id.
            if (grammarName == null)
                grammarName = contextId;
            context.setGrammarName(grammarName);

            // Attach slots to the context and set them.
            List<String> slotIds = context.getSlotIds();
            if ((slotIds != null) && (slotIds.size() > 0)) {
                for (String slotId : slotIds) {
                    // Every slot id must already have a word class in wordClassHandles, from
                    // createWordClass or loadGrammar, because the Long is unboxed for the native
                    // call.
                    Long wordClassHandle = wordClassHandles.get(slotId);

                    // For grammar "nav" and slot "city" this gives "nav#city", while a slot
                    // already containing '#' is used as is.
                    final String qualifiedSlotName = qualifySlotName(grammarName, slotId);
                    
                    // Attach the wordclass to the slot.
                    if (0 != voconAttachWordClass(nativeContextHandle, qualifiedSlotName, wordClassHandle)) {
                        Logger.error(this, "Create ASR context: Unable to attach slot " + slotId);
                        success = false;
                        break;
                    }

                    // Attach a possible child context to the slot.
                    Long slotContextHandle = contextHandles.get(slotId);
                    if (slotContextHandle != null)
                    {
                        if (0 != voconAttachSubContext(context.getNativeHandle(), qualifiedSlotName, slotContextHandle))
                        {
                            Logger.error(this, "Create ASR context: Unable to attach word context to" + slotId);
                            success = false;
                            break;
                        }
                    }
                }
            }
            // destroyContext detaches every listed slot, including slots after the one that
            // failed, and then destroys the native context.
            if (!success)
            {
                destroyContext(context);
                return ContextError.FATAL;
            }

            // Subcontexts are created only after all slots are attached; createSubContexts calls
            // createAsrContext for each, so nesting can be any depth.
            success = createSubContexts(context);
            if (!success)
            {
                destroyContext(context);
                return ContextError.FATAL;
            }

            // Activate the rules of the context.
            List<String> rules = context.getRules();
            if ((rules != null) && (rules.size() > 0)) {
                // All rules are deactivated first so that exactly the listed rules end up active;
                // when the rule list is empty or null this block is skipped and the context keeps
                // its native default rules.
                if (0 == voconDeactivateRules(nativeContextHandle)) {
                    for (String rule : rules) {
                        // Rule names are qualified the same way as slots, for example "start" in
                        // grammar "nav" becomes "nav#start".
                        if (0 != voconActivateRule(nativeContextHandle, qualifySlotName(grammarName, rule))) {
                            Logger.error(this, "Create ASR context: Unable to activate rule " + rule);
                            success = false;
                            break;
                        }
                    }
                } else {
                    Logger.error(this, "Create ASR context: Unable to deactivate rules");
                    success = false;
                }
            }
            if (!success)
            {
                destroyContext(context);
                return ContextError.FATAL;
            }
            
            // Set the table queries.
            List<VoconTableQuery> tableQueries = context.getTableQueries();
            if ((tableQueries != null) && (tableQueries.size() > 0)) {
                for (VoconTableQuery tableQuery : tableQueries) {
                    // Each query names a fuzzy match table and a column number to search; the
                    // first native failure stops the loop.
                    if (0 != voconSetTableQuery(nativeContextHandle, tableQuery.tableName, tableQuery.column)) {
                        Logger.error(this, "Create ASR context: Unable to set table query " + tableQuery);
                        success = false;
                        break;
                    }
                }
            }
            if (!success)
            {
                destroyContext(context);
                return ContextError.FATAL;
            }

            // Set the context parameters.
            Map<VoconParam, Integer> params = context.getParams();
            if ((params != null) && (params.size() > 0)) {
                for (Entry<VoconParam, Integer> entry : params.entrySet()) {
                    VoconParam param = entry.getKey();
                    Integer value = params.get(param);
                    // Only type 1 entries are context parameters; type 0 entries are applied by
                    // startRecognition or startEndpointing instead.
                    if (param.type == 1)
                    {
                        if (voconSetCtxParam(nativeContextHandle, param.id, value, param.text) != Status.OK) {
                            Logger.error(this, "Create ASR context: Unable to set parameter " + entry);
                            success = false;
                            break;
                        }
                    }
                }
            }
            if (!success)
            {
                destroyContext(context);
                return ContextError.FATAL;
            }

            return ContextError.OK;
        }
        Logger.error(this, "Create ASR context: Unable to create native context.");
        return ContextError.FATAL;
    }
    
    /**
     * inOutCode must hold at least one element; the native call reads and writes inOutCode[0], and
     * after a successful creation the value 1 yields OK while any other value yields WARNING.
     */
    @Override
    public final ContextError createWuwContext(VoconContext context, long[] inOutCode) {
        if ((nativeHandle == 0) || (context == null))
        {
            return ContextError.FATAL;
        }
        
        // The wake-up mode, context id and wake-up phrase are all handed to the native side in one
        // call.
        long nativeContextHandle = voconCreateWuwContext(nativeHandle, context.getWakeupMode(),
                                                         context.getId(), context.getWakeupPhrase(), inOutCode);
        if (nativeContextHandle != 0)
        {
            // Stored before the parameter loop so that destroyContext can release the context if a
            // parameter fails.
            context.setNativeHandle(nativeContextHandle);
            
            boolean success = true;
            // Set the context parameters.
            Map<VoconParam, Integer> params = context.getParams();
            if ((params != null) && (params.size() > 0)) {
                for (Entry<VoconParam, Integer> entry : params.entrySet()) {
                    VoconParam param = entry.getKey();
                    Integer value = params.get(param);
                    if (param.type == 1)
                    {
                        if (voconSetCtxParam(nativeContextHandle, param.id, value, param.text) != Status.OK) {
                            Logger.error(this, "Create ASR context: Unable to set parameter " + entry);
                            success = false;
                            break;
                        }
                    }
                }
            }

            if (!success)
            {
                destroyContext(context);
                return ContextError.FATAL;
            }
            
            // Check for any errors with the wake-up phrase
            if (inOutCode[0] == 1)
            {
                return ContextError.OK;
            }
            else
            {
                // Wake-up phrase has warnings
                return ContextError.WARNING;
            }
        }
        // Reached when the engine did not create a context; the context keeps whatever handle it
        // had.
        return ContextError.FATAL;
    }

    /**
     * Builds a wake-up grammar from the context's phrases, compiles it and opens it as a context.
     * For phrases "hello car" and "hi car" the rule line reads "hello car"|"hi car")
     * !optional(<...>); after the opening tag line, with each phrase quoted as given. The three
     * generated files are deleted whether or not the steps succeeded.
     */
    @Override
    public final ContextError createGateContext(VoconContext context) {
        String contextId = context.getId();
        
        // Generate BNF and store it in a file
        boolean success = true;
        new StringBuilder("Writing GateContext to file ").append(contextId).append(".bnf");
        // The file is named after the context id, so the compile steps and voconCreateAsrContext
        // below find it by the same base name.
        Writer bnfWriter = fileManager.openFileForWritingChar(contextId + ".bnf");
        if (bnfWriter != null)
        {
            BufferedWriter bufferedBnfWriter = new BufferedWriter(bnfWriter);
            try
            {
                bufferedBnfWriter.write("#BNF+EMV2.1;");
                bufferedBnfWriter.newLine();
                bufferedBnfWriter.write("!grammar wuw;");
                bufferedBnfWriter.newLine();
                bufferedBnfWriter.write("!start <wuw>;");
                bufferedBnfWriter.newLine();
                bufferedBnfWriter.newLine();
                bufferedBnfWriter.write("<wuw>: !tag(WUW, ");
                bufferedBnfWriter.newLine();
                int counter = 0;
                for (String phrase : context.getWakeupPhrases())
                {
                    counter++;
                    bufferedBnfWriter.write("\""+phrase+"\"");
                    // The count is compared with the array length on each pass so that only the
                    // last phrase closes the tag, and every earlier phrase is followed by '|'.
                    if (counter == context.getWakeupPhrases().length)
                    {
                        bufferedBnfWriter.write(") !optional(<...>);");
                    }
                    else
                    {
                        bufferedBnfWriter.write("|");
                    }
                }
                bufferedBnfWriter.newLine();
            }
            catch (IOException e)
            {
                Logger.error(this, "Error writing to file "+contextId+".bnf", e);
                success = false;
            }
            try
            {
                // Each close failure also marks the whole operation as failed, and the compile
                // steps below then do not run.
                bufferedBnfWriter.close();
            }
            catch (IOException e)
            {
                success = false;
            }
            try {
                bnfWriter.close();
            } catch (IOException e) {
                success = false;
            }
        }
        else
        {
            success = false;
        }

        // Compile BNF file to XLF, and then to CTX
        if (success)
        {
            // Compilation runs in two native steps, each using the context id as the base file
            // name; the second runs only when the first returned Status.OK.
            int result = voconGram2CompileToXlf(nativeHandle, contextId);
            if (result != Status.OK)
            {
                success = false;
            }
        }
        if (success)
        {
            int result = voconGram2CompileXlfToCtx(nativeHandle, contextId);
            if (result != Status.OK)
            {
                success = false;
            }
        }
        
        // Create the actual context out of the CTX file
        if (success)
        {
            // The context is opened from the compiled ".fcf" file name rather than from the bare
            // id as in createAsrContext.
            long nativeContextHandle = voconCreateAsrContext(nativeHandle, contextId + ".fcf");
            if (nativeContextHandle != 0)
            {
                context.setNativeHandle(nativeContextHandle);   
                
                // Set the context parameters.
                Map<VoconParam, Integer> params = context.getParams();
                if ((params != null) && (params.size() > 0)) {
                    for (Entry<VoconParam, Integer> entry : params.entrySet()) {
                        VoconParam param = entry.getKey();
                        Integer value = params.get(param);
                        if (param.type == 1)
                        {
                            if (voconSetCtxParam(nativeContextHandle, param.id, value, param.text) != Status.OK) {
                                Logger.error(this, "Create GATE context: Unable to set parameter " + entry);
                                // destroyContext releases the new context before failure is
                                // reported, so the VoconContext then holds handle 0.
                                destroyContext(context);
                                success = false;
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                success = false;
            }
        }

        // Remove the auxiliary files generated by the compile process
        fileManager.delete(contextId + ".bnf");
        fileManager.delete(contextId + ".xlf");
        fileManager.delete(contextId + ".fcf");
        
        return success ? ContextError.OK : ContextError.FATAL;
    }
    
    /**
     * Reverses createAsrContext: detaches each slot's word class and any dynamic context, destroys
     * the subcontexts, then destroys this native context. Word classes and dynamic contexts stay
     * in their maps for reuse. Does nothing without an engine or with a null context.
     */
    @Override
    public final void destroyContext(VoconContext context) {
        if ((nativeHandle == 0) || (context == null))
            return;
        
        List<String> slotIds = context.getSlotIds();
        if ((slotIds != null) && (slotIds.size() > 0)) {
            for (String slotId : slotIds) {
                // As in createAsrContext, every slot id needs an entry in wordClassHandles,
                // because the handle is unboxed for the native call; the detach result is not
                // checked.
                Long wordClassHandle = wordClassHandles.get(slotId);

                // Detach the word class from the slot.
                final String qualifiedSlotName = qualifySlotName(context.getGrammarName(), slotId);
                voconDetachWordClass(context.getNativeHandle(), qualifiedSlotName, wordClassHandle);

                // Detach the possible slot context.
                Long slotContextHandle = contextHandles.get(slotId);
                if (slotContextHandle != null)
                {
                    if (0 != voconDetachSubContext(context.getNativeHandle(), qualifiedSlotName))
                    {
                        Logger.warn(NativeVoconImpl.this, "Destroy ASR context: Unable to detach word context from" + slotId);
                    }
                }
            }
        }
        
        // Subcontexts are detached and destroyed before the parent context that holds them.
        destroySubContexts(context);
        
        voconDestroyContext(nativeHandle, context.getNativeHandle());
        // 0L marks the VoconContext as no longer backed by a native context.
        context.setNativeHandle(0L);
    }
    
    /**
     * A second call with an id already in the map replaces the stored handle with the new one.
     */
    @Override
    public final boolean createWordClass(String wordClassId) {
        if (nativeHandle == 0)
            return false;
        long wordClassHandle = voconCreateWordClass(nativeHandle);
        if (wordClassHandle != 0)
        {
            wordClassHandles.put(wordClassId, wordClassHandle);
            return true;
        }
        return false;
    }
    
    /**
     * Removes the map entry before destroying the native object; it neither checks for an engine
     * nor detaches the word class from contexts that still use it.
     */
    @Override
    public final void destroyWordClass(String wordClassId) {
        Long wordClassHandle = wordClassHandles.get(wordClassId);
        if (wordClassHandle != null)
        {
            wordClassHandles.remove(wordClassId);
            voconDestroyWordClass(wordClassHandle);
        }
    }

    @Override
    public final void destroyDynamicContext(String contextId) {
        // Removes the compiled context stored by compileDynamicWords, if any; an unknown id does
        // nothing.
        Long contextHandle = contextHandles.get(contextId);
        if (contextHandle != null)
        {
            contextHandles.remove(contextId);
            voconDestroyContext(nativeHandle, contextHandle);
        }
    }
    
    @Override
    public final boolean hasWordClass(String wordClassId) {
        // Reports false whenever there is no engine, even for an id still in the map.
        if (nativeHandle == 0)
            return false;
        
        return wordClassHandles.containsKey(wordClassId);
    }
    
    /**
     * Both text arrays are encoded to UTF-8 byte arrays before the native call; entryIds pass
     * through unchanged, and prefix and suffix fill the native parameters named attribID and
     * attribValue. Returns true only when the native status is 0.
     */
    @Override
    public final boolean addWordClassMembers(String wordClassId, int[] entryIds, String[] words, String[] speakables, String prefix, String suffix)
    {
        if (nativeHandle == 0)
        {
            return false;
        }
        Long wordClassHandle = wordClassHandles.get(wordClassId);
        if (wordClassHandle != null)
        {
            byte[][] wordBatch;
            wordBatch = new byte[words.length][];
            for (int i = 0; i < words.length; i++) {
                try {
                    // For example "café" becomes 5 bytes; every Java platform supports UTF-8, so
                    // the catch block serves only to satisfy the checked exception.
                    wordBatch[i] = words[i].getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.error(this, "addWordClassBatchMembers: ", e);
                    return false;
                }
            }

            byte[][] speakableBatch;         
            speakableBatch = new byte[speakables.length][];
            for (int i = 0; i < speakables.length; i++) {
                try {
                    speakableBatch[i] = speakables[i].getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.error(this, "addWordClassBatchMembers: ", e);
                    return false;
                }
            }

            // Pass in words and speakables in UTF-8 format
            int status = voconAddWords(nativeHandle, wordClassHandle, entryIds, wordBatch, speakableBatch, prefix, suffix);
            
            if(status == 0)
                return true;
            else 
                return false;
        }
        return false;
    }
    
    @Override
    public final boolean removeWordClassMember(String wordClassId, int wordId, String string, String transcription)
    {
        if (nativeHandle == 0)
        {
            return false;
        }
        Long wordClassHandle = wordClassHandles.get(wordClassId);
        if (wordClassHandle != null)
        {
            // Pass in the word in UTF-8 format
            byte[] word;
            try {
                word = string.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error(this, "removeWordClassMemeberInUTF8: ", e);
                return false;
            }
            
            // The literal 1 fills the native parameter named only1Word, and the transcription is
            // passed as tokens; a nonzero status returns false.
            int status = voconRemoveWordInUTF8(wordClassHandle, wordId, word, 1, transcription);
            if (status != 0) {
                Logger.error(this, "removeWordClassMemeberInUTF8: voconAttachWordClass error!");
                return false;
            }
    
            return true;
        }
        return false;
    }
    
    @Override
    public final boolean commitWordClass(String wordClassId) {
        // Does not check for an engine; an unknown id returns false without a native call.
        Long wordClassHandle = wordClassHandles.get(wordClassId);
        if (wordClassHandle != null)
        {
            int status = voconCommitWordClass(wordClassHandle);            
            if(status == 0)
                return true;
        }
        return false;
    }
    
    /**
     * Writes the words as a one-rule BNF grammar, compiles it and opens it as a context stored
     * under contextId, replacing any earlier context with that id. The grammar base name is
     * contextId, an underscore and 14 digits of year through second from the current time, so each
     * compile uses new file names. Returns true only when every step succeeded.
     */
    @Override
    public final boolean compileDynamicWords(List<String> words, String contextId) {
        if (nativeHandle == 0) {
            Logger.error(this, "Error online compiling dyanmic words: native Vocon does not exist.");
            return false;
        }
        
        // Grammar name is the context id followed by a time stamp
        String gramData = null;
        if (contextId != null) {
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime());
            gramData = contextId + "_" + timeStamp;
        }
        // A null context id stops here, before any stored context is destroyed.
        if (gramData == null) {
            return false;
        }
        
        // The old context for this id is destroyed before compiling, so if compilation fails the
        // id is left with no dynamic context at all.
        Long contextHandle = contextHandles.get(contextId);
        if (contextHandle != null)
        {
            contextHandles.remove(contextId);
            voconDestroyContext(nativeHandle, contextHandle);
        }
        
        // Dump grammar to a BNF file
        boolean success = true;
        new StringBuilder("Writing to file ").append(gramData).append(".bnf");
        Writer bnfWriter = fileManager.openFileForWritingChar(gramData + ".bnf");
        if (bnfWriter != null)
        {
            BufferedWriter bufferedBnfWriter = new BufferedWriter(bnfWriter);
            try
            {
                bufferedBnfWriter.write("#BNF+EMV2.1;");
                bufferedBnfWriter.newLine();
                // The grammar is named by the time-stamped base name, while the start rule uses
                // the bare context id.
                bufferedBnfWriter.write("!grammar "+gramData+";");
                bufferedBnfWriter.newLine();
                bufferedBnfWriter.write("!start <"+contextId+">;");
                bufferedBnfWriter.newLine();
                bufferedBnfWriter.newLine();
                bufferedBnfWriter.write("<"+contextId+">:");
                bufferedBnfWriter.newLine();
                
                int counter = 0;
                for (String word : words)
                {
                    counter++;
                    // Each word is written verbatim on its own line, for example ["home", "work"]
                    // gives "home|" and then "work;", so the last word ends the rule.
                    bufferedBnfWriter.write(word+(counter == words.size() ? ";" : "|"));
                    bufferedBnfWriter.newLine();
                }
                bufferedBnfWriter.newLine();
            }
            catch (IOException e)
            {
                Logger.error(this, "Error writing to file "+gramData+".bnf", e);
                success = false;
            }
            try
            {
                bufferedBnfWriter.close();
            }
            catch (IOException e)
            {
                success = false;
            }
            try {
                bnfWriter.close();
            } catch (IOException e) {
                success = false;
            }
        }
        else
        {
            success = false;
        }
        
        // Compile BNF file to XLF, and then to CTX
        if (success)
        {
            int result = voconGram2CompileToXlf(nativeHandle, gramData);
            if (result != Status.OK)
            {
                success = false;
            }
        }
        if (success)
        {
            int result = voconGram2CompileXlfToCtx(nativeHandle, gramData);
            if (result != Status.OK)
            {
                success = false;
            }
        }
        
        // Create the actual context out of the CTX file
        if (success)
        {
            long nativeContextHandle = voconCreateAsrContext(nativeHandle, gramData + ".fcf");
            if (nativeContextHandle != 0)
            {
                // The handle is stored under the bare context id, not the time-stamped name, which
                // is the key createAsrContext and destroyDynamicContext look up.
                contextHandles.put(contextId, nativeContextHandle);
            }
            else
            {
                success = false;
            }
        }

        // Remove the auxiliary files generated by the compile process
        fileManager.delete(gramData + ".bnf");
        fileManager.delete(gramData + ".xlf");
        fileManager.delete(gramData + ".fcf");
        
        return success ? true : false;    
    }

    @Override
    public final boolean compileGrammarFile(String fileName) {
        if (nativeHandle == 0) {
            Logger.error(this, "Error online compiling file: native Vocon does not exist.");
            return false;
        }

        // Compile BNF file to XLF, and then to CTX
        int status = voconGram2CompileToXlf(nativeHandle, fileName);
        if (status == Status.OK) {
            status = voconGram2CompileXlfToCtx(nativeHandle, fileName);
        }
        if (status == Status.OK) {
            return true;
        }
        return false;
    }
    
    // Interface to Fuzzy Match Table
    @Override
    public final boolean createFuzzyMatchTable(String contextId, String tableName) {
        if (nativeHandle == 0) {
            return false;
        }
        // The context id is passed to the native side, while the handle is stored under tableName;
        // reusing a table name replaces the stored handle.
        long handle = voconCreateFuzzyMatchTable(nativeHandle, contextId);
        if (handle != 0) {
            fuzzyTableHandles.put(tableName, handle);
            return true;
        }
        return false;
    }

    @Override
    public final int createFuzzyMatchColumn(String tableName, String columnName, int columnType) {
        Long tableHandle = fuzzyTableHandles.get(tableName);
        if (tableHandle != null) {
            // Returns the native column result, and -1 when the table is unknown; the add methods
            // below reject column -1.
            return voconCreateFuzzyMatchColumn(tableHandle, columnName, columnType);
        }
        return -1;
    }

    @Override
    public final boolean addIntegerToColumn(String tableName, int column, int rowId) {
        Long tableHandle = fuzzyTableHandles.get(tableName);
        boolean success = false;
        if (tableHandle != null && column != -1) {
            // rowId is passed as the integer value stored in the column; true means native status
            // 0.
            success = (0 == voconAddIntegerToColumn(tableHandle, column, rowId));
        }
        return success;
    }

    @Override
    public final boolean addStringsToColumn(String tableName, int column, String strings) {
        Long tableHandle = fuzzyTableHandles.get(tableName);
        boolean success = false;
        if (tableHandle != null && column != -1) {
            // String.split drops trailing empty strings, so "a;b;" gives ["a", "b"], while ""
            // gives one empty string.
            String[] stringArr = strings.split(";");
            success = (0 == voconAddStringsToColumn(tableHandle, column, stringArr));
        }
        return success;
    }

    @Override
    public final boolean addSpeakablesToColumn(String tableName, int column, String speakables) {
        Long tableHandle = fuzzyTableHandles.get(tableName); 
        boolean success = false;
        // Unlike the other column methods this also requires an engine, because the native call
        // takes the engine handle.
        if (nativeHandle != 0 && tableHandle != null && column != -1) {
            String[] speakablesArr = speakables.split(";");
            success = (0 == voconAddSpeakablesToColumn(nativeHandle,tableHandle, column, speakablesArr));
        }

        return success;
    }
    
    @Override
    public final boolean commitFuzzyMatchRow(String tableName) {
        Long tableHandle = fuzzyTableHandles.get(tableName);
        
        boolean success = false;
        if (tableHandle != null) {
            // True only when the table is known and the native call returns 0.
            success = 0 == voconCommitFuzzyMatchRow(tableHandle);
        }
        return success;
    }

    @Override
    public final boolean destroyFuzzyMatchTable(String tableName) {
        Long tableHandle = fuzzyTableHandles.get(tableName);
        
        boolean success = false;
        if (tableHandle != null) {
            success = 0 == voconDestroyFuzzyMatchTable(tableHandle);
        }
        // The entry is removed whether or not the table existed or the native destroy succeeded.
        fuzzyTableHandles.remove(tableName);
        return success;
    }

    @Override
    public final void deleteFile(String fileName) {
        if (fileName != null) {
            fileManager.delete(fileName);
        }
    }
    
    @Override
    public final String findFile(String fileName) {
        // The name is compiled as a regular expression, so for example "a.dat" also matches
        // "aXdat"; an invalid pattern throws PatternSyntaxException. The first name returned by
        // findFiles is used.
        Pattern expr = Pattern.compile(fileName);
        String[] fileNames = fileManager.findFiles(expr);
        if (fileNames != null && fileNames.length > 0) {
            return fileNames[0];
        }
        return null;
    }
    
    @Override
    public final Grammar loadGrammar(String contextId) {
        // Reads "<contextId>_status.grm" as JSON into a Grammar, then loads from file a word class
        // for each slot of each context that has none yet, so the grammar can be used with
        // createAsrContext. Returns null without an engine, when reading fails, or when any word
        // class fails to load.
        String fileName = contextId + "_status.grm";
        if (nativeHandle == 0)
            return null;

        // Load grammar object.
        Grammar grammar = null;
        FileInputStream inputStream = fileManager.openFileForReading(fileName);
        if (inputStream != null) {
            try {
                JSONObject jsonData = JSONUtils.readFromStream(inputStream);
                // Closed on success here; on any exception the catch block closes it instead and
                // grammar stays null.
                inputStream.close();
                grammar = Grammar.createFromJSON(jsonData);
            } catch (Exception e) {
                Logger.error(this, "loadVocon: reading Vocon from file error", e);
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (grammar == null)
            return null;

        // Load associated word slots.
        List<VoconContext> contexts = grammar.getContexts();

        Iterator<VoconContext> iterator = contexts.iterator();
        while (iterator.hasNext()) {
            VoconContext context = iterator.next();

            List<String> slotIds = context.getSlotIds();
            for (String slotId : slotIds) {
                // A slot already in the map, from createWordClass or an earlier context in this
                // loop, is not reloaded, so slots shared by several contexts load once.
                if (!hasWordClass(slotId)) {
                    // The file name comes from buildSlotName, matching the name saveGrammar writes
                    // for the same context id and slot.
                    String slotFileName = buildSlotName(contextId, slotId);
                    
                    // native load
                    long wordClassHandle = voconLoadWordClass(nativeHandle, slotFileName);
                    if (wordClassHandle == 0) {
                        Logger.error(this, "loadVocon (" + slotFileName + ") native loading vocon error");
                        // Word classes loaded earlier in the loop stay registered after this
                        // failure.
                        return null;
                    }
                    wordClassHandles.put(slotId, wordClassHandle);
                }
            }
        }

        return grammar;
    }

    @Override
    public final boolean saveGrammar(String contextId, Grammar grammar) {

        if (contextId != null && grammar != null) {
            // Writes the grammar as JSON to "<contextId>_status.grm", then saves every word class
            // in the map to a slot file named by buildSlotName with this context id. Returns false
            // for null arguments, no engine, a failed JSON write or any failed word class save.
            String fileName = contextId + "_status.grm";

            if (nativeHandle == 0)
                return false;

            // Save grammar.
            FileOutputStream outputStream = fileManager.openFileForWriting(fileName);
            // When the file cannot be opened, the JSON step is skipped and the word classes are
            // still saved.
            if (outputStream != null) {
                try {
                    JSONObject jsonGrammar = grammar.toJSON();
                    JSONUtils.saveToStream(jsonGrammar, outputStream);
                    outputStream.close();
                } catch (Exception e) {
                    Logger.error(this, "Error saving Vocon grammar", e);
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                    }
                    return false;
                }
            }

            // Save associated word slots.
            Iterator<Entry<String, Long>> iterator = wordClassHandles.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, Long> entry = iterator.next();
                String slotName = entry.getKey();
                Long wordClassHandle = entry.getValue();
                if (wordClassHandle != null) {
                    String slotFileName = buildSlotName(contextId, slotName);
                    // native save
                    int status = voconSaveWordClass(nativeHandle, wordClassHandle, slotFileName);
                    if (status != 0) {
                        Logger.error(this, "saveVocon (" + slotFileName + ") native saving vocon error:" + status + "with word slot: " + slotName);
                        return false;
                    }
                }
            }
        } else {
            return false;
        }

        return true;
    }

    @Override
    public final boolean loadResource(String resourceId) {
        // A resource id already loaded is refused with a warning; with no engine the method
        // returns false without logging.
        if (!resourceHandles.containsKey(resourceId)) {
            if (nativeHandle != 0) {
                long[] handleReference = new long[1];
                int status = voconLoadResource(nativeHandle, resourceId, handleReference);
                // Both Status.OK and a nonzero handle are required, the same rule createVocon
                // uses.
                if ((status == Status.OK) && (handleReference[0] != 0)) {
                    resourceHandles.put(resourceId, handleReference[0]);
                    return true;
                }
                Logger.warn(this, "Unable to load resource (error status = " + status + ").");
            }
        } else {
            Logger.warn(this, "This resource is already loaded.");
        }
        return false;
    }

    @Override
    public final void releaseResource(String resourceId) {
        if (nativeHandle != 0)
        {
            // The entry is removed before the native release, so a second release of the same id
            // only logs a warning.
            Long resourceHandle = resourceHandles.remove(resourceId);
            if (resourceHandle != null) {
                voconReleaseResource(nativeHandle, resourceHandle);
                return;
            }
            Logger.warn(this, "The vocon resource was never loaded or has already been released: " + resourceId);
        }
    }
    
    @Override
    public final void enableVerboseLogging(boolean enable) {
        // Does not check for an engine.
        voconEnableVerboseLogging(enable);
    }
    
    @Override
    public final boolean updateComputedParam(VoconContext context, long computedValue)
    {
        // Uses the context's own native handle; true when the native call returns 0.
        if (0 ==  voconUpdateComputedParam(context.getNativeHandle(), computedValue))
            return true;
        else
            return false;
    }
    
    @Override
    public final boolean stopRecognitionResults()
    {
        // Passes the engine handle even when it is zero.
        if (0 == voconStopRecognitionResults(nativeHandle))
            return true;
        else
            return false;
    }
    
    /**
     * For each entry the key is a slot name and the value a subcontext, created through
     * createAsrContext and attached to the parent. A key without ':' is qualified with the
     * parent's grammar name, for example "city" in grammar "nav" becomes "nav#city", while
     * "nav#city" passes unchanged through qualifySlotName. The first failure returns false and
     * leaves subcontexts created so far for the caller's destroyContext.
     */
    private boolean createSubContexts(VoconContext context)
    {
        // create all the sub context
        Map<String, VoconContext> subContexts = context.getSubContexts();
        if ((subContexts != null) && (subContexts.size() > 0)) {
            for (Entry<String, VoconContext> entry : subContexts.entrySet()) {
                if (ContextError.OK != createAsrContext(entry.getValue())) {
                    Logger.error(this, "Failure while creating subcontext");
                    return false;
                }
                String slotId = entry.getKey();
                if (!isQualified(slotId)) {
                    slotId = qualifySlotName(context.getGrammarName(), slotId);
                }
                if (0 != voconAttachSubContext(context.getNativeHandle(), slotId, entry.getValue().getNativeHandle())) {
                    Logger.error(this, "Create ASR context: Unable to attach context to" + entry.getKey());
                    return false;
                }                
            }
        }
        return true;
    }
    
    /**
     * Detaches and then destroys every subcontext, using the same slot name qualification as
     * createSubContexts; a detach failure is only logged and the subcontext is destroyed anyway.
     */
    private void destroySubContexts(VoconContext context)
    {
        // destroy all the sub contexts
        String unqualifiedPassword = "";
        Map<String, VoconContext> subContexts = context.getSubContexts();
        if ((subContexts != null) && (subContexts.size() > 0)) {
            for (Entry<String, VoconContext> entry : subContexts.entrySet()) {
                String slotId = entry.getKey();
                if (!isQualified(slotId)) {
                    slotId = qualifySlotName(context.getGrammarName(), slotId);
                } else {
                    slotId = entry.getKey();
                }

                // Detach the possible subcontext.
                if (0 != voconDetachSubContext(context.getNativeHandle(), slotId)) {
                    Logger.warn(NativeVoconImpl.this, "Destroy ASR context: Unable to detach context from" + entry.getKey());
                }

                destroyContext(entry.getValue());
            }
        }
    }
    
    /**
     * Builds a word class file name from the part of modelName before its first '.' and the part
     * of slotId after its first '#', with no separator. For example "main.v1" and "nav#city" give
     * "maincity", a null modelName gives "slotcity", and a null slotId gives null.
     */
    private static String buildSlotName(String modelName, String slotId) {
        String slotFileName = null;
        if (null == slotId) {
            return null;
        }
        
        if (null == modelName) {
            modelName = "slot";
        } else {
            int dotIndex = modelName.indexOf('.');
            if (dotIndex != -1) {
                modelName = modelName.substring(0, dotIndex);
            }

        }

        int slotIdIndex = slotId.indexOf('#');
        if (-1 == slotIdIndex) {
            slotFileName = modelName + slotId;
        } else {
            slotFileName = modelName + slotId.substring(slotIdIndex + 1);
        }
        return slotFileName;
    }
    
    /**
     * True when the name contains ':', for example "nav:city"; a name holding only '#' is not
     * counted here.
     */
    private static boolean isQualified(String slotId) {
        return slotId.indexOf(':') != -1;
    }
    
    /**
     * Callers pass a grammar name as fileName; "nav" and "city" give "nav#city", while
     * "other#city" is returned unchanged whatever the grammar.
     */
    private static String qualifySlotName(String fileName, String slotName) {
        // the slot name is already fully qualified, return it as is
        if (slotName.contains("#")) {
            return slotName;
        }

        // create a fully qualified name using the file name and the slot name
        String qName = fileName + "#" + slotName;
        return qName;
    }

    /**
     * Looks up the transcriptions for the specified text.
     * @param text the text for which transcriptions are returned
     * @return the transcriptions returned by the native Vocon, or null if the native Vocon does not exist
     */
    @Override
    public final String[] lookupTranscriptions(String text){
        if (nativeHandle == 0) {
            Logger.error(this, "Error lookup transcriptions: native Vocon does not exist.");
            return null;
        }
        
        // The array from the native side is returned unchanged.
        return voconLookupTranscriptions(nativeHandle, text);
    }
    
    private native String[] voconLookupTranscriptions(long voconHandle, String text);
    
    /**
     * Native calls returning int report Status.OK or 0 on success, and calls returning long report
     * 0 on failure, which is how the Java callers above test them; voconCreate writes the new
     * engine handle to outHandle[0].
     */
    private native int voconCreate(long[] outHandle, FileManager fileManager, String configFile, String dataFile,
            InputDeviceListener listener);
    private native void voconDestroy(long voconHandle);
    /**
     * startRecognition and startEndpointing pass isContinuous in the ignoreSilence position.
     */
    private native int voconStartRecognizing(long voconHandle, long contextHandle, long[] dynamicContexts, int frequency,
            byte[] outputSse, boolean ignoreSilence);
    private native int voconStartEndpointing(long voconHandle, int frequency, byte[] outputSse, boolean ignoreSilence);
    private native void voconCancelAsr(long voconHandle);
    private native int voconSetFxParam(long voconHandle, int paramIndex, int paramValue, String text);
    private native int voconActivateRule(long contextHandle, String ruleName);
    private native int voconDeactivateRules(long contextHandle);
    private native int voconSetTableQuery(long contextHandle, String tableName, int column);
    /**
     * The first parameter receives the engine handle and the second a context id, as
     * createFuzzyMatchTable calls it.
     */
    private native long voconCreateFuzzyMatchTable(long file, String tableName);
    private native int voconCreateFuzzyMatchColumn(long tableHandle, String attributeName, int type);
    private native int voconAddIntegerToColumn(long tableHandle, int column, int value);
    private native int voconAddStringsToColumn(long tableHandle, int column, String[] stringArray);
    private native int voconAddSpeakablesToColumn(long voconHandle, long tableHandle, int column, String[] stringArray);
    private native int voconCommitFuzzyMatchRow(long tableHandle);
    private native int voconDestroyFuzzyMatchTable(long tableHandle);
    /**
     * Receives either a context id or a compiled "<name>.fcf" file name.
     */
    private native long voconCreateAsrContext(long voconHandle, String jvmFile);
    private native long voconCreateWuwContext(long voconHandle, int wuwMode, String jvmFile, String password, long[] inOutCode);
    private native String voconGetGrammarName(long contextHandle);
    private native int voconSetCtxParam(long contextHandle, int paramIndex, int paramValue, String text);
    private native int voconDestroyContext(long voconHandle, long contextHandle);
    private native long voconCreateWordClass(long voconHandle);
    private native int voconDestroyWordClass(long wordClassHandle);
    /**
     * attribID and attribValue receive the prefix and suffix from addWordClassMembers.
     */
    private native int voconAddWords(long voconHandle, long wordClassHandle, int[] entryIds, byte[][] words, byte[][] speakables, String attribID, String attribValue);
    /**
     * removeWordClassMember always passes 1 as only1Word.
     */
    private native int voconRemoveWordInUTF8(long wordClassHandle, int wordId, byte[] word, int only1Word, String tokens);
    private native int voconCommitWordClass(long wordClassHandle);
    private native int voconAttachWordClass(long contextHandle, String slotId, long wordClassHandle);
    private native int voconDetachWordClass(long contextHandle, String slotId, long wordClassHandle);
    private native long voconLoadWordClass(long voconHandle, String fileName);
    private native int voconSaveWordClass(long voconHandle, long wordClassHandle, String fileName);
    private native int voconAttachSubContext(long contextHandle, String slotId, long subContextHandle);
    private native int voconDetachSubContext(long contextHandle, String slotId);
    private native int voconLoadResource(long voconHandle, String resourceId, long[] outHandle);
    private native void voconReleaseResource(long voconHandle, long resourceHandle);
    private native void voconEnableVerboseLogging(boolean enable);
    private native int voconUpdateComputedParam(long contextHandle, long computedValue);
    private native int voconGram2CompileToXlf(long voconHandle, String file);
    private native int voconGram2CompileXlfToCtx(long voconHandle, String file);
    private native int voconStopRecognitionResults(long voconHandle);

    static {
        // The CPU checks choose which native library to load: "dmt_vocon_neon" only when isArmV7
        // and isNeonSupported both return true, otherwise "dmt_vocon".
        boolean armV7 = NativeUtils.isArmV7();
        boolean neonSupported = NativeUtils.isNeonSupported();
        boolean intel = NativeUtils.isX86();
        new StringBuilder("armV7:").append(armV7).append(", neonSupported:").append(neonSupported).append(", x86:")
                .append(intel);
        try {
            if (armV7 && neonSupported) {
                System.loadLibrary("dmt_vocon_neon");
            } else {
                System.loadLibrary("dmt_vocon");
            }
        } catch (UnsatisfiedLinkError e) {
            // Catching the error lets the class finish initializing with libraryLoaded set to
            // false; any native method called afterwards throws UnsatisfiedLinkError.
            Logger.error(NativeVoconImpl.class, "Failed to load native library.", e);
            libraryLoaded = false;
        }
    }

}
