/*
 * Represents one recognized word with its start and end times, a confidence score, alternative
 * homophones and optional written-to-spoken form pairs. Construction runs the text through
 * parseDirectives, which strips the no-space-before and no-space-after markers and records them as
 * flags. addHomophone and addSpokenForm reuse that parser but restore the flags afterwards, so
 * only the main text decides spacing. copy and clone build a new instance from the current fields,
 * and the JSON form round-trips text, times and confidence.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer;

import com.ixnotec.dragon.toolkit.recognition.dictation.EditorItem;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimedWord implements Token, JSONCompliant, Cloneable {
    private String text;
    private double confidenceScore;
    private List<String> homophones;
    private long startTime;
    private long endTime;
    private Hashtable<String, String> spokenForms;

    private boolean noSpaceBefore = false;
    private boolean noSpaceAfter = false;

    /**
     * Field initializers have already set both flags to false, so parseDirectives here sets only
     * those the text asks for. Homophones go into a new LinkedList rather than keeping the
     * caller's list.
     */
    private TimedWord(String str, List<String> homophones, long startTime, long endTime, double confScore) {
        this.text = parseDirectives(str);
        this.homophones = new LinkedList<String>();
        if (null != homophones) {
            this.homophones.addAll(homophones);
        }
        this.startTime = startTime;
        this.endTime = endTime;
        this.confidenceScore = confScore;
    }

    public TimedWord(String str, long startTime, long endTime, double confScore) {
        this(str, null, startTime, endTime, confScore);
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public final long getEndTime() {
        return endTime;
    }

    public final void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public final double getConfidenceScore() {
        return confidenceScore;
    }

    @Override
    public final String getWrittenForm() {
        return text;
    }

    public final Hashtable<String, String> getSpokenForms() {
        return spokenForms;
    }

    @Override
    public final List<String> getHomophones() {
        return homophones;
    }

    public final void addHomophone(String homophone) {
        // parseDirectives sets the flags as a side effect, so they are saved and restored. For
        // example, adding the homophone "x\*no-space-after" stores "x" but leaves the word's own
        // spacing flags unchanged.
        boolean before = noSpaceBefore, after = noSpaceAfter;
        homophones.add(parseDirectives(homophone));
        noSpaceBefore = before;
        noSpaceAfter = after;
    }

    public final void addSpokenForm(String writtenForm, String spokenForm) {
        // Ensure SpokenForms.
        if (spokenForms == null) {
            // The table is created lazily, so getSpokenForms returns null until the first spoken
            // form is added.
            spokenForms = new Hashtable<String, String>();
        }

        boolean before = noSpaceBefore, after = noSpaceAfter;
        spokenForms.put(writtenForm, parseDirectives(spokenForm));
        noSpaceBefore = before;
        noSpaceAfter = after;
    }

    @Override
    public final String toString() {
        return new String(text);
    }

    /**
     * The text passed in is already stripped, so no flags are set again during construction; they
     * are copied explicitly afterwards. Homophones are copied into a new list, while spoken forms
     * are not carried over.
     */
    public final TimedWord copy() {
        TimedWord t = new TimedWord(text, homophones, startTime, endTime, confidenceScore);
        t.noSpaceAfter = noSpaceAfter;
        t.noSpaceBefore = noSpaceBefore;
        return t;
    }

    public final boolean hasNoSpaceBeforeDirective() {
        return noSpaceBefore;
    }

    public final boolean hasNoSpaceAfterDirective() {
        return noSpaceAfter;
    }

    @Override
    public final EditorItem.Type getType() {
        return EditorItem.Type.TOKEN;
    }

    @Override
    public final int length() {
        return text.length();
    }

    @Override
    public final int hashCode() {
        // Sums the same four values that equals compares, so equal words always hash alike. For
        // example, a confidence of 0.85 contributes 850.
        return (text.hashCode() + (int) startTime + (int) endTime + (int) (confidenceScore * 1000));
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o == null) {
            return false;
        } else if (!(o instanceof TimedWord)) {
            return false;
        }

        TimedWord t = (TimedWord) o;
        // Equality ignores homophones, spoken forms and the two spacing flags.
        if (text.equals(t.text) && (startTime == t.startTime) && (endTime == t.endTime)
                && (confidenceScore == t.confidenceScore)) {
            return true;
        }

        return false;
    }

    @Override
    public final JSONObject toJSON() {
        // Only text, times and confidence are written. The spacing flags are not written, and the
        // text has already had its markers removed.
        CompliantJSONObject json = new CompliantJSONObject();
        json.putValue("word", text);
        json.putValue("start", Long.valueOf(startTime));
        json.putValue("end", Long.valueOf(endTime));
        json.putValue("conf", Double.valueOf(confidenceScore));
        return json;
    }

    /**
     * The stored word has no markers left, so both spacing flags come back false. Homophones start
     * empty.
     */
    static TimedWord fromJSON(JSONObject o) throws JSONException {
        String word = o.getString("word");
        long start = o.getLong("start");
        long end = o.getLong("end");
        double conf = o.getDouble("conf");
        return new TimedWord(word, null, start, end, conf);
    }

    /**
     * Removes only the first occurrence of each marker and sets the matching flag. The before
     * marker is 17 characters long (backslash, asterisk and "no-space-before"), and the after
     * marker is 16. For example, "hello\*no-space-after" finds the marker at index 5, and 5 + 16
     * equals the length 21, so the result is "hello" with noSpaceAfter set.
     */
    private String parseDirectives(String s) {
        // Handle a token with a '\*no-space-before' instruction
        if (s.indexOf("\\*no-space-before") != -1) {
            noSpaceBefore = true;
            int spaceInst = s.indexOf("\\*no-space-before");

            if ((spaceInst + 17) == s.length()) {
                s = s.substring(0, spaceInst);
            } else {
                String tmp = s.substring(0, spaceInst);
                s = tmp + s.substring(spaceInst + 17);
            }
        }

        // Handle a token with a '\*no-space-after' instruction
        if (s.indexOf("\\*no-space-after") != -1) {
            noSpaceAfter = true;
            int spaceInst = s.indexOf("\\*no-space-after");

            if ((spaceInst + 16) == s.length()) {
                s = s.substring(0, spaceInst);
            } else {
                String tmp = s.substring(0, spaceInst);
                s = tmp + s.substring(spaceInst + 16);
            }
        }

        return s;
    }

    /**
     * Delegates to copy instead of super.clone, so no CloneNotSupportedException is raised here.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
