/*
 * Results here depend only on how long each speech burst lasts and on the order of the built
 * vocabulary, never on what the audio says, so the same timing of loud and quiet audio always
 * gives the same text, unlike a real dictation engine, whose results follow the spoken words.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native libraries mrec, textproc, server and dmt_edr: a Robolectric shadow of
 * edrJNI's native methods. A plain, deterministic dictation engine; handles come from a counter.
 * init needs the setting "datapack.path" naming an installed datapack folder (one holding
 * version.txt) and takes "log.level" (1 fatal .. 6 trace) for the messages sent to the registered
 * ILogListener; settings given at the start of a recognition are accepted and not used. The
 * vocabulary is the words and contact names of the word sets registered and then built, in build
 * order. Recognition cuts the pushed audio (16 kHz) into 20 ms frames, a frame being speech when
 * its RMS reaches 500; speech frames form bursts, ended by 200 ms of silence. Each burst picks a
 * word by its length: index (frames - 1) / 5 (one word per 100 ms step), modulo the vocabulary
 * size. stopRecognition reports a RESULTS event with up to three choices (choice k takes each
 * burst's word k places further on), then END_OF_RECOGNITION; every push reports an
 * AUDIO_SAMPLE_INFORMATION event with the chunk's power in dBFS. A finished recognition with speech
 * counts in the speaker profile, which resetSpeakerProfile clears. A sleeping engine refuses to
 * start, reset or sleep again until woken; during a recognition the word sets, the profile and
 * sleep are refused (INVALID_IN_CURRENT_STATE).
 */
@Implements(edrJNI.class)
public class ShadowEdrJNI {

    static final String DATAPACK_PATH = "datapack.path";
    static final int FRAME = 320;
    static final int SPEECH_RMS = 500;
    static final int GAP_FRAMES = 10;
    static final int FRAMES_PER_WORD = 5;
    static final int MAX_CHOICES = 3;

    private static final Map<Long, Object> handles = new HashMap<Long, Object>();
    private static long nextHandle = 1;
    private static ILogListener logListener;

    @Resetter
    public static void reset() {
        synchronized (handles) {
            handles.clear();
            logListener = null;
        }
    }

    static final class Words {
        String id;
        long options;
        final List<String> entries = new ArrayList<String>();

        Words copy() {
            Words w = new Words();
            w.id = id;
            w.options = options;
            w.entries.addAll(entries);
            return w;
        }
    }

    static final class EventData {
        final EDRRecognizerEvent type;
        final List<String> results;
        final float power;

        EventData(EDRRecognizerEvent type, List<String> results, float power) {
            this.type = type;
            this.results = results;
            this.power = power;
        }
    }

    static final class Engine {
        boolean initialized;
        boolean recognizing;
        boolean sleeping;
        int logLevel = 5;
        int profileUtterances;
        final Map<String, Words> registered = new LinkedHashMap<String, Words>();
        final List<String> built = new ArrayList<String>();
        IDictationRecognizerListener listener;
        short[] pending = new short[0];
        final List<Integer> bursts = new ArrayList<Integer>();
        int burstFrames;
        int silentFrames;
    }

    private static long newHandle(Object o) {
        synchronized (handles) {
            long h = nextHandle++;
            handles.put(h, o);
            return h;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(long ptr, Class<T> type) {
        synchronized (handles) {
            Object o = handles.get(ptr);
            return type.isInstance(o) ? (T) o : null;
        }
    }

    private static int destroy(long ptr) {
        synchronized (handles) {
            return handles.remove(ptr) != null ? ok() : code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
    }

    private static int code(EDRReturnCode c) {
        return c.enumToInt();
    }

    private static int ok() {
        return code(EDRReturnCode.EDRRETURNCODE_SUCCESS);
    }

    private static void log(Engine e, EDRLogLevel level, String message) {
        ILogListener l;
        synchronized (handles) {
            l = logListener;
        }
        if (l != null && level.enumToInt() <= e.logLevel) {
            l.log("S2", level.enumToInt(), message);
        }
    }

    // ---- creation

    @Implementation
    protected static int createStringArray(StringArray a) {
        a.setCPtr(newHandle(new ArrayList<String>()));
        return ok();
    }

    @Implementation
    protected static int createStringMap(StringMap m) {
        m.setCPtr(newHandle(new LinkedHashMap<String, String>()));
        return ok();
    }

    @Implementation
    protected static int createDictationRecognizer(DictationRecognizer r) {
        r.setCPtr(newHandle(new Engine()));
        return ok();
    }

    @Implementation
    protected static int createWordSetContact(WordSetContact w) {
        w.setCPtr(newHandle(new Words()));
        return ok();
    }

    @Implementation
    protected static int createWordSetDefault(WordSetDefault w) {
        w.setCPtr(newHandle(new Words()));
        return ok();
    }

    @Implementation
    protected static void EDRRegisterLogCallback(ILogListener listener) {
        synchronized (handles) {
            logListener = listener;
        }
    }

    @Implementation
    protected static int JNIEDRReturnCodeToString(int code, StringBuffer out) {
        for (EDRReturnCode c : EDRReturnCode.values()) {
            if (c.enumToInt() == code) {
                out.append(c.name().substring("EDRRETURNCODE_".length()).toLowerCase().replace('_', ' '));
                return ok();
            }
        }
        return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
    }

    // ---- string map and array

    @Implementation
    protected static int StringMap_destroy(long p, StringMap m) {
        return destroy(p);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> map(long p) {
        return get(p, Map.class);
    }

    @SuppressWarnings("unchecked")
    private static List<String> array(long p) {
        return get(p, List.class);
    }

    @Implementation
    protected static int StringMap_getValueForKey(long p, StringMap m, String key, StringBuffer out) {
        Map<String, String> map = map(p);
        if (map == null || !map.containsKey(key)) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_KEY);
        }
        out.append(map.get(key));
        return ok();
    }

    @Implementation
    protected static int StringMap_setValueForKey(long p, StringMap m, String key, String value) {
        Map<String, String> map = map(p);
        if (map == null || key == null || value == null) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
        map.put(key, value);
        return ok();
    }

    @Implementation
    protected static int StringMap_removeKeyValue(long p, StringMap m, String key) {
        Map<String, String> map = map(p);
        if (map == null || map.remove(key) == null) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_KEY);
        }
        return ok();
    }

    @Implementation
    protected static int StringArray_destroy(long p, StringArray a) {
        return destroy(p);
    }

    @Implementation
    protected static int StringArray_getSize(long p, StringArray a, MutableInteger size) {
        List<String> list = array(p);
        if (list == null) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
        size.setValue(list.size());
        return ok();
    }

    @Implementation
    protected static int StringArray_getStringAtIndex(long p, StringArray a, int index, StringBuffer out) {
        List<String> list = array(p);
        if (list == null || index < 0 || index >= list.size()) {
            return code(EDRReturnCode.EDRRETURNCODE_NOT_IN_VALID_RANGE);
        }
        out.append(list.get(index));
        return ok();
    }

    @Implementation
    protected static int StringArray_push(long p, StringArray a, String value) {
        List<String> list = array(p);
        if (list == null || value == null) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
        list.add(value);
        return ok();
    }

    @Implementation
    protected static int StringArray_clear(long p, StringArray a) {
        List<String> list = array(p);
        if (list == null) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
        list.clear();
        return ok();
    }

    // ---- word sets

    @Implementation
    protected static int WordSet_destroy(long p, WordSet w) {
        return destroy(p);
    }

    @Implementation
    protected static int WordSet_init(long p, WordSet w, String id, long options) {
        Words words = get(p, Words.class);
        if (words == null || id == null || id.length() == 0) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
        words.id = id;
        words.options = options;
        return ok();
    }

    @Implementation
    protected static int WordSet_getId(long p, WordSet w, StringBuffer out) {
        Words words = get(p, Words.class);
        if (words == null || words.id == null) {
            return code(EDRReturnCode.EDRRETURNCODE_NOT_INITIALIZED);
        }
        out.append(words.id);
        return ok();
    }

    @Implementation
    protected static int WordSet_getOptions(long p, WordSet w, MutableInteger options) {
        Words words = get(p, Words.class);
        if (words == null || words.id == null) {
            return code(EDRReturnCode.EDRRETURNCODE_NOT_INITIALIZED);
        }
        options.setValue((int) words.options);
        return ok();
    }

    @Implementation
    protected static int WordSet_clear(long p, WordSet w) {
        Words words = get(p, Words.class);
        if (words == null) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
        words.entries.clear();
        return ok();
    }

    private static int addEntry(long p, String entry) {
        Words words = get(p, Words.class);
        String text = entry == null ? "" : entry.trim().replaceAll("\\s+", " ");
        if (words == null || text.length() == 0) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
        words.entries.add(text);
        return ok();
    }

    @Implementation
    protected static int WordSetContact_addContact(long p, WordSetContact w, String fullName, String firstName, String lastName, String middleName, String additionalInfo) {
        return addEntry(p, fullName);
    }

    @Implementation
    protected static int WordSetDefault_addItem(long p, WordSetDefault w, String item) {
        return addEntry(p, item);
    }

    // ---- recognizer

    @Implementation
    protected static int DictationRecognizer_destroy(long p, DictationRecognizer r) {
        return destroy(p);
    }

    private static Engine engine(long p) {
        return get(p, Engine.class);
    }

    @Implementation
    protected static int DictationRecognizer_init(long p, DictationRecognizer r, long settingsPtr, StringMap settings) {
        Engine e = engine(p);
        Map<String, String> map = map(settingsPtr);
        if (e == null || map == null) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
        synchronized (e) {
            if (e.initialized) {
                return code(EDRReturnCode.EDRRETURNCODE_INVALID_IN_CURRENT_STATE);
            }
            if (map.containsKey("log.level")) {
                try {
                    e.logLevel = Integer.parseInt(map.get("log.level").trim());
                } catch (NumberFormatException x) {
                    e.logLevel = -1;
                }
                if (e.logLevel < 1 || e.logLevel > 6) {
                    return code(EDRReturnCode.EDRRETURNCODE_INVALID_VALUE);
                }
            }
            String path = map.get(DATAPACK_PATH);
            if (path == null) {
                return code(EDRReturnCode.EDRRETURNCODE_INVALID_SETTING);
            }
            String version;
            try {
                version = new String(Files.readAllBytes(new File(path, "version.txt").toPath()), StandardCharsets.US_ASCII).trim();
            } catch (IOException x) {
                log(e, EDRLogLevel.EDRLOGLEVEL_ERROR, "No datapack at '" + path + "'");
                return code(EDRReturnCode.EDRRETURNCODE_COULD_NOT_OPEN_FILE);
            }
            e.initialized = true;
            log(e, EDRLogLevel.EDRLOGLEVEL_INFO, "Datapack '" + path + "' version " + version + " loaded");
            return ok();
        }
    }

    @Implementation
    protected static int DictationRecognizer_finish(long p, DictationRecognizer r) {
        Engine e = engine(p);
        if (e == null) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
        synchronized (e) {
            if (!e.initialized) {
                return code(EDRReturnCode.EDRRETURNCODE_NOT_INITIALIZED);
            }
            e.initialized = false;
            e.recognizing = false;
            e.sleeping = false;
            e.listener = null;
            e.registered.clear();
            e.built.clear();
            return ok();
        }
    }

    /** Engine in a state where it may take a command, or the code that refuses it. */
    private static int check(Engine e, boolean idleNeeded) {
        if (e == null) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
        if (!e.initialized) {
            return code(EDRReturnCode.EDRRETURNCODE_NOT_INITIALIZED);
        }
        if (idleNeeded && (e.recognizing || e.sleeping)) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_IN_CURRENT_STATE);
        }
        return ok();
    }

    @Implementation
    protected static int DictationRecognizer_startRecognition__JNI_0(long p, DictationRecognizer r, IDictationRecognizerListener listener) {
        Engine e = engine(p);
        int c = check(e, true);
        if (c != ok()) {
            return c;
        }
        if (listener == null) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
        synchronized (e) {
            e.recognizing = true;
            e.listener = listener;
            e.pending = new short[0];
            e.bursts.clear();
            e.burstFrames = 0;
            e.silentFrames = 0;
        }
        log(e, EDRLogLevel.EDRLOGLEVEL_DEBUG, "Recognition started");
        return ok();
    }

    @Implementation
    protected static int DictationRecognizer_startRecognition__JNI_1(long p, DictationRecognizer r, long settingsPtr, StringMap settings, IDictationRecognizerListener listener) {
        Map<String, String> map = map(settingsPtr);
        if (map == null) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
        return DictationRecognizer_startRecognition__JNI_0(p, r, listener);
    }

    @Implementation
    protected static int DictationRecognizer_pushAudio(long p, DictationRecognizer r, byte[] audio) {
        short[] samples = new short[audio == null ? 0 : audio.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((audio[2 * i] & 0xff) | (audio[2 * i + 1] << 8));
        }
        return JNIPushShortAudio(p, r, samples);
    }

    @Implementation
    protected static int JNIPushShortAudio(long p, DictationRecognizer r, short[] audio) {
        Engine e = engine(p);
        int c = check(e, false);
        if (c != ok()) {
            return c;
        }
        if (audio == null) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
        IDictationRecognizerListener listener;
        synchronized (e) {
            if (!e.recognizing) {
                return code(EDRReturnCode.EDRRETURNCODE_AUDIO_DATA_DISCARDED);
            }
            listener = e.listener;
            short[] all = new short[e.pending.length + audio.length];
            System.arraycopy(e.pending, 0, all, 0, e.pending.length);
            System.arraycopy(audio, 0, all, e.pending.length, audio.length);
            int n = all.length / FRAME;
            for (int f = 0; f < n; f++) {
                if (rms(all, f * FRAME, FRAME) >= SPEECH_RMS) {
                    e.burstFrames++;
                    e.silentFrames = 0;
                } else if (e.burstFrames > 0 && ++e.silentFrames >= GAP_FRAMES) {
                    e.bursts.add(e.burstFrames);
                    e.burstFrames = 0;
                    e.silentFrames = 0;
                }
            }
            e.pending = new short[all.length - n * FRAME];
            System.arraycopy(all, n * FRAME, e.pending, 0, e.pending.length);
        }
        double level = rms(audio, 0, audio.length);
        float power = level <= 0 ? -96f : (float) Math.max(-96.0, 20.0 * Math.log10(level / 32768.0));
        deliver(listener, new EventData(EDRRecognizerEvent.EDRRECOGNIZEREVENT_AUDIO_SAMPLE_INFORMATION, null, power));
        return ok();
    }

    private static double rms(short[] s, int from, int len) {
        if (len == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = from; i < from + len; i++) {
            sum += (double) s[i] * s[i];
        }
        return Math.sqrt(sum / len);
    }

    @Implementation
    protected static int DictationRecognizer_stopRecognition(long p, DictationRecognizer r) {
        Engine e = engine(p);
        int c = check(e, false);
        if (c != ok()) {
            return c;
        }
        IDictationRecognizerListener listener;
        List<String> choices;
        synchronized (e) {
            if (!e.recognizing) {
                return code(EDRReturnCode.EDRRETURNCODE_INVALID_IN_CURRENT_STATE);
            }
            if (e.burstFrames > 0) {
                e.bursts.add(e.burstFrames);
            }
            choices = choices(e);
            if (!e.bursts.isEmpty()) {
                e.profileUtterances++;
            }
            listener = e.listener;
            e.recognizing = false;
            e.listener = null;
        }
        log(e, EDRLogLevel.EDRLOGLEVEL_DEBUG, "Recognition stopped, " + choices.size() + " choices");
        if (!choices.isEmpty()) {
            deliver(listener, new EventData(EDRRecognizerEvent.EDRRECOGNIZEREVENT_RESULTS, choices, 0f));
        }
        deliver(listener, new EventData(EDRRecognizerEvent.EDRRECOGNIZEREVENT_END_OF_RECOGNITION, null, 0f));
        return ok();
    }

    private static List<String> choices(Engine e) {
        LinkedHashSet<String> vocabulary = new LinkedHashSet<String>();
        for (String id : e.built) {
            vocabulary.addAll(e.registered.get(id).entries);
        }
        List<String> words = new ArrayList<String>(vocabulary);
        LinkedHashSet<String> choices = new LinkedHashSet<String>();
        if (words.isEmpty() || e.bursts.isEmpty()) {
            return new ArrayList<String>();
        }
        for (int k = 0; k < Math.min(MAX_CHOICES, words.size()); k++) {
            StringBuilder text = new StringBuilder();
            for (int frames : e.bursts) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(words.get(((frames - 1) / FRAMES_PER_WORD + k) % words.size()));
            }
            choices.add(text.toString());
        }
        return new ArrayList<String>(choices);
    }

    private static void deliver(IDictationRecognizerListener listener, EventData data) {
        if (listener == null) {
            return;
        }
        long h = newHandle(data);
        try {
            if (data.type == EDRRecognizerEvent.EDRRECOGNIZEREVENT_RESULTS) {
                listener.eventCallback(new EventResults(h, false));
            } else if (data.type == EDRRecognizerEvent.EDRRECOGNIZEREVENT_AUDIO_SAMPLE_INFORMATION) {
                listener.eventCallback(new EventAudioSampleInfo(h, false));
            } else {
                listener.eventCallback(new Event(h, false));
            }
        } finally {
            destroy(h);
        }
    }

    @Implementation
    protected static int DictationRecognizer_cancelRecognition(long p, DictationRecognizer r) {
        Engine e = engine(p);
        int c = check(e, false);
        if (c != ok()) {
            return c;
        }
        synchronized (e) {
            if (!e.recognizing) {
                return code(EDRReturnCode.EDRRETURNCODE_INVALID_IN_CURRENT_STATE);
            }
            e.recognizing = false;
            e.listener = null;
        }
        return ok();
    }

    @Implementation
    protected static int DictationRecognizer_resetSpeakerProfile(long p, DictationRecognizer r) {
        Engine e = engine(p);
        int c = check(e, true);
        if (c != ok()) {
            return c;
        }
        synchronized (e) {
            log(e, EDRLogLevel.EDRLOGLEVEL_INFO, "Speaker profile of " + e.profileUtterances + " utterances reset");
            e.profileUtterances = 0;
        }
        return ok();
    }

    @Implementation
    protected static int DictationRecognizer_registerWordSet(long p, DictationRecognizer r, long wordSetPtr, WordSet wordSet) {
        Engine e = engine(p);
        int c = check(e, false);
        if (c != ok()) {
            return c;
        }
        Words words = get(wordSetPtr, Words.class);
        if (words == null || words.id == null) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
        synchronized (e) {
            if (e.recognizing) {
                return code(EDRReturnCode.EDRRETURNCODE_INVALID_IN_CURRENT_STATE);
            }
            if (e.registered.containsKey(words.id)) {
                return code(EDRReturnCode.EDRRETURNCODE_WORDSET_ALREADY_REGISTERED);
            }
            // The engine keeps its own copy: the caller deletes the word set after registering.
            e.registered.put(words.id, words.copy());
            return ok();
        }
    }

    @Implementation
    protected static int DictationRecognizer_unregisterWordSet(long p, DictationRecognizer r, String id) {
        Engine e = engine(p);
        int c = check(e, false);
        if (c != ok()) {
            return c;
        }
        synchronized (e) {
            if (e.recognizing) {
                return code(EDRReturnCode.EDRRETURNCODE_INVALID_IN_CURRENT_STATE);
            }
            if (e.registered.remove(id) == null) {
                return code(EDRReturnCode.EDRRETURNCODE_WORDSET_NOT_REGISTERED);
            }
            e.built.remove(id);
            return ok();
        }
    }

    @Implementation
    protected static int DictationRecognizer_getRegisteredWordSets(long p, DictationRecognizer r, long arrayPtr, StringArray ids) {
        Engine e = engine(p);
        List<String> list = array(arrayPtr);
        int c = check(e, false);
        if (c != ok()) {
            return c;
        }
        if (list == null) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
        synchronized (e) {
            list.clear();
            list.addAll(e.registered.keySet());
            return ok();
        }
    }

    @Implementation
    protected static int DictationRecognizer_buildWordSets(long p, DictationRecognizer r, long arrayPtr, StringArray ids) {
        Engine e = engine(p);
        List<String> list = array(arrayPtr);
        int c = check(e, false);
        if (c != ok()) {
            return c;
        }
        if (list == null) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
        int count = 0;
        synchronized (e) {
            if (e.recognizing) {
                return code(EDRReturnCode.EDRRETURNCODE_INVALID_IN_CURRENT_STATE);
            }
            for (String id : list) {
                if (!e.registered.containsKey(id)) {
                    return code(EDRReturnCode.EDRRETURNCODE_WORDSET_NOT_REGISTERED);
                }
            }
            e.built.clear();
            e.built.addAll(list);
            for (String id : list) {
                count += e.registered.get(id).entries.size();
            }
        }
        log(e, EDRLogLevel.EDRLOGLEVEL_INFO, "Built " + list.size() + " word sets, " + count + " entries");
        return ok();
    }

    @Implementation
    protected static int DictationRecognizer_unbuildWordSets(long p, DictationRecognizer r) {
        Engine e = engine(p);
        int c = check(e, false);
        if (c != ok()) {
            return c;
        }
        synchronized (e) {
            if (e.recognizing) {
                return code(EDRReturnCode.EDRRETURNCODE_INVALID_IN_CURRENT_STATE);
            }
            e.built.clear();
            return ok();
        }
    }

    @Implementation
    protected static int DictationRecognizer_sleep(long p, DictationRecognizer r) {
        Engine e = engine(p);
        int c = check(e, true);
        if (c != ok()) {
            return c;
        }
        synchronized (e) {
            e.sleeping = true;
            return ok();
        }
    }

    @Implementation
    protected static int DictationRecognizer_wake(long p, DictationRecognizer r) {
        Engine e = engine(p);
        int c = check(e, false);
        if (c != ok()) {
            return c;
        }
        synchronized (e) {
            if (!e.sleeping) {
                return code(EDRReturnCode.EDRRETURNCODE_INVALID_IN_CURRENT_STATE);
            }
            e.sleeping = false;
            return ok();
        }
    }

    // ---- events

    @Implementation
    protected static int Event_getType(long p, Event event, EDRMutableRecognizerEvent type) {
        EventData d = get(p, EventData.class);
        if (d == null) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
        type.setValue(d.type.enumToInt());
        return ok();
    }

    @Implementation
    protected static long EventAudioSampleInfo_JNIUpcast(long p) {
        return p;
    }

    @Implementation
    protected static long EventResults_JNIUpcast(long p) {
        return p;
    }

    @Implementation
    protected static int EventAudioSampleInfo_getPowerdBFS(long p, EventAudioSampleInfo event, MutableFloat power) {
        EventData d = get(p, EventData.class);
        if (d == null || d.type != EDRRecognizerEvent.EDRRECOGNIZEREVENT_AUDIO_SAMPLE_INFORMATION) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
        power.setValue(d.power);
        return ok();
    }

    @Implementation
    protected static int EventResults_getResults(long p, EventResults event, StringArray results) {
        EventData d = get(p, EventData.class);
        List<String> list = array(StringArray.getCPtr(results));
        if (d == null || d.results == null || list == null) {
            return code(EDRReturnCode.EDRRETURNCODE_INVALID_PARAMETER);
        }
        list.clear();
        list.addAll(d.results);
        return ok();
    }
}
