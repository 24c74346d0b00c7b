package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.file.FileManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the native library dmt_nvsl: a Robolectric shadow of NativeNVSLImpl's native
 * methods. A plain, deterministic engine working on 16 kHz PCM pulled through the
 * InputDeviceListener. The audio is cut into 20 ms frames; a frame is speech when its RMS is at
 * least 300. Its statistics: pitch (from the zero-crossing rate of the speech frames), level (their
 * mean RMS), speech intervals, SNR (speech power over the power of the quietest tenth of the
 * frames) and saturation. A voiceprint (.svm) is the pitch, level and frame count of its enrolment
 * audio, as text; adaptation merges the new audio into it, weighted by frames. A voiceprint scores
 * 100 less half its pitch distance (Hz) less twice its level distance (dB) from the test audio; the
 * mapped score is (raw - falseMean) / falseStd, both limited to 0..100; gender is F from 165 Hz. The
 * language ID file lists one language a line, "code pitchHz description"; a language scores 100
 * less half its pitch distance. Partial results come every maxAudioDurationMS of audio once there is
 * speech, then the final one (no speaker and no language without speech). The audio check compares the audio with the NVSLConfig limits; the consistency check
 * fails when the pitches of the files differ by more than 20%. Start calls run to their end on the
 * caller's thread; nvslCancel (from another thread) ends the one running.
 */
@Implements(NativeNVSLImpl.class)
public class ShadowNativeNVSLImpl {
    static final int RATE = 16000;
    static final int FRAME = 320;
    static final int SPEECH_RMS = 300;
    static final int BUFFER = 1600;

    static final class Engine {
        final FileManager files;
        final NVSLConfig config;
        final NativeNVSLImpl.InputDeviceListener listener;
        final List<String[]> languages = new ArrayList<String[]>();
        volatile boolean canceled;

        Engine(FileManager files, NVSLConfig config, NativeNVSLImpl.InputDeviceListener listener) {
            this.files = files;
            this.config = config;
            this.listener = listener;
        }
    }

    private static final Map<Long, Engine> engines = new HashMap<Long, Engine>();
    private static long nextHandle = 1;
    static boolean verbose;

    @Resetter
    public static void reset() {
        synchronized (engines) {
            engines.clear();
        }
        verbose = false;
    }

    private static Engine engine(long handle) {
        synchronized (engines) {
            return engines.get(handle);
        }
    }

    @Implementation
    protected int nvslCreate(long[] handle, FileManager fileManager, NVSLConfig config,
            NativeNVSLImpl.InputDeviceListener inputListener) {
        if (!fileManager.exists(config.xmlConfFile) || !fileManager.exists(config.speakerIdFile)) {
            return NativeNVSLImpl.Status.FILE_ERROR;
        }
        Engine e = new Engine(fileManager, config, inputListener);
        if (config.isLangID()) {
            List<String> lines = readLines(fileManager, config.languageIdFile);
            if (lines == null) {
                return NativeNVSLImpl.Status.FILE_ERROR;
            }
            for (String line : lines) {
                String[] parts = line.trim().split("\\s+", 3);
                if (parts.length < 3) {
                    return NativeNVSLImpl.Status.CONF_ERROR;
                }
                e.languages.add(parts);
            }
        }
        synchronized (engines) {
            handle[0] = nextHandle++;
            engines.put(handle[0], e);
        }
        return NativeNVSLImpl.Status.OK;
    }

    @Implementation
    protected void nvslDestroy(long handle) {
        synchronized (engines) {
            engines.remove(handle);
        }
    }

    @Implementation
    protected void nvslCancel(long handle) {
        Engine e = engine(handle);
        if (e != null) {
            e.canceled = true;
        }
    }

    @Implementation
    protected void nvslEnableVerboseLogging(boolean enable) {
        verbose = enable;
    }

    @Implementation
    protected int nvslStartAudioCheck(long handle, int minLeadingSilenceMS, int timeout) {
        Engine e = start(handle);
        if (e == null) {
            return NativeNVSLImpl.Status.HANDLE_ERROR;
        }
        Audio audio = pull(e, "audio", timeout, 0, null);
        if (audio == null) {
            return NativeNVSLImpl.Status.OTHER_ERROR;
        }
        Stats s = new Stats(audio.samples, audio.length);
        int reason = check(e.config, s);
        e.listener.onProcessedAudio(s.info(s.seconds, reason));
        return reason == 0 ? NativeNVSLImpl.Status.OK : NativeNVSLImpl.Status.AUDIO_ERROR;
    }

    @Implementation
    protected int nvslStartCheckConsistency(long handle, String[] audiofiles, int timeout) {
        Engine e = start(handle);
        if (e == null) {
            return NativeNVSLImpl.Status.HANDLE_ERROR;
        }
        float low = Float.MAX_VALUE;
        float high = 0;
        for (String file : audiofiles) {
            Audio audio = pull(e, file, timeout, 0, null);
            if (audio == null) {
                return NativeNVSLImpl.Status.OTHER_ERROR;
            }
            Stats s = new Stats(audio.samples, audio.length);
            if (s.speechFrames == 0) {
                return NativeNVSLImpl.Status.AUDIO_ERROR;
            }
            low = Math.min(low, s.pitch);
            high = Math.max(high, s.pitch);
        }
        return high - low > 0.2f * high ? NativeNVSLImpl.Status.AUDIO_ERROR : NativeNVSLImpl.Status.OK;
    }

    @Implementation
    protected int nvslStartEnrolling(long handle, String vp, String[] audiofiles, int noiseOption) {
        Engine e = start(handle);
        if (e == null) {
            return NativeNVSLImpl.Status.HANDLE_ERROR;
        }
        float[] print = new float[3];
        for (String file : audiofiles) {
            Audio audio = pull(e, file, 0, 0, null);
            if (audio == null) {
                return NativeNVSLImpl.Status.OTHER_ERROR;
            }
            merge(print, new Stats(audio.samples, audio.length));
        }
        if (print[2] == 0) {
            return NativeNVSLImpl.Status.AUDIO_ERROR;
        }
        return write(e.files, vp, print);
    }

    @Implementation
    protected int nvslStartAdapting(long handle, String inputVp, String outputVp, int timeout) {
        Engine e = start(handle);
        if (e == null) {
            return NativeNVSLImpl.Status.HANDLE_ERROR;
        }
        float[] print = read(e.files, inputVp);
        if (print == null) {
            return NativeNVSLImpl.Status.FILE_ERROR;
        }
        Audio audio = pull(e, outputVp, timeout, 0, null);
        if (audio == null) {
            return NativeNVSLImpl.Status.OTHER_ERROR;
        }
        Stats s = new Stats(audio.samples, audio.length);
        if (s.speechFrames == 0) {
            return NativeNVSLImpl.Status.AUDIO_ERROR;
        }
        merge(print, s);
        return write(e.files, outputVp, print);
    }

    @Implementation
    protected int nvslStartIdentifying(long handle, final String[] vps, int numSpeakers, int maxAudioDurationMS,
            boolean refineSegments, int noiseOption) {
        final Engine e = start(handle);
        if (e == null) {
            return NativeNVSLImpl.Status.HANDLE_ERROR;
        }
        final List<float[]> prints = new ArrayList<float[]>();
        for (String vp : vps) {
            float[] print = read(e.files, vp);
            if (print == null) {
                return NativeNVSLImpl.Status.FILE_ERROR;
            }
            prints.add(print);
        }
        Result result = new Result() {
            @Override
            public void report(Stats s, boolean last) {
                ResultJni r = new ResultJni(last);
                if (s.speechFrames > 0) {
                    r.addSpeakers(1);
                    r.setGenderResult(0, s.pitch >= 165 ? 'F' : 'M', (int) Math.min(100, Math.abs(s.pitch - 165)));
                    Integer[] order = new Integer[prints.size()];
                    int[] raw = new int[prints.size()];
                    for (int i = 0; i < order.length; i++) {
                        order[i] = i;
                        float[] p = prints.get(i);
                        double db = 20 * Math.log10(Math.max(1, s.level) / Math.max(1, p[1]));
                        raw[i] = limit(100 - Math.abs(s.pitch - p[0]) / 2 - 2 * Math.abs(db));
                    }
                    final int[] scores = raw;
                    Arrays.sort(order, (a, b) -> scores[b] - scores[a]);
                    for (int i : order) {
                        int mapped = limit((raw[i] - e.config.getFalseMean()) / e.config.getFalseStdDeviation());
                        r.addEntry(0, voiceId(vps[i]), raw[i], mapped);
                    }
                    for (float[] interval : s.intervals) {
                        r.addInterval(0, interval[0], interval[1]);
                    }
                }
                e.listener.onIdentificationResult(r);
            }
        };
        return pull(e, "audio", 0, maxAudioDurationMS, result) == null ? NativeNVSLImpl.Status.OTHER_ERROR
                : NativeNVSLImpl.Status.OK;
    }

    @Implementation
    protected int nvslStartDetectingLanuage(long handle, int audioDurationMS) {
        final Engine e = start(handle);
        if (e == null) {
            return NativeNVSLImpl.Status.HANDLE_ERROR;
        }
        if (e.languages.isEmpty()) {
            return NativeNVSLImpl.Status.CONF_ERROR;
        }
        Result result = new Result() {
            @Override
            public void report(Stats s, boolean last) {
                ResultJni r = new ResultJni(last);
                if (s.speechFrames > 0) {
                    List<String[]> ranked = new ArrayList<String[]>(e.languages);
                    final Stats stats = s;
                    ranked.sort((a, b) -> score(b, stats) - score(a, stats));
                    for (String[] language : ranked) {
                        r.addLanguage(language[0], language[2], score(language, s));
                    }
                }
                e.listener.onIdentificationResult(r);
            }
        };
        return pull(e, "audio", 0, audioDurationMS, result) == null ? NativeNVSLImpl.Status.OTHER_ERROR
                : NativeNVSLImpl.Status.OK;
    }

    static int score(String[] language, Stats s) {
        return limit(100 - Math.abs(s.pitch - Float.parseFloat(language[1])) / 2);
    }

    static int limit(double score) {
        return (int) Math.max(0, Math.min(100, Math.round(score)));
    }

    /** The voiceprint file's name without folder and extension. */
    static String voiceId(String vp) {
        String name = vp.substring(vp.lastIndexOf('/') + 1);
        return name.endsWith(".svm") ? name.substring(0, name.length() - 4) : name;
    }

    private static Engine start(long handle) {
        Engine e = engine(handle);
        if (e != null) {
            e.canceled = false;
        }
        return e;
    }

    interface Result {
        void report(Stats s, boolean last);
    }

    static final class Audio {
        short[] samples = new short[RATE];
        int length;
    }

    /**
     * Pulls one audio until it ends, canceled (null), or limitMs of it (when positive). Reports the
     * audio processed every second and, with a result, a partial result every resultMs.
     */
    private static Audio pull(Engine e, String name, int limitMs, int resultMs, Result result) {
        Audio audio = new Audio();
        short[] buffer = new short[BUFFER];
        long limit = limitMs > 0 ? (long) limitMs * RATE / 1000 : Long.MAX_VALUE;
        int nextInfo = RATE;
        int nextResult = resultMs > 0 ? resultMs * RATE / 1000 : Integer.MAX_VALUE;
        e.listener.onStartAudio(name);
        while (!e.canceled && audio.length < limit) {
            int n = e.listener.onGetAudio(buffer);
            if (n <= 0) {
                break;
            }
            if (audio.length + n > audio.samples.length) {
                audio.samples = Arrays.copyOf(audio.samples, Math.max(2 * audio.samples.length, audio.length + n));
            }
            System.arraycopy(buffer, 0, audio.samples, audio.length, n);
            audio.length += n;
            if (audio.length >= nextInfo) {
                Stats s = new Stats(audio.samples, audio.length);
                e.listener.onProcessedAudio(s.info(s.seconds, 0));
                nextInfo += RATE;
            }
            if (result != null && audio.length >= nextResult) {
                Stats s = new Stats(audio.samples, audio.length);
                if (s.speechFrames > 0) {
                    result.report(s, false);
                }
                nextResult += resultMs * RATE / 1000;
            }
        }
        e.listener.onStopAudio(name);
        if (e.canceled) {
            e.listener.onCanceled();
            return null;
        }
        if (result != null) {
            result.report(new Stats(audio.samples, audio.length), true);
        }
        return audio;
    }

    /** The first limit of the config that the audio breaks, as an NVSLError reason; 0 if none. */
    static int check(NVSLConfig c, Stats s) {
        if (s.seconds < c.getMinAudioLength()) {
            return NVSLError.Reason.AUDIO_TOO_SHORT;
        }
        if (s.seconds > c.getMaxAudioLength()) {
            return NVSLError.Reason.AUDIO_TOO_LONG;
        }
        if (s.speechLevel() < c.getAudioSoftThreshold()) {
            return NVSLError.Reason.AUDIO_TOO_SOFT;
        }
        if (s.speechLevel() > c.getAudioLoudThreshold()) {
            return NVSLError.Reason.AUDIO_TOO_LOUD;
        }
        if (s.snr < c.getAudioNoisyThreshold()) {
            return NVSLError.Reason.AUDIO_TOO_NOISY;
        }
        if (s.speechSeconds() < c.getMinSpeechLength()) {
            return NVSLError.Reason.SPEECH_TOO_SHORT;
        }
        if (s.speechSeconds() > c.getMaxSpeechLength()) {
            return NVSLError.Reason.SPEECH_TOO_LONG;
        }
        return 0;
    }

    /** Statistics of an audio. */
    static final class Stats {
        final float seconds;
        int speechFrames;
        float pitch;
        float level;
        float snr;
        float saturation;
        final List<float[]> intervals = new ArrayList<float[]>();

        Stats(short[] samples, int length) {
            seconds = (float) length / RATE;
            int frames = length / FRAME;
            double[] power = new double[frames];
            double crossings = 0;
            double rmsSum = 0;
            double speechPower = 0;
            int saturated = 0;
            float[] interval = null;
            for (int f = 0; f < frames; f++) {
                double sum = 0;
                int zc = 0;
                for (int i = f * FRAME; i < (f + 1) * FRAME; i++) {
                    sum += (double) samples[i] * samples[i];
                    if (i > f * FRAME && (samples[i] >= 0) != (samples[i - 1] >= 0)) {
                        zc++;
                    }
                    if (Math.abs(samples[i]) >= 32000) {
                        saturated++;
                    }
                }
                power[f] = sum / FRAME;
                double rms = Math.sqrt(power[f]);
                float time = (float) f * FRAME / RATE;
                if (rms >= SPEECH_RMS) {
                    speechFrames++;
                    crossings += zc;
                    rmsSum += rms;
                    speechPower += power[f];
                    // gaps under 200 ms stay inside one interval
                    if (interval != null && time - interval[1] < 0.2f) {
                        interval[1] = time + (float) FRAME / RATE;
                    } else {
                        interval = new float[] {time, time + (float) FRAME / RATE};
                        intervals.add(interval);
                    }
                }
            }
            if (speechFrames > 0) {
                pitch = (float) (crossings / speechFrames / 2 * RATE / FRAME);
                level = (float) (rmsSum / speechFrames);
                double[] sorted = power.clone();
                Arrays.sort(sorted);
                int quiet = Math.max(1, frames / 10);
                double noise = 0;
                for (int i = 0; i < quiet; i++) {
                    noise += sorted[i];
                }
                noise = Math.max(1, noise / quiet);
                snr = (float) (10 * Math.log10(speechPower / speechFrames / noise));
            }
            saturation = length == 0 ? 0 : 100f * saturated / length;
        }

        /** Speech level in thousandths of full scale. */
        float speechLevel() {
            return level * 1000 / 32768;
        }

        float speechSeconds() {
            return (float) speechFrames * FRAME / RATE;
        }

        AudioInfoJni info(float total, int checkResult) {
            return new AudioInfoJni(seconds, speechSeconds(), total, speechLevel(), saturation, snr, checkResult);
        }
    }

    /** Adds the audio's statistics to a voiceprint {pitch, level, frames}, weighted by frames. */
    static void merge(float[] print, Stats s) {
        float frames = print[2] + s.speechFrames;
        if (frames > 0) {
            print[0] = (print[0] * print[2] + s.pitch * s.speechFrames) / frames;
            print[1] = (print[1] * print[2] + s.level * s.speechFrames) / frames;
            print[2] = frames;
        }
    }

    static int write(FileManager files, String vp, float[] print) {
        OutputStream out = files.openFileForWriting(vp);
        if (out == null) {
            return NativeNVSLImpl.Status.FILE_ERROR;
        }
        try {
            out.write(String.format(Locale.ROOT, "pitch %f\nlevel %f\nframes %d\n", print[0], print[1], (int) print[2])
                    .getBytes(StandardCharsets.UTF_8));
            out.close();
            return NativeNVSLImpl.Status.OK;
        } catch (IOException ex) {
            return NativeNVSLImpl.Status.FILE_ERROR;
        }
    }

    static float[] read(FileManager files, String vp) {
        List<String> lines = readLines(files, vp);
        if (lines == null || lines.size() < 3) {
            return null;
        }
        float[] print = new float[3];
        for (int i = 0; i < 3; i++) {
            print[i] = Float.parseFloat(lines.get(i).split(" ")[1]);
        }
        return print;
    }

    static List<String> readLines(FileManager files, String name) {
        InputStream in = files.openFileForReading(name);
        if (in == null) {
            return null;
        }
        List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.trim().length() > 0) {
                    lines.add(line);
                }
            }
        } catch (IOException ex) {
            return null;
        }
        return lines;
    }
}
