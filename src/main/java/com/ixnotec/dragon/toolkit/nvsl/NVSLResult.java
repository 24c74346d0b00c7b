package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NVSLResult class contains Nuance Voice Print Services identification result.
 * <p>
 * This object is returned in the {@link NVSLIdentifier.ResultListener#onResult(NVSLResult)} method.
 * </p>
 * <p>NVSLResult may have a set of {@link Speaker}.</p>
 */
public final class NVSLResult implements JSONCompliant {
    /**
     * Set only by the constructor and read by isFinal, equals, hashCode and toJSON. It marks
     * whether this is a partial or a final result.
     */
    private boolean finalResult;
    /**
     * Both lists are created here and never reassigned, so they are never null. This means the
     * null branches in hashCode and equals are never taken for these two fields.
     */
    private final List<Speaker> speakers = new ArrayList<Speaker>();
    private final List<Language> languages = new ArrayList<Language>();

    /**
     * Represents information about an identified speaker.
     * <p>
     * Information is available about a candidate speaker, in the form of an {@link IdentEntry}.
     * </p>
     * 
     * @see IdentEntry
     */
    public static class Speaker implements JSONCompliant {
        private final List<IdentEntry> identEntries = new ArrayList<IdentEntry>();
        private final List<Interval> intervals = new ArrayList<Interval>();
        private int genderConfidence;
        /**
         * Stays 0x0 until setGender is called, which is the "not set" value documented on
         * getGenderChar.
         */
        private char genderChar;

        Speaker() {
        }

        final void addIdentEntry(IdentEntry entry) {
            this.identEntries.add(entry);
        }

        final void addInterval(Interval interval) {
            this.intervals.add(interval);
        }

        final void setGender(char genderChar, int genderConfidence) {
            this.genderChar = genderChar;
            this.genderConfidence = genderConfidence;
        }

        /**
         * Returns the live backing list, unlike getIdentEntries. Only code in this package can
         * call it, and changes made through it change this Speaker.
         */
        final List<IdentEntry> getIdentEntryList() {
            return this.identEntries;
        }

        /**
         * Gets a list of information about a candidate speaker.
         * 
         * @return list of candidate information
         * @see IdentEntry
         */
        public List<IdentEntry> getIdentEntries() {
            return new ReadOnlyList<IdentEntry>(this.identEntries);
        }

        /**
         * Gets a list of intervals which map into the audio in which the detected speaker was
         * present.
         *
         * @return list of intervals
         * @see Interval
         */
        public List<Interval> getIntervals() {
            return new ReadOnlyList<Interval>(this.intervals);
        }

        /**
         * Gets a character representing the detected gender information of the speaker.
         * <p>
         * This method returns <strong>null char</strong> (0x0) if the gender information was not
         * set.
         * </p>
         * 
         * @return the gender character, or 0x0 if gender information is not set.
         */
        public char getGenderChar() {
            return this.genderChar;
        }

        /**
         * Gets a number representing how confident the gender detected is.
         * 
         * @return the gender confidence
         */
        public int getGenderConfidence() {
            return this.genderConfidence;
        }

        public JSONObject toJSON() {
            CompliantJSONObject root = new CompliantJSONObject();
            root.tryPut("genderconf", genderConfidence);
            // createFromJSON reads "gender" back with getInt, so a round trip needs the char
            // written as its numeric code. For example, 'A' must be stored as 65, not as the
            // string "A".
            root.tryPut("gender", genderChar);
            JSONArray entriesJSON = new JSONArray();
            for (IdentEntry ent : identEntries) {
                entriesJSON.put(ent.toJSON());
            }
            root.tryPut("entries", entriesJSON);
            JSONArray intervalsJSON = new JSONArray();
            for (Interval interval : intervals) {
                intervalsJSON.put(interval.toJSON());
            }
            root.tryPut("intervals", intervalsJSON);
            return root;
        }

        /**
         * Every key is required: a missing "gender", "genderconf", "entries" or "intervals" throws
         * JSONException. An empty array yields an empty list.
         */
        public static Speaker createFromJSON(JSONObject root) throws JSONException {
            // The int is narrowed to its low 16 bits. A stored value of 65601 (65536 + 65)
            // therefore comes back as 'A'.
            char genderChar = (char) root.getInt("gender");
            int genderConf = root.getInt("genderconf");
            Speaker speaker = new Speaker();
            speaker.setGender(genderChar, genderConf);
            JSONArray entriesArray = root.getJSONArray("entries");
            for (int i = 0; i < entriesArray.length(); i++) {
                speaker.addIdentEntry(IdentEntry.createFromJSON(entriesArray.getJSONObject(i)));
            }
            JSONArray intervalsArray = root.getJSONArray("intervals");
            for (int i = 0; i < intervalsArray.length(); i++) {
                speaker.addInterval(Interval.createFromJSON(intervalsArray.getJSONObject(i)));
            }
            return speaker;
        }

        /**
         * List hash codes depend on element order. Two Speakers with the same entries in a
         * different order hash and compare as different.
         */
        @Override
        public final int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((identEntries == null) ? 0 : identEntries.hashCode());
            result = prime * result + ((intervals == null) ? 0 : intervals.hashCode());
            result = prime * result + genderConfidence;
            result = prime * result + genderChar;
            return result;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Uses instanceof, so subclasses of Speaker can be equal to a Speaker. Language,
            // Interval and IdentEntry use getClass instead, so for them the runtime class must
            // match exactly.
            if (!(obj instanceof Speaker)) {
                return false;
            }
            Speaker other = (Speaker) obj;
            if (genderConfidence != other.genderConfidence) {
                return false;
            }
            if (genderChar != other.genderChar) {
                return false;
            }
            if (identEntries == null) {
                if (other.identEntries != null)
                    return false;
            } else if (!identEntries.equals(other.identEntries))
                return false;
            if (intervals == null) {
                if (other.intervals != null)
                    return false;
            } else if (!intervals.equals(other.intervals))
                return false;
            return true;
        }
    }

    /**
     * Holds one detected language: its code, its description and the score it was given. Instances
     * are immutable because all fields are final.
     */
    public static class Language implements JSONCompliant {
        public final String langCode;
        public final String langDescr;
        public final int score;

        Language(String langCode, String langDescr, int score) {
            this.langCode = langCode;
            this.langDescr = langDescr;
            this.score = score;
        }

        public JSONObject toJSON() {
            CompliantJSONObject root = new CompliantJSONObject();
            root.tryPut("langCode", langCode);
            root.tryPut("langDescr", langDescr);
            root.tryPut("score", score);
            return root;
        }

        public static Language createFromJSON(JSONObject root) throws JSONException {
            String langCode = root.getString("langCode");
            String langDescr = root.getString("langDescr");
            int score = root.getInt("score");
            return new Language(langCode, langDescr, score);
        }

        @Override
        public final int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + score;
            result = prime * result + ((langCode == null) ? 0 : langCode.hashCode());
            result = prime * result + ((langDescr == null) ? 0 : langDescr.hashCode());
            return result;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Language other = (Language) obj;
            if (score != other.score)
                return false;
            if (langCode == null) {
                if (other.langCode != null)
                    return false;
            } else if (!langCode.equals(other.langCode))
                return false;
            if (langDescr == null) {
                if (other.langDescr != null)
                    return false;
            } else if (!langDescr.equals(other.langDescr))
                return false;
            return true;
        }
    }

    /**
     * Represents information about one of the intervals of the audio searched in an
     * identification operation.
     */
    public static class Interval implements JSONCompliant {
        /**
         * The start of the interval.
         */
        public float startInterval;
        /**
         * The end of the interval.
         */
        public float endInterval;

        Interval(float start, float end) {
            this.startInterval = start;
            this.endInterval = end;
        }

        public JSONObject toJSON() {
            CompliantJSONObject root = new CompliantJSONObject();
            root.tryPut("start", startInterval);
            root.tryPut("end", endInterval);
            return root;
        }

        /**
         * Both "start" and "end" are required, and a missing key throws JSONException. No ordering
         * between start and end is checked here.
         */
        public static Interval createFromJSON(JSONObject root) throws JSONException {
            // JSON numbers are read as double and then narrowed. A float widened to double
            // converts exactly, so a value written by toJSON comes back bit-identical. This
            // matters because equals compares the float bit patterns.
            float start = (float) root.getDouble("start");
            float end = (float) root.getDouble("end");
            return new Interval(start, end);
        }

        @Override
        public final int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Float.floatToIntBits(startInterval);
            result = prime * result + Float.floatToIntBits(endInterval);
            return result;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Interval other = (Interval) obj;
            if (Float.floatToIntBits(startInterval) != Float.floatToIntBits(other.startInterval))
                return false;
            if (Float.floatToIntBits(endInterval) != Float.floatToIntBits(other.endInterval))
                return false;
            return true;
        }
    }

    /**
     * Represents information about a candidate speaker.
     */
    public static class IdentEntry implements JSONCompliant {
        /**
         * The string identifying a voiceprint.
         */
        public String voiceId;
        /**
         * The raw score.
         */
        public int rawScore;
        /**
         * The mapped score.
         */
        public int mappedScore;

        /**
         * Package-private, so entries are only created in this package or through createFromJSON.
         */
        IdentEntry(String voiceId, int rawScore, int mappedScore) {
            this.voiceId = voiceId;
            this.rawScore = rawScore;
            this.mappedScore = mappedScore;
        }

        public JSONObject toJSON() {
            CompliantJSONObject root = new CompliantJSONObject();
            root.tryPut("voiceid", voiceId);
            root.tryPut("rawscore", rawScore);
            root.tryPut("mappedscore", mappedScore);
            return root;
        }

        /**
         * All three keys are required. A missing "voiceid", "rawscore" or "mappedscore" throws
         * JSONException.
         */
        public static IdentEntry createFromJSON(JSONObject root) throws JSONException {
            String voiceId = root.getString("voiceid");
            int rawscore = root.getInt("rawscore");
            int mappedscore = root.getInt("mappedscore");
            return new IdentEntry(voiceId, rawscore, mappedscore);
        }

        @Override
        public final int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + rawScore;
            result = prime * result + mappedScore;
            result = prime * result + ((voiceId == null) ? 0 : voiceId.hashCode());
            return result;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            IdentEntry other = (IdentEntry) obj;
            if (rawScore != other.rawScore)
                return false;
            if (mappedScore != other.mappedScore)
                return false;
            if (voiceId == null) {
                if (other.voiceId != null)
                    return false;
            } else if (!voiceId.equals(other.voiceId))
                return false;
            return true;
        }
    }

    /**
     * Constructs new instance of this class with the flag that identifies whether this is final
     * result or a partial result.
     * 
     * @param finalResult
     *            <code>true</code> if this is a final result
     * @see #isFinal()
     */
    public NVSLResult(boolean finalResult) {
        this.finalResult = finalResult;
    }

    /**
     * Public, unlike addLanguage and the Speaker mutators. Code outside the package can add
     * speakers but cannot add languages.
     */
    public final void addSpeaker(Speaker speaker) {
        this.speakers.add(speaker);
    }

    final void addLanguage(Language language) {
        this.languages.add(language);
    }

    /**
     * Gets the list of {@link Speaker} elements that are part of this result.
     *
     * @return a list of Speaker elements
     * @see Speaker
     */
    public final List<Speaker> getSpeakers() {
        // Callers get a ReadOnlyList wrapper, not the backing list itself.
        return new ReadOnlyList<Speaker>(this.speakers);
    }

    public final List<Language> getLanguages() {
        return new ReadOnlyList<Language>(this.languages);
    }

    /**
     * Gets the flag which identifies whether this is final result or a partial result.
     *
     * @return <code>true</code> if this is a final result.
     */
    public final boolean isFinal() {
        return finalResult;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (finalResult ? 1231 : 1237);
        result = prime * result + ((speakers == null) ? 0 : speakers.hashCode());
        result = prime * result + ((languages == null) ? 0 : languages.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof NVSLResult)) {
            return false;
        }
        NVSLResult other = (NVSLResult) obj;
        if (finalResult != other.finalResult)
            return false;
        if (speakers == null) {
            if (other.speakers != null)
                return false;
        } else if (!speakers.equals(other.speakers))
            return false;
        if (languages == null) {
            if (other.languages != null)
                return false;
        } else if (!languages.equals(other.languages))
            return false;
        return true;
    }

    /**
     * The keys written here must stay in step with createFromJSON. It requires "final", "speakers"
     * and "languages" to be present.
     */
    public final JSONObject toJSON() {
        CompliantJSONObject root = new CompliantJSONObject();
        root.tryPut("final", finalResult);
        JSONArray speakersArray = new JSONArray();
        for (Speaker spkr : speakers) {
            speakersArray.put(spkr.toJSON());
        }
        root.tryPut("speakers", speakersArray);
        JSONArray languagesArray = new JSONArray();
        for (Language lang : languages) {
            languagesArray.put(lang.toJSON());
        }
        root.tryPut("languages", languagesArray);
        return root;
    }

    /**
     * Every key is required, so JSON that lacks "languages" throws JSONException instead of
     * yielding an empty language list.
     */
    public static NVSLResult createFromJSON(JSONObject root) throws JSONException {
        boolean isFinal = root.getBoolean("final");
        NVSLResult result = new NVSLResult(isFinal);
        JSONArray speakersArray = root.getJSONArray("speakers");
        for (int i = 0; i < speakersArray.length(); i++) {
            result.addSpeaker(Speaker.createFromJSON(speakersArray.getJSONObject(i)));
        }
        JSONArray languagesArray = root.getJSONArray("languages");
        for (int i = 0; i < languagesArray.length(); i++) {
            result.addLanguage(Language.createFromJSON(languagesArray.getJSONObject(i)));
        }
        return result;
    }
}
