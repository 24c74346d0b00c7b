package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.vocon.ShadowVoconSupport.Bnf;
import com.ixnotec.dragon.toolkit.vocon.ShadowVoconSupport.Item;
import com.ixnotec.dragon.toolkit.vocon.ShadowVoconSupport.Phrase;
import com.ixnotec.dragon.toolkit.vocon.ShadowVoconSupport.Speech;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the dmt_vocon native library behind vocon.NativeVoconImpl (the VoCon engine), as a
 * Robolectric shadow. Handles come from a counter. Model, context and resource files are looked up
 * through the engine's FileManager; grammars (contexts, .bnf/.xlf/.fcf) are plain BNF text (see
 * ShadowVoconSupport), word classes and fuzzy-match tables are kept in memory and saved as text or
 * JSON files. A recognition runs on its own thread: it pulls the audio through the
 * InputDeviceListener, finds the speech by energy, ends it after the trailing silence, and answers
 * an n-best JSON result from the phrases of the contexts, word classes and tables really loaded.
 */
@Implements(NativeVoconImpl.class)
public class ShadowNativeVoconImpl {
    private static final int OK = 0;
    private static final int STATE_ERROR = 2;
    private static final int ARGUMENT_ERROR = 3;
    private static final int INVALID_DATA = 4;
    private static final int OTHER_ERROR = 8;
    private static final int PARAM_MAXNBEST = 357389294;
    private static final int PARAM_TSILENCE = 729633073;
    private static final int PARAM_TIMEOUT_LSILENCE = 729632538;

    private static final AtomicLong handles = new AtomicLong(1000);
    private static final Map<Long, Engine> engines = new ConcurrentHashMap<Long, Engine>();
    private static final Map<Long, Context> contexts = new ConcurrentHashMap<Long, Context>();
    private static final Map<Long, List<Object[]>> wordClasses = new ConcurrentHashMap<Long, List<Object[]>>();
    private static final Map<Long, Table> tables = new ConcurrentHashMap<Long, Table>();

    static final class Engine {
        FileManager fileManager;
        NativeVoconImpl.InputDeviceListener listener;
        final Map<Integer, Integer> fxParams = new HashMap<Integer, Integer>();
        final Map<Long, String> resources = new HashMap<Long, String>();
        Session session;
    }

    static final class Context {
        Bnf grammar;
        String name;
        String wakeupPhrase;
        JSONArray rows;
        final List<String> rules = new ArrayList<String>();
        final Map<String, Long> wordClasses = new HashMap<String, Long>();
        final Map<String, Long> subContexts = new HashMap<String, Long>();
        final Map<Integer, Integer> params = new HashMap<Integer, Integer>();
    }

    static final class Table {
        String name;
        final List<String> columns = new ArrayList<String>();
        final List<Integer> flags = new ArrayList<Integer>();
        final JSONArray rows = new JSONArray();
        JSONObject row = new JSONObject();
    }

    private static long next() {
        return handles.incrementAndGet();
    }

    @Implementation
    protected int voconCreate(long[] handle, FileManager fileManager, String lang, String license,
                              NativeVoconImpl.InputDeviceListener listener) {
        if (!fileManager.exists(lang) || !fileManager.exists(license)) {
            return INVALID_DATA;
        }
        final Engine engine = new Engine();
        engine.fileManager = fileManager;
        engine.listener = listener;
        handle[0] = next();
        engines.put(handle[0], engine);
        return OK;
    }

    @Implementation
    protected void voconDestroy(long voconHandle) {
        final Engine engine = engines.remove(voconHandle);
        if (engine != null && engine.session != null) {
            engine.session.cancel();
        }
    }

    @Implementation
    protected void voconEnableVerboseLogging(boolean verbose) {
    }

    @Implementation
    protected int voconSetFxParam(long voconHandle, int param, int value, String str) {
        final Engine engine = engines.get(voconHandle);
        if (engine == null) {
            return ARGUMENT_ERROR;
        }
        engine.fxParams.put(param, value);
        return OK;
    }

    @Implementation
    protected int voconLoadResource(long voconHandle, String name, long[] resourceHandleTarget) {
        final Engine engine = engines.get(voconHandle);
        if (engine == null || !engine.fileManager.exists(name)) {
            return INVALID_DATA;
        }
        resourceHandleTarget[0] = next();
        engine.resources.put(resourceHandleTarget[0], name);
        return OK;
    }

    @Implementation
    protected void voconReleaseResource(long voconHandle, long resourceHandle) {
        final Engine engine = engines.get(voconHandle);
        if (engine != null) {
            engine.resources.remove(resourceHandle);
        }
    }

    // ---- word classes: lists of {userId, word}

    @Implementation
    protected long voconCreateWordClass(long voconHandle) {
        if (!engines.containsKey(voconHandle)) {
            return 0L;
        }
        final long handle = next();
        wordClasses.put(handle, new ArrayList<Object[]>());
        return handle;
    }

    @Implementation
    protected int voconDestroyWordClass(long wordDataHandle) {
        return wordClasses.remove(wordDataHandle) != null ? OK : ARGUMENT_ERROR;
    }

    @Implementation
    protected int voconAddWords(long voconHandle, long wordDataHandle, int[] freq, byte[][] words, String pron,
                                String dorts) {
        final List<Object[]> members = wordClasses.get(wordDataHandle);
        if (members == null || freq.length != words.length) {
            return ARGUMENT_ERROR;
        }
        for (int i = 0; i < words.length; i++) {
            members.add(new Object[] {freq[i], new String(words[i], StandardCharsets.UTF_8)});
        }
        return OK;
    }

    @Implementation
    protected int voconRemoveWordInUTF8(long wordClassHandle, int freq, byte[] word, int pron, String dors) {
        final List<Object[]> members = wordClasses.get(wordClassHandle);
        final String text = new String(word, StandardCharsets.UTF_8);
        if (members != null) {
            for (Iterator<Object[]> it = members.iterator(); it.hasNext(); ) {
                if (text.equals(it.next()[1])) {
                    it.remove();
                    return OK;
                }
            }
        }
        return ARGUMENT_ERROR;
    }

    @Implementation
    protected int voconCommitWordClass(long wordDataHandle) {
        return wordClasses.containsKey(wordDataHandle) ? OK : ARGUMENT_ERROR;
    }

    @Implementation
    protected int voconSaveWordClass(long voconHandle, long wordDataHandle, String name) {
        final Engine engine = engines.get(voconHandle);
        final List<Object[]> members = wordClasses.get(wordDataHandle);
        if (engine == null || members == null) {
            return ARGUMENT_ERROR;
        }
        final StringBuilder text = new StringBuilder();
        for (Object[] member : members) {
            text.append(member[0]).append('\t').append(member[1]).append('\n');
        }
        return ShadowVoconSupport.write(engine.fileManager, name, text.toString()) ? OK : OTHER_ERROR;
    }

    @Implementation
    protected long voconLoadWordClass(long voconHandle, String name) {
        final Engine engine = engines.get(voconHandle);
        final String text = (engine == null) ? null : ShadowVoconSupport.read(engine.fileManager, name);
        if (text == null) {
            return 0L;
        }
        final List<Object[]> members = new ArrayList<Object[]>();
        for (String line : text.split("\n")) {
            final int tab = line.indexOf('\t');
            if (tab > 0) {
                members.add(new Object[] {Integer.parseInt(line.substring(0, tab)), line.substring(tab + 1)});
            }
        }
        final long handle = next();
        wordClasses.put(handle, members);
        return handle;
    }

    // ---- contexts

    @Implementation
    protected long voconCreateAsrContext(long voconHandle, String name) {
        final Engine engine = engines.get(voconHandle);
        final String text = (engine == null) ? null : ShadowVoconSupport.read(engine.fileManager, name);
        if (text == null) {
            return 0L;
        }
        final Context context = new Context();
        context.name = name;
        if (name.endsWith(".zcf")) {
            try {
                context.rows = new JSONObject(text).getJSONArray("rows");
            } catch (JSONException e) {
                return 0L;
            }
        } else if ((context.grammar = Bnf.parse(text)) == null) {
            return 0L;
        }
        final long handle = next();
        contexts.put(handle, context);
        return handle;
    }

    @Implementation
    protected long voconCreateWuwContext(long voconHandle, int mode, String path, String phrase, long[] handles) {
        if (!engines.containsKey(voconHandle) || phrase == null || phrase.trim().length() == 0) {
            return 0L;
        }
        final Context context = new Context();
        context.name = path;
        context.wakeupPhrase = phrase.trim();
        // A phrase of two words or more makes a good wake-up phrase (1); a single word is weak.
        handles[0] = context.wakeupPhrase.split("\\s+").length >= 2 ? 1 : 2;
        final long handle = next();
        contexts.put(handle, context);
        return handle;
    }

    @Implementation
    protected String voconGetGrammarName(long contextHandle) {
        final Context context = contexts.get(contextHandle);
        return (context == null || context.grammar == null) ? null : context.grammar.name;
    }

    @Implementation
    protected int voconDestroyContext(long voconHandle, long contextHandle) {
        return contexts.remove(contextHandle) != null ? OK : ARGUMENT_ERROR;
    }

    @Implementation
    protected int voconSetCtxParam(long contextHandle, int param, int value, String str) {
        final Context context = contexts.get(contextHandle);
        if (context == null) {
            return ARGUMENT_ERROR;
        }
        context.params.put(param, value);
        return OK;
    }

    @Implementation
    protected int voconUpdateComputedParam(long contextHandle, long timeoutMs) {
        return contexts.containsKey(contextHandle) ? OK : ARGUMENT_ERROR;
    }

    @Implementation
    protected int voconActivateRule(long contextHandle, String rule) {
        final Context context = contexts.get(contextHandle);
        final String name = rule.substring(rule.indexOf('#') + 1);
        if (context == null || context.grammar == null || !context.grammar.rules.containsKey(name)) {
            return ARGUMENT_ERROR;
        }
        context.rules.add(name);
        return OK;
    }

    @Implementation
    protected int voconDeactivateRules(long contextHandle) {
        final Context context = contexts.get(contextHandle);
        if (context == null) {
            return ARGUMENT_ERROR;
        }
        context.rules.clear();
        return OK;
    }

    @Implementation
    protected int voconSetTableQuery(long contextHandle, String query, int value) {
        final Context context = contexts.get(contextHandle);
        return (context != null && context.rows != null) ? OK : ARGUMENT_ERROR;
    }

    @Implementation
    protected int voconAttachWordClass(long contextHandle, String key, long wordDataHandle) {
        final Context context = contexts.get(contextHandle);
        if (context == null || !wordClasses.containsKey(wordDataHandle)) {
            return ARGUMENT_ERROR;
        }
        context.wordClasses.put(key, wordDataHandle);
        return OK;
    }

    @Implementation
    protected int voconDetachWordClass(long contextHandle, String key, long wordDataHandle) {
        final Context context = contexts.get(contextHandle);
        return (context != null && context.wordClasses.remove(key) != null) ? OK : ARGUMENT_ERROR;
    }

    @Implementation
    protected int voconAttachSubContext(long contextHandle, String key, long subcontextHandle) {
        final Context context = contexts.get(contextHandle);
        if (context == null || !contexts.containsKey(subcontextHandle)) {
            return ARGUMENT_ERROR;
        }
        context.subContexts.put(key, subcontextHandle);
        return OK;
    }

    @Implementation
    protected int voconDetachSubContext(long contextHandle, String key) {
        final Context context = contexts.get(contextHandle);
        return (context != null && context.subContexts.remove(key) != null) ? OK : ARGUMENT_ERROR;
    }

    // ---- on-device compilation: the .bnf text is checked and carried to .xlf, then to .fcf

    @Implementation
    protected int voconGram2CompileToXlf(long voconHandle, String name) {
        return copyGrammar(voconHandle, name + ".bnf", name + ".xlf");
    }

    @Implementation
    protected int voconGram2CompileXlfToCtx(long voconHandle, String name) {
        return copyGrammar(voconHandle, name + ".xlf", name + ".fcf");
    }

    private static int copyGrammar(long voconHandle, String from, String to) {
        final Engine engine = engines.get(voconHandle);
        if (engine == null) {
            return STATE_ERROR;
        }
        final String text = ShadowVoconSupport.read(engine.fileManager, from);
        final Bnf grammar = Bnf.parse(text);
        if (grammar == null || grammar.name == null || grammar.rules.isEmpty()) {
            return INVALID_DATA;
        }
        return ShadowVoconSupport.write(engine.fileManager, to, text) ? OK : OTHER_ERROR;
    }

    // ---- fuzzy-match tables: rows of column values, saved as JSON (the .zcf context) when done

    @Implementation
    protected long voconCreateFuzzyMatchTable(long voconHandle, String name) {
        if (!engines.containsKey(voconHandle)) {
            return 0L;
        }
        final Table table = new Table();
        table.name = name;
        final long handle = next();
        tables.put(handle, table);
        // The engine that writes the table file is the one it was created on.
        tableEngines.put(handle, voconHandle);
        return handle;
    }

    private static final Map<Long, Long> tableEngines = new ConcurrentHashMap<Long, Long>();

    @Implementation
    protected int voconCreateFuzzyMatchColumn(long tableHandle, String name, int rebuild) {
        final Table table = tables.get(tableHandle);
        if (table == null) {
            return -1;
        }
        table.columns.add(name);
        table.flags.add(rebuild);
        return table.columns.size() - 1;
    }

    private static int addToColumn(long tableHandle, int column, Object value) {
        final Table table = tables.get(tableHandle);
        if (table == null || column < 0 || column >= table.columns.size()) {
            return ARGUMENT_ERROR;
        }
        try {
            table.row.put(table.columns.get(column), value);
        } catch (JSONException e) {
            return ARGUMENT_ERROR;
        }
        return OK;
    }

    @Implementation
    protected int voconAddIntegerToColumn(long columnHandle, int row, int value) {
        return addToColumn(columnHandle, row, value);
    }

    @Implementation
    protected int voconAddStringsToColumn(long columnHandle, int row, String[] value) {
        return addToColumn(columnHandle, row, new JSONArray(java.util.Arrays.asList(value)));
    }

    @Implementation
    protected int voconAddSpeakablesToColumn(long voconHandle, long columnHandle, int row, String[] value) {
        final Table table = tables.get(columnHandle);
        if (table == null || row < 0 || row >= table.flags.size() || (table.flags.get(row) & 1) == 0) {
            return ARGUMENT_ERROR;
        }
        return addToColumn(columnHandle, row, new JSONArray(java.util.Arrays.asList(value)));
    }

    @Implementation
    protected int voconCommitFuzzyMatchRow(long tableHandle) {
        final Table table = tables.get(tableHandle);
        if (table == null || table.row.length() == 0) {
            return ARGUMENT_ERROR;
        }
        table.rows.put(table.row);
        table.row = new JSONObject();
        return OK;
    }

    @Implementation
    protected int voconDestroyFuzzyMatchTable(long tableHandle) {
        final Table table = tables.remove(tableHandle);
        final Long engineHandle = tableEngines.remove(tableHandle);
        final Engine engine = (engineHandle == null) ? null : engines.get(engineHandle);
        if (table == null || engine == null) {
            return ARGUMENT_ERROR;
        }
        try {
            final JSONObject file = new JSONObject();
            final JSONArray speakable = new JSONArray();
            for (int i = 0; i < table.columns.size(); i++) {
                if ((table.flags.get(i) & 1) != 0) {
                    speakable.put(table.columns.get(i));
                }
            }
            file.put("speakable", speakable);
            file.put("rows", table.rows);
            return ShadowVoconSupport.write(engine.fileManager, table.name, file.toString()) ? OK : OTHER_ERROR;
        } catch (JSONException e) {
            return OTHER_ERROR;
        }
    }

    // ---- recognition

    @Implementation
    protected int voconStartRecognizing(long voconHandle, long[] contextsNatives, int freq, byte[] data, boolean isWuw) {
        final Engine engine = engines.get(voconHandle);
        if (engine == null) {
            return STATE_ERROR;
        }
        final List<Context> active = new ArrayList<Context>();
        for (long handle : contextsNatives) {
            final Context context = contexts.get(handle);
            if (context == null) {
                return ARGUMENT_ERROR;
            }
            active.add(context);
        }
        return start(engine, active, freq, isWuw);
    }

    @Implementation
    protected int voconStartEndpointing(long voconHandle, int freq, byte[] data, boolean isWuw) {
        final Engine engine = engines.get(voconHandle);
        return (engine == null) ? STATE_ERROR : start(engine, null, freq, isWuw);
    }

    @Implementation
    protected void voconCancelAsr(long voconHandle) {
        final Engine engine = engines.get(voconHandle);
        if (engine != null && engine.session != null) {
            // Does not wait: a pull waiting for audio ends when the caller ends the audio.
            engine.session.cancelled = true;
        }
    }

    @Implementation
    protected int voconStopRecognitionResults(long voconHandle) {
        return engines.containsKey(voconHandle) ? OK : STATE_ERROR;
    }

    private static int start(Engine engine, List<Context> active, int freq, boolean isWuw) {
        if (engine.session != null) {
            engine.session.cancel();
        }
        engine.session = new Session(engine, active, freq, isWuw);
        engine.session.start();
        return OK;
    }

    /** One recognition (contexts != null) or speech detection, on its own thread. */
    static final class Session extends Thread {
        private final Engine engine;
        private final List<Context> active;
        private final boolean isWuw;
        private final Speech speech;
        private volatile boolean cancelled;

        Session(Engine engine, List<Context> active, int freq, boolean isWuw) {
            super("vocon-stand-in");
            this.engine = engine;
            this.active = active;
            this.isWuw = isWuw;
            final Integer silence = engine.fxParams.get(PARAM_TSILENCE);
            final Integer leading = engine.fxParams.get(PARAM_TIMEOUT_LSILENCE);
            this.speech = new Speech(freq, silence != null ? silence : 400, leading != null ? leading : 0);
        }

        void cancel() {
            cancelled = true;
            if (Thread.currentThread() != this) {
                try {
                    join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void run() {
            final NativeVoconImpl.InputDeviceListener listener = engine.listener;
            final short[] buffer = new short[16384];
            boolean warned = false;
            listener.onStartAudio();
            while (!cancelled && !speech.ended && !speech.timedOut && listener.onHasAudio()) {
                final int n = listener.onGetAudio(buffer);
                final int events = speech.feed(buffer, n);
                listener.onProcessedAudio(speech.level);
                if (speech.clipped && !warned) {
                    warned = true;
                    listener.onAbnormalAudio(VoconWarning.Reason.OVERLOAD);
                }
                if ((events & 1) != 0) {
                    listener.onStartOfSpeech();
                }
                if ((events & 2) != 0) {
                    listener.onEndOfSpeech();
                }
            }
            listener.onStopAudio();
            if (cancelled) {
                listener.onCanceled();
                return;
            }
            if (speech.started && !speech.ended) {
                listener.onEndOfSpeech();
            }
            if (active == null) {
                return;
            }
            // One result per context; the wake-up phrases together give one.
            final List<Phrase> wakeup = new ArrayList<Phrase>();
            for (Context context : active) {
                final Integer n = context.params.get(PARAM_MAXNBEST);
                if (context.wakeupPhrase != null) {
                    final List<Item> items = new ArrayList<Item>();
                    items.add(new Item("wuw_X", null, 0));
                    wakeup.add(new Phrase(context.name + (isWuw ? "#wuw" : "#seamless"), items));
                } else if (context.rows != null) {
                    listener.onRecognitionResult(tableResult(context.rows));
                } else {
                    listener.onRecognitionResult(ShadowVoconSupport.nbestJson(
                            context.grammar.phrases(context.rules, new Slots(context)), speech, n != null ? n : 3));
                }
            }
            if (!wakeup.isEmpty()) {
                listener.onRecognitionResult(ShadowVoconSupport.nbestJson(wakeup, speech, 1));
            }
        }

        /** A fuzzy-match context answers its rows, picked like phrases. */
        private String tableResult(JSONArray table) {
            try {
                final List<JSONObject> rows = new ArrayList<JSONObject>();
                for (int i = 0; i < table.length(); i++) {
                    rows.add(table.getJSONObject(i));
                }
                final JSONArray interpretations = new JSONArray();
                final int first = speech.pick(rows.size());
                for (int i = 0; speech.started && first >= 0 && i < Math.min(3, rows.size()); i++) {
                    final JSONObject row = new JSONObject(rows.get((first + i) % rows.size()).toString());
                    row.put("_conf", speech.confidence() >> i);
                    interpretations.put(row);
                }
                final JSONObject result = new JSONObject();
                result.put("_resultType", "Table");
                result.put("_isSpeech", speech.started ? "yes" : "no");
                result.put("_interpretations", interpretations);
                return result.toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A slot of a context takes the words of the word class attached under its key, or a sub-context. */
    static final class Slots implements ShadowVoconSupport.SlotResolver {
        private final Context context;

        Slots(Context context) {
            this.context = context;
        }

        @Override
        public List<List<Item>> resolve(Bnf grammar, String ref, int depth) {
            final List<List<Item>> options = new ArrayList<List<Item>>();
            final String key = grammar.name + "#" + ref;
            final List<Object[]> members = context.wordClasses.containsKey(key)
                    ? wordClasses.get(context.wordClasses.get(key)) : null;
            if (members != null) {
                for (Object[] member : members) {
                    final List<Item> word = new ArrayList<Item>();
                    word.add(new Item((String) member[1], ref, (Integer) member[0]));
                    options.add(word);
                }
            }
            final Context sub = context.subContexts.containsKey(key) ? contexts.get(context.subContexts.get(key)) : null;
            if (sub != null && sub.grammar != null && sub.grammar.start != null) {
                options.addAll(sub.grammar.expand(sub.grammar.start, depth, new Slots(sub)));
            }
            return options;
        }
    }
}
