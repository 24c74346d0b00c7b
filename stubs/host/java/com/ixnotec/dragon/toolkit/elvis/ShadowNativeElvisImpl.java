package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native library dmt_elvis: a Robolectric shadow of NativeElvisImpl's native
 * methods. A plain, deterministic engine: it keeps the word classes, members, pronunciations and
 * constraints really loaded (saved to and loaded from .psa files as JSON), and recognizes from the
 * audio fed: the speech is cut into bursts (10 ms frames above an energy threshold, gaps under
 * 100 ms joined); every phrase a constraint allows (one burst per slot member) is scored by how
 * far the burst lengths are from the members' expected lengths (80 ms per letter or digit of the
 * member's pronunciation, or the speaker's rate learned by adaptation); the n-best list is the
 * lowest scores, built through NbestEntryJni.addWord. Sound level and gate confidence come from
 * the audio's energy. Wake-up matches the phrases' words the same way; in command mode it then
 * reports the command's start and end. Status codes: 0 ok / nothing, 1 speech, 2 end of speech
 * (wake-up: phrase found), 3 error (wake-up: command started), 4 command ended, 5 no command.
 */
@Implements(NativeElvisImpl.class)
public class ShadowNativeElvisImpl
{
    static final int THRESHOLD_RMS = 400;
    static final int MS_PER_LETTER = 80;
    static final Pattern BIN_FILE = Pattern.compile("([a-z]+)_([a-z]+)_([a-z0-9]+)_(\\d+)k\\.bin");

    private static final Map<Long, Engine> engines = new HashMap<Long, Engine>();
    private static long nextHandle = 1;
    private static boolean verbose;

    @Resetter
    public static void reset()
    {
        engines.clear();
    }

    static final class Member
    {
        final String surface;
        final String spoken;
        final int userId;

        Member(String surface, String spoken, int userId)
        {
            this.surface = surface;
            this.spoken = spoken;
            this.userId = userId;
        }
    }

    /** Speech bursts of the audio fed, in 10 ms frames. */
    static final class Segmenter
    {
        final int frame;
        final int endFrames;
        int ignoreFrames;
        final short[] carry;
        int carried;
        long frames;
        final List<long[]> bursts = new ArrayList<long[]>();
        int silence;
        boolean inBurst;
        boolean ended;
        long energy;
        long speechFrames;
        int level;

        Segmenter(int rate, int endMs, int ignoreMs)
        {
            this.frame = rate / 100;
            this.carry = new short[this.frame];
            this.endFrames = Math.max(1, endMs / 10);
            this.ignoreFrames = ignoreMs / 10;
        }

        long samples()
        {
            return this.frames * this.frame + this.carried;
        }

        void feed(short[] buf, int n)
        {
            for (int i = 0; i < n; i++)
            {
                this.carry[this.carried++] = buf[i];
                if (this.carried == this.frame)
                {
                    this.carried = 0;
                    frame();
                }
            }
        }

        private void frame()
        {
            long sum = 0;
            for (short s : this.carry)
                sum += (long) s * s;
            int rms = (int) Math.sqrt(sum / this.frame);
            this.level = rms <= 1 ? 0 : (int) Math.min(100, 20 * Math.log10(rms));
            long index = this.frames++;
            if (this.ignoreFrames > 0)
            {
                this.ignoreFrames--;
                return;
            }
            if (rms > THRESHOLD_RMS)
            {
                this.energy += rms;
                this.speechFrames++;
                if (!this.inBurst && (this.bursts.isEmpty() || this.silence >= 10))
                    this.bursts.add(new long[] {index, index + 1});
                this.bursts.get(this.bursts.size() - 1)[1] = index + 1;
                this.inBurst = true;
                this.silence = 0;
            }
            else
            {
                this.silence++;
                this.inBurst = false;
                if (!this.bursts.isEmpty() && this.silence >= this.endFrames)
                    this.ended = true;
            }
        }

        int status()
        {
            return this.ended ? 2 : this.bursts.isEmpty() ? 0 : 1;
        }

        int meanRms()
        {
            return this.speechFrames == 0 ? 0 : (int) (this.energy / this.speechFrames);
        }
    }

    static final class Candidate
    {
        final String constraint;
        final List<String> slots = new ArrayList<String>();
        final List<Member> members = new ArrayList<Member>();
        int weight;
        int score;

        Candidate(String constraint)
        {
            this.constraint = constraint;
        }

        Candidate copy()
        {
            Candidate c = new Candidate(this.constraint);
            c.slots.addAll(this.slots);
            c.members.addAll(this.members);
            c.weight = this.weight;
            return c;
        }
    }

    static final class Engine
    {
        final FileManager fileManager;
        final String language;
        final int rate;
        final Map<String, List<Member>> classes = new LinkedHashMap<String, List<Member>>();
        final Map<String, String> pronunciations = new HashMap<String, String>();
        final Map<String, List<String[]>> constraints = new LinkedHashMap<String, List<String[]>>();
        List<String> active = new ArrayList<String>();
        Segmenter audio;
        List<Candidate> nbest;
        /** Learned ms per letter, 0 when not adapted. */
        int adaptedRate;
        int pendingRate;
        int wakeupDetections;
        String logPrefix;
        int loggingStatus;
        final StringBuilder misc = new StringBuilder();
        int[] blob;
        // wake-up
        List<String> phrases;
        boolean commandMode;
        int commandBailoutMs;
        int wakeupState;
        long[] wakeupTimes;
        String detected;
        int detectedScore;
        Segmenter command;
        int endpointingEndMs;

        Engine(FileManager fileManager, String language, int rate)
        {
            this.fileManager = fileManager;
            this.language = language;
            this.rate = rate;
        }

        int msPerLetter()
        {
            return this.adaptedRate > 0 ? this.adaptedRate : MS_PER_LETTER;
        }

        int letters(Member m)
        {
            String p = this.pronunciations.get(m.surface);
            String text = p != null ? p : m.spoken != null && m.spoken.length() > 0 ? m.spoken : m.surface;
            int n = 0;
            for (char c : text.toCharArray())
                if (Character.isLetterOrDigit(c))
                    n++;
            return n;
        }

        /** Every START..END path of a constraint, one member per slot, at most 8 slots deep. */
        void expand(Candidate c, String from, List<Candidate> out)
        {
            if (out.size() >= 2000 || c.slots.size() > 8)
                return;
            for (String[] t : this.constraints.get(c.constraint))
            {
                if (!t[0].equals(from))
                    continue;
                if (t[1].equals(Constraint.END))
                {
                    Candidate done = c.copy();
                    done.weight += Integer.parseInt(t[2]);
                    out.add(done);
                    continue;
                }
                List<Member> members = this.classes.get(t[1]);
                if (members == null)
                    continue;
                for (Member m : members)
                {
                    Candidate next = c.copy();
                    next.slots.add(t[1]);
                    next.members.add(m);
                    next.weight += Integer.parseInt(t[2]);
                    expand(next, t[1], out);
                }
            }
        }

        int score(List<long[]> bursts, List<Member> members)
        {
            int score = 1000 * Math.abs(bursts.size() - members.size()) + 1;
            for (int i = 0; i < Math.min(bursts.size(), members.size()); i++)
            {
                long ms = (bursts.get(i)[1] - bursts.get(i)[0]) * 10;
                score += Math.abs(ms - letters(members.get(i)) * msPerLetter()) / 10;
            }
            return score;
        }

        List<Candidate> recognize(List<long[]> bursts, List<String> names)
        {
            List<Candidate> all = new ArrayList<Candidate>();
            if (bursts.isEmpty())
                return all;
            for (String name : names)
                if (this.constraints.containsKey(name))
                    expand(new Candidate(name), Constraint.START, all);
            for (Candidate c : all)
                c.score = score(bursts, c.members) + c.weight;
            Collections.sort(all, (a, b) -> a.score - b.score);
            return all.subList(0, Math.min(10, all.size()));
        }

        JSONObject toJSON() throws Exception
        {
            JSONObject json = new JSONObject();
            JSONObject cls = new JSONObject();
            for (Map.Entry<String, List<Member>> e : this.classes.entrySet())
            {
                JSONArray members = new JSONArray();
                for (Member m : e.getValue())
                    members.put(new JSONArray().put(m.surface).put(m.spoken == null ? "" : m.spoken).put(m.userId));
                cls.put(e.getKey(), members);
            }
            JSONObject cons = new JSONObject();
            for (Map.Entry<String, List<String[]>> e : this.constraints.entrySet())
            {
                JSONArray ts = new JSONArray();
                for (String[] t : e.getValue())
                    ts.put(new JSONArray().put(t[0]).put(t[1]).put(t[2]));
                cons.put(e.getKey(), ts);
            }
            json.put("classes", cls).put("constraints", cons).put("pronunciations", new JSONObject(this.pronunciations));
            return json;
        }

        void fromJSON(JSONObject json) throws Exception
        {
            this.classes.clear();
            this.constraints.clear();
            this.pronunciations.clear();
            JSONObject cls = json.getJSONObject("classes");
            for (String name : names(cls))
            {
                List<Member> members = new ArrayList<Member>();
                JSONArray a = cls.getJSONArray(name);
                for (int i = 0; i < a.length(); i++)
                    members.add(new Member(a.getJSONArray(i).getString(0), a.getJSONArray(i).getString(1), a.getJSONArray(i).getInt(2)));
                this.classes.put(name, members);
            }
            JSONObject cons = json.getJSONObject("constraints");
            for (String name : names(cons))
            {
                List<String[]> ts = new ArrayList<String[]>();
                JSONArray a = cons.getJSONArray(name);
                for (int i = 0; i < a.length(); i++)
                    ts.add(new String[] {a.getJSONArray(i).getString(0), a.getJSONArray(i).getString(1), a.getJSONArray(i).getString(2)});
                this.constraints.put(name, ts);
            }
            JSONObject p = json.getJSONObject("pronunciations");
            for (String name : names(p))
                this.pronunciations.put(name, p.getString(name));
        }

        boolean write(String file, JSONObject json)
        {
            try
            {
                FileOutputStream out = this.fileManager.openFileForWriting(file);
                if (out == null)
                    return false;
                JSONUtils.saveToStream(json, out);
                out.close();
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }

        JSONObject read(String file)
        {
            try
            {
                FileInputStream in = this.fileManager.openFileForReading(file);
                if (in == null)
                    return null;
                JSONObject json = JSONUtils.readFromStream(in);
                in.close();
                return json;
            }
            catch (Exception e)
            {
                return null;
            }
        }
    }

    static List<String> names(JSONObject json)
    {
        List<String> names = new ArrayList<String>();
        for (java.util.Iterator<String> i = json.keys(); i.hasNext();)
            names.add(i.next());
        return names;
    }

    private static Engine engine(long handle)
    {
        return engines.get(handle);
    }

    @Implementation
    protected static int elvisGetParamsFromBinFile(FileManager fileManager, String binfile, BinFileParametersJni params)
    {
        Matcher m = BIN_FILE.matcher(binfile);
        if (!m.matches() || !fileManager.exists(binfile))
            return 1;
        params._languageCode = m.group(2);
        params._sampleRate = Integer.parseInt(m.group(4)) * 1000;
        return 0;
    }

    @Implementation
    protected long elvisCreate(FileManager fileManager, String binfile, String language_code, int sample_rate)
    {
        if (binfile != null)
        {
            BinFileParametersJni params = new BinFileParametersJni();
            if (elvisGetParamsFromBinFile(fileManager, binfile, params) != 0)
                return 0;
            language_code = params._languageCode;
            sample_rate = params._sampleRate;
        }
        if (language_code == null || sample_rate < 8000)
            return 0;
        long handle = nextHandle++;
        engines.put(handle, new Engine(fileManager, language_code, sample_rate));
        return handle;
    }

    @Implementation
    protected void elvisDestroy(long elvisPointer)
    {
        engines.remove(elvisPointer);
    }

    @Implementation
    protected int elvisSave(long elvisPointer, String filename)
    {
        Engine e = engine(elvisPointer);
        try
        {
            return e != null && e.write(filename, e.toJSON()) ? 0 : 1;
        }
        catch (Exception ex)
        {
            return 1;
        }
    }

    @Implementation
    protected int elvisLoad(long elvisPointer, String psafile, String adpfile, boolean wakeUpModel)
    {
        Engine e = engine(elvisPointer);
        if (e == null)
            return 1;
        try
        {
            if (psafile != null)
            {
                JSONObject json = e.read(psafile);
                if (json == null)
                    return 7;
                e.fromJSON(json);
            }
            if (adpfile != null)
            {
                JSONObject json = e.read(adpfile);
                if (json == null)
                    return 7;
                if (wakeUpModel)
                    e.wakeupDetections = json.getInt("detections");
                else
                    e.adaptedRate = json.getInt("msPerLetter");
            }
            return 0;
        }
        catch (Exception ex)
        {
            return 7;
        }
    }

    @Implementation
    protected int elvisAddWordClass(long elvisPointer, String classname, int type, boolean onebest)
    {
        Engine e = engine(elvisPointer);
        if (e == null || classname == null || classname.length() == 0)
            return 2;
        e.classes.put(classname, new ArrayList<Member>());
        return 0;
    }

    @Implementation
    protected int elvisAddClassMember(long elvisPointer, String classname, String surfaceForm, String spokenForm, int userid,
            boolean calculateDistance, int nOfPronunsToGenerate)
    {
        Engine e = engine(elvisPointer);
        if (e == null || !e.classes.containsKey(classname) || surfaceForm == null)
            return 2;
        Member m = new Member(surfaceForm, spokenForm, userid);
        // Generic garbage has no letters but a model of its own.
        if (e.letters(m) == 0 && !surfaceForm.equals(":GARBAGE:"))
            return 6;
        e.classes.get(classname).add(m);
        return 0;
    }

    @Implementation
    protected boolean elvisRemoveClassMember(long elvisPointer, String classname, String surfaceForm)
    {
        Engine e = engine(elvisPointer);
        if (e == null || !e.classes.containsKey(classname))
            return false;
        for (Member m : e.classes.get(classname))
            if (m.surface.equals(surfaceForm))
                return e.classes.get(classname).remove(m);
        return false;
    }

    @Implementation
    protected int elvisAddExternalPronunciation(long elvisPointer, String surfaceForm, String pronun)
    {
        Engine e = engine(elvisPointer);
        if (e == null || surfaceForm == null)
            return 2;
        if (pronun == null || e.letters(new Member(pronun, null, 0)) == 0)
            return 6;
        e.pronunciations.put(surfaceForm, pronun);
        return 0;
    }

    @Implementation
    protected int elvisAddConstraint(long elvisPointer, String name, int nUserSlots, int nDictSlots, boolean placeInitialSpacePeriod,
            boolean bOneBestResults)
    {
        Engine e = engine(elvisPointer);
        if (e == null || name == null || nUserSlots + nDictSlots <= 0)
            return 2;
        e.constraints.put(name, new ArrayList<String[]>());
        return 0;
    }

    @Implementation
    protected int elvisDeleteConstraint(long elvisPointer, String name)
    {
        Engine e = engine(elvisPointer);
        return e != null && e.constraints.remove(name) != null ? 0 : 1;
    }

    @Implementation
    protected int elvisClearGrammar(long elvisPointer)
    {
        Engine e = engine(elvisPointer);
        if (e == null)
            return 1;
        e.constraints.clear();
        e.classes.clear();
        return 0;
    }

    @Implementation
    protected int elvisAddTransition(long elvisPointer, String grammarName, String fromState, String toState, int weight)
    {
        Engine e = engine(elvisPointer);
        if (e == null || !e.constraints.containsKey(grammarName))
            return 1;
        boolean fromOk = fromState.equals(Constraint.START) || e.classes.containsKey(fromState);
        boolean toOk = toState.equals(Constraint.END) || e.classes.containsKey(toState);
        if (!fromOk || !toOk)
            return 1;
        e.constraints.get(grammarName).add(new String[] {fromState, toState, String.valueOf(weight)});
        return 0;
    }

    @Implementation
    protected int elvisStartRecognizing(long elvisPointer, String[] constraintnames, int numberofconstraints, boolean endpoint)
    {
        Engine e = engine(elvisPointer);
        if (e == null || numberofconstraints <= 0)
            return 1;
        for (int i = 0; i < numberofconstraints; i++)
            if (!e.constraints.containsKey(constraintnames[i]))
                return 1;
        e.active = new ArrayList<String>();
        Collections.addAll(e.active, constraintnames);
        e.audio = new Segmenter(e.rate, endpoint ? 500 : Integer.MAX_VALUE, 0);
        e.nbest = null;
        if (e.logPrefix != null)
            e.loggingStatus = ElvisRecognizer.Logging.LOGGING_IN_PROGRESS;
        return 0;
    }

    @Implementation
    protected int elvisStopRecognizing(long elvisPointer, boolean adapt)
    {
        Engine e = engine(elvisPointer);
        if (e == null || e.audio == null)
            return 1;
        if (e.nbest == null)
            e.nbest = e.recognize(e.audio.bursts, e.active);
        e.misc.append("utterance_ms=").append(e.audio.frames * 10).append(";bursts=").append(e.audio.bursts.size()).append(';');
        if (e.logPrefix != null)
        {
            String[] ext = {"psa", "rpr", "utt", "sph"};
            boolean ok = true;
            for (String x : ext)
                ok &= e.write(e.logPrefix + "elvisdump." + x, new JSONObject(Collections.singletonMap("bursts", e.audio.bursts.size())));
            e.loggingStatus = ok ? ElvisRecognizer.Logging.LOGGING_COMPLETE : ElvisRecognizer.Logging.LOGGING_ERROR;
        }
        return 0;
    }

    @Implementation
    protected int elvisStartAdaptation(long elvisPointer, String wordpronun)
    {
        Engine e = engine(elvisPointer);
        if (e == null || !e.constraints.containsKey(wordpronun))
            return 1;
        e.pendingRate = 0;
        return elvisStartRecognizing(elvisPointer, new String[] {wordpronun}, 1, true);
    }

    @Implementation
    protected int elvisProcessAdaptation(long elvisPointer)
    {
        // The speaker's rate: burst time per letter of the best phrase of the constraint.
        Engine e = engine(elvisPointer);
        if (e == null || e.audio == null || e.nbest == null || e.nbest.isEmpty())
            return 1;
        Candidate best = e.nbest.get(0);
        long ms = 0;
        int letters = 0;
        for (int i = 0; i < Math.min(best.members.size(), e.audio.bursts.size()); i++)
        {
            ms += (e.audio.bursts.get(i)[1] - e.audio.bursts.get(i)[0]) * 10;
            letters += e.letters(best.members.get(i));
        }
        if (letters == 0)
            return 1;
        e.pendingRate = (int) (ms / letters);
        return 0;
    }

    @Implementation
    protected int elvisEndAdaptationSession(long elvisPointer, String adpfile, boolean useActivation)
    {
        Engine e = engine(elvisPointer);
        if (e == null || e.pendingRate <= 0)
            return 1;
        e.adaptedRate = e.pendingRate;
        try
        {
            return e.write(adpfile, new JSONObject().put("msPerLetter", e.adaptedRate)) ? 0 : 7;
        }
        catch (Exception ex)
        {
            return 7;
        }
    }

    @Implementation
    protected boolean elvisCheckAdaptationStatus(long elvisPointer)
    {
        Engine e = engine(elvisPointer);
        return e != null && e.adaptedRate > 0;
    }

    @Implementation
    protected int elvisProcessAudio(long elvisPointer, short[] audioBuffer, int nsamples)
    {
        Engine e = engine(elvisPointer);
        if (e == null || e.audio == null)
            return 3;
        e.audio.feed(audioBuffer, nsamples);
        return e.audio.status();
    }

    @Implementation
    protected int elvisStartWakeupMode(long elvisPointer, boolean localWakeUp, String[] constraintnames, int threshold, int wuwsens,
            int dsensD, int dsensW, int wuwSet, int wuwTimingSetting, boolean isEnglish)
    {
        Engine e = engine(elvisPointer);
        if (e == null || constraintnames.length == 0)
            return 1;
        e.phrases = new ArrayList<String>();
        Collections.addAll(e.phrases, constraintnames);
        e.commandMode = wuwTimingSetting == WakeupParam.WakeupMode.WAKEUP_COMMAND.ordinal();
        e.commandBailoutMs = dsensD < 0 ? 3000 : dsensD;
        e.audio = new Segmenter(e.rate, 300, 0);
        e.wakeupState = 0;
        e.command = null;
        return 0;
    }

    @Implementation
    protected int elvisStopWakeupMode(long elvisPointer, String psafile)
    {
        // Keeps the wake-up adaptation: the number of detections so far.
        Engine e = engine(elvisPointer);
        if (e == null)
            return 3;
        e.phrases = null;
        try
        {
            return e.write(psafile, new JSONObject().put("detections", e.wakeupDetections)) ? 0 : 1;
        }
        catch (Exception ex)
        {
            return 1;
        }
    }

    @Implementation
    protected int elvisProcessWakeupAudio(long elvisPointer, short[] audioBuffer, int nsamples)
    {
        Engine e = engine(elvisPointer);
        if (e == null || e.phrases == null)
            return 0;
        if (e.command != null)
        {
            // After the phrase, in command mode: the command's start, end, or no command at all.
            int before = e.command.status();
            e.command.feed(audioBuffer, nsamples);
            int now = e.command.status();
            long end = e.command.samples();
            if (now >= 1 && before == 0)
            {
                e.wakeupTimes[2] = end - e.command.bursts.get(0)[0] * e.command.frame;
                return 3;
            }
            if (now == 2)
            {
                e.wakeupTimes[3] = end - e.command.bursts.get(e.command.bursts.size() - 1)[1] * e.command.frame;
                e.command = null;
                return 4;
            }
            if (now == 0 && end * 1000 / e.rate > e.commandBailoutMs)
            {
                e.command = null;
                return 5;
            }
            return 0;
        }
        e.audio.feed(audioBuffer, nsamples);
        if (!e.audio.ended)
            return 0;
        List<long[]> bursts = e.audio.bursts;
        String best = null;
        int bestScore = Integer.MAX_VALUE;
        for (String phrase : e.phrases)
        {
            List<Member> words = new ArrayList<Member>();
            for (String w : phrase.trim().split("\\s+"))
                words.add(new Member(w, null, 0));
            int score = e.score(bursts, words);
            if (score < bestScore && score <= 30 * words.size())
            {
                best = phrase;
                bestScore = score;
            }
        }
        long end = e.audio.samples();
        int frame = e.audio.frame;
        e.wakeupTimes = new long[] {end - bursts.get(0)[0] * frame, end - bursts.get(bursts.size() - 1)[1] * frame, -1, -1};
        e.audio = new Segmenter(e.rate, 300, 0);
        if (best == null)
            return 0;
        e.detected = best;
        e.detectedScore = bestScore;
        e.wakeupDetections++;
        if (e.commandMode)
            e.command = new Segmenter(e.rate, 500, 0);
        return 2;
    }

    @Implementation
    protected int elvisGetSoundLevel(long elvisPointer)
    {
        Engine e = engine(elvisPointer);
        Segmenter s = e == null ? null : e.command != null ? e.command : e.audio;
        return s == null ? 0 : s.level;
    }

    @Implementation
    protected boolean elvisCheckWakeupPhrase(long elvisPointer, String filename)
    {
        // A phrase of letters only, at least six of them, can be detected.
        return engine(elvisPointer) != null && filename.matches("[A-Za-z' ]+") && filename.replaceAll("[^A-Za-z]", "").length() >= 6;
    }

    @Implementation
    protected int elvisStartEndpointing(long elvisPointer, int beginPadding, int endPadding, boolean localWakeUp, String endpointConstraint)
    {
        Engine e = engine(elvisPointer);
        if (e == null)
            return 1;
        e.audio = new Segmenter(e.rate, endPadding, beginPadding);
        return 0;
    }

    @Implementation
    protected int elvisStopEndpointing(long elvisPointer)
    {
        Engine e = engine(elvisPointer);
        if (e == null || e.audio == null)
            return 1;
        e.audio = null;
        return 0;
    }

    @Implementation
    protected int elvisProcessEndpointingAudio(long elvisPointer, short[] audioBuffer, int nsamples)
    {
        return elvisProcessAudio(elvisPointer, audioBuffer, nsamples);
    }

    @Implementation
    protected int elvisGetChoiceCount(long elvisPointer)
    {
        Engine e = engine(elvisPointer);
        if (e == null || e.audio == null)
            return -1;
        if (e.nbest == null)
            e.nbest = e.recognize(e.audio.bursts, e.active);
        return e.nbest.size();
    }

    @Implementation
    protected int elvisGetGateConfidence(long elvisPointer)
    {
        Engine e = engine(elvisPointer);
        int rms = e == null || e.audio == null ? 0 : e.audio.meanRms();
        return rms <= 1 ? 0 : (int) Math.min(100, 20 * Math.log10(rms));
    }

    @Implementation
    protected int elvisGetWakeupStartTime(long elvisPointer, boolean fromEnd)
    {
        Engine e = engine(elvisPointer);
        return e == null || e.wakeupTimes == null ? -1 : (int) e.wakeupTimes[fromEnd ? 2 : 0];
    }

    @Implementation
    protected int elvisGetWakeupEndTime(long elvisPointer, boolean fromEnd)
    {
        Engine e = engine(elvisPointer);
        return e == null || e.wakeupTimes == null ? -1 : (int) e.wakeupTimes[fromEnd ? 3 : 1];
    }

    @Implementation
    protected int elvisGetChoiceListEntry(long elvisPointer, int index, List<NbestEntryJni> result)
    {
        Engine e = engine(elvisPointer);
        if (e == null || e.nbest == null || index >= e.nbest.size())
            return 1;
        Candidate c = e.nbest.get(index);
        NbestEntryJni entry = new NbestEntryJni(c.constraint, c.score);
        for (int i = 0; i < c.members.size(); i++)
        {
            Member m = c.members.get(i);
            entry.addWord(c.slots.get(i), m.surface, m.spoken, m.surface, new int[] {m.userId},
                    e.classes.get(c.slots.get(i)).indexOf(m));
        }
        result.add(entry);
        return 0;
    }

    @Implementation
    protected int elvisGetWakeupEntry(long elvisPointer, List<NbestEntryJni> result)
    {
        Engine e = engine(elvisPointer);
        if (e == null || e.detected == null)
            return 1;
        NbestEntryJni entry = new NbestEntryJni(e.detected, e.detectedScore);
        entry.addWord("wakeup", e.detected, null, e.detected, new int[0], e.phrases.indexOf(e.detected));
        result.add(entry);
        return 0;
    }

    @Implementation
    protected void elvisEnableVerboseLogging(boolean enable)
    {
        verbose = enable;
    }

    @Implementation
    protected int elvisEnableRecognitionLogging(long elvisPointer, String echoRecoLog, int ulMaxPhone, String trueLabel)
    {
        Engine e = engine(elvisPointer);
        if (e == null || echoRecoLog == null)
            return 1;
        e.logPrefix = echoRecoLog;
        e.loggingStatus = ElvisRecognizer.Logging.LOGGING_NOT_STARTED;
        return 0;
    }

    @Implementation
    protected int elvisGetRecognitionLoggingStatus(long elvisPointer)
    {
        Engine e = engine(elvisPointer);
        return e == null ? ElvisRecognizer.Logging.LOGGING_ERROR : e.loggingStatus;
    }

    @Implementation
    protected int elvisReleaseUnusedMemory(long elvisPointer)
    {
        return engine(elvisPointer) == null ? 1 : 0;
    }

    @Implementation
    protected int elvisGetMiscLoggingSize(long elvisPointer)
    {
        Engine e = engine(elvisPointer);
        return e == null || e.misc.length() == 0 ? 0 : e.misc.toString().getBytes(StandardCharsets.UTF_8).length + 1;
    }

    @Implementation
    protected int elvisGetMiscLogging(long elvisPointer, byte[] misc)
    {
        Engine e = engine(elvisPointer);
        if (e == null)
            return 1;
        byte[] bytes = e.misc.toString().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, misc, 0, Math.min(bytes.length, misc.length - 1));
        return 0;
    }

    @Implementation
    protected boolean elvisLogMiscInfo(long elvisPointer, String tag, String value)
    {
        Engine e = engine(elvisPointer);
        if (e == null)
            return false;
        e.misc.append(tag).append('=').append(value).append(';');
        return true;
    }

    @Implementation
    protected int[] elvisCreateBlob(long elvisPointer, String[] words, int startLikelihood, int startProcessor, int keywordLimit,
            int allowPartialResults, int mDefaultPRFWt)
    {
        // One id per phrase the model can take (see elvisCheckWakeupPhrase), -1 for the others.
        Engine e = engine(elvisPointer);
        if (e == null)
            return null;
        int[] ids = new int[words.length];
        for (int i = 0; i < words.length; i++)
            ids[i] = elvisCheckWakeupPhrase(elvisPointer, words[i]) ? Math.abs(words[i].toLowerCase().hashCode() % 100000) : -1;
        e.blob = ids;
        return ids;
    }

    @Implementation
    protected int elvisSetTargetCPU(long elvisPointer, String targetCPU)
    {
        return engine(elvisPointer) == null ? 1 : 0;
    }

    @Implementation
    protected int elvisForgetBlob(long elvisPointer)
    {
        Engine e = engine(elvisPointer);
        if (e == null || e.blob == null)
            return 1;
        e.blob = null;
        return 0;
    }

    @Implementation
    protected int elvisEvaluateWakeupPhrase(long elvisPointer, String targetWakeupPhrase)
    {
        // More distinct letters make a phrase easier to tell apart: 8 points each, at most 100.
        if (!elvisCheckWakeupPhrase(elvisPointer, targetWakeupPhrase))
            return -1;
        return (int) Math.min(100, 8 * targetWakeupPhrase.toLowerCase().replaceAll("[^a-z]", "").chars().distinct().count());
    }
}
