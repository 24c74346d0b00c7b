package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.file.FileManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the text-to-speech engine inside the native Vocalizer libraries (dmt_vex, dmt_vfa,
 * dmt_vocalizer), shared by their Robolectric shadows. Not the real engine: it "speaks" a tone.
 * <p>
 * Installed models are the files that the FileManager finds named
 * {@code <language>_<voice>_<male|female>_<kHz>khz_<model>.dat}, e.g. {@code enu_ava_female_22khz_full.dat}.
 * An engine is created for the first model (by file name) that matches the language, voice and kHz asked
 * for (empty or 0 matches any). Speaking makes 16-bit PCM at the model's rate: every character of the text
 * (tags of SSML input left out) lasts 60 ms at speed 100 (scaled by 100/speed); characters of words are a
 * tone of 220 Hz x pitch/100 with amplitude volume x 300, other characters are silence. It is delivered
 * synchronously in buffers of the length asked for, each with a marker (source position and length in the
 * text) for every word whose sound starts in it; the last buffer is flagged. A cancel stops it between
 * buffers.
 */
final class VocalizerEngineStandIn {
    static final int OK = 0;
    static final int FILE_ERROR = 3;
    static final int OTHER_ERROR = 4;

    /** Receives one native output buffer. */
    interface Output {
        void buffer(short[] samples, long[] markers, boolean last);
    }

    private static final Pattern MODEL_FILE = Pattern.compile("([a-z]+)_([a-z-]+)_(male|female)_(\\d+)khz_(\\w+)\\.dat");
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}']+");
    private static final AtomicLong HANDLES = new AtomicLong(1);
    private static final Map<Long, VocalizerEngineStandIn> ENGINES = new ConcurrentHashMap<>();
    private static final Map<Long, int[]> MARKERS = new ConcurrentHashMap<>();

    /** Samples made by the last speak call, for tests that check nothing is lost on the way. */
    static volatile int lastSpokenSamples;

    final int frequencyKhz;
    final Object listener;
    private volatile boolean canceled;

    private VocalizerEngineStandIn(int frequencyKhz, Object listener) {
        this.frequencyKhz = frequencyKhz;
        this.listener = listener;
    }

    static int listModels(FileManager fileManager, List<VocalizerModelJni> models) {
        String[] files = fileManager.findFiles(MODEL_FILE);
        if (files != null) {
            Arrays.sort(files);
            for (String file : files) {
                Matcher m = MODEL_FILE.matcher(file);
                if (m.matches()) {
                    models.add(new VocalizerModelJni(m.group(1), m.group(2), m.group(3), Integer.parseInt(m.group(4)), m.group(5)));
                }
            }
        }
        return OK;
    }

    static int create(long[] handle, FileManager fileManager, String language, String voice, int frequencyKhz, Object listener) {
        List<VocalizerModelJni> models = new ArrayList<>();
        listModels(fileManager, models);
        for (VocalizerModelJni model : models) {
            if ((language == null || language.isEmpty() || language.equalsIgnoreCase(model.language))
                    && (voice == null || voice.isEmpty() || voice.equalsIgnoreCase(model.voice))
                    && (frequencyKhz == 0 || frequencyKhz == model.frequency)) {
                handle[0] = HANDLES.getAndIncrement();
                ENGINES.put(handle[0], new VocalizerEngineStandIn(model.frequency, listener));
                return OK;
            }
        }
        return FILE_ERROR;
    }

    static VocalizerEngineStandIn get(long handle) {
        return ENGINES.get(handle);
    }

    static void destroy(long handle) {
        ENGINES.remove(handle);
    }

    static int loadResource(long handle, long[] resHandle) {
        if (get(handle) == null) {
            return OTHER_ERROR;
        }
        resHandle[0] = HANDLES.getAndIncrement();
        return OK;
    }

    static int markerValue(long marker, int type) {
        int[] value = MARKERS.remove(marker * 16 + type);
        return value == null ? 0 : value[0];
    }

    void cancel() {
        canceled = true;
    }

    int sampleRate() {
        switch (frequencyKhz) {
            case 8: return 8000;
            case 11: return 11025;
            case 16: return 16000;
            default: return 22050;
        }
    }

    int speak(String text, boolean markup, int speed, int pitch, int volume, int bufferMs, Output out) {
        canceled = false;
        int rate = sampleRate();
        int perChar = rate * 60 / 1000 * 100 / Math.max(speed, 1);
        char[] spoken = text.toCharArray();
        if (markup) {
            // tags make no sound: mark them with 0
            for (int i = 0, depth = 0; i < spoken.length; i++) {
                if (spoken[i] == '<') depth++;
                if (depth > 0) {
                    if (spoken[i] == '>') depth--;
                    spoken[i] = 0;
                }
            }
        }
        boolean[] inWord = new boolean[spoken.length];
        List<int[]> words = new ArrayList<>();
        Matcher m = WORD.matcher(new String(spoken).replace('\0', ' '));
        while (m.find()) {
            words.add(new int[]{m.start(), m.end() - m.start(), 0});
            for (int i = m.start(); i < m.end(); i++) inWord[i] = true;
        }
        short[] pcm = new short[spoken.length * perChar];
        int n = 0;
        double step = 2 * Math.PI * 220 * pitch / 100.0 / rate;
        for (int i = 0, w = 0; i < spoken.length; i++) {
            if (spoken[i] == 0) continue;
            if (w < words.size() && words.get(w)[0] == i) words.get(w++)[2] = n;
            for (int k = 0; k < perChar; k++, n++) {
                pcm[n] = inWord[i] ? (short) (volume * 300 * Math.sin(step * n)) : 0;
            }
        }
        lastSpokenSamples = n;
        int bufLen = Math.max(1, rate * bufferMs / 1000);
        int off = 0;
        int w = 0;
        do {
            if (canceled) {
                return OK;
            }
            int len = Math.min(bufLen, n - off);
            List<Long> marks = new ArrayList<>();
            while (w < words.size() && words.get(w)[2] < off + len) {
                long h = HANDLES.getAndIncrement();
                MARKERS.put(h * 16 + 2, new int[]{words.get(w)[0]});
                MARKERS.put(h * 16 + 3, new int[]{words.get(w)[1]});
                marks.add(h);
                w++;
            }
            short[] buf = null;
            if (len > 0) {
                buf = new short[len];
                System.arraycopy(pcm, off, buf, 0, len);
            }
            long[] markers = new long[marks.size()];
            for (int i = 0; i < markers.length; i++) markers[i] = marks.get(i);
            off += len;
            out.buffer(buf, markers, off >= n);
        } while (off < n);
        return OK;
    }
}
