package com.ixnotec.dragon.toolkit.dictation.result;

import com.ixnotec.dragon.toolkit.recognition.result.WordInfo;
import com.ixnotec.dragon.toolkit.oem.platform.json.JsonMap;
import com.ixnotec.dragon.toolkit.oem.platform.JsonSerializable;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Represents a commonly recognized unit of user speech (usually a word).
 * 
 */
public final class Token implements WordInfo, JsonSerializable {

    /**
     * Stored with its spacing markers stripped. The markers survive only as noSpaceBefore and
     * noSpaceAfter.
     */
    private String word;
    private List<String> annotations;
    private Hashtable<String, String> attributes;
    private long startTime;
    private long endTime;
    private double confidence;

    private boolean noSpaceBefore = false;
    private boolean noSpaceAfter = false;

    /**
     * Constructs a Token object.
     * 
     * @param word
     *            The word.
     * @param annotations
     *            A list of annotations. Will create a shallow copy of given list. May be null.
     * @param startTime
     *            The starting time of the utterance.
     * @param endTime
     *            The ending time of the utterance.
     * @param confidence
     *            The confidence assigned to this token.
     */
    private Token(String word, List<String> annotations, long startTime, long endTime, double confidence) {
        // Strips the markers and sets the spacing flags. word must not be null.
        this.word = parseMarkers(word);

        // Always a fresh list, so the caller's list is never shared and addAnnotation never meets
        // null.
        this.annotations = new LinkedList<String>();
        if (annotations != null) {
            this.annotations.addAll(annotations);
        }

        this.startTime = startTime;
        this.endTime = endTime;
        this.confidence = confidence;
    }

    /**
     * Constructs a Token object.
     * 
     * @param word
     *            The word.
     * @param startTime
     *            The starting time of the utterance.
     * @param endTime
     *            The ending time of the utterance.
     * @param confidence
     *            The confidence assigned to this token.
     */
    public Token(String word, long startTime, long endTime, double confidence) {
        this(word, null, startTime, endTime, confidence);
    }

    /**
     * Returns the word.
     * 
     * @return The word that the Token represents.
     */
    public final String getWord() {
        return this.word;
    }

    /**
     * Sets the Token word.
     * 
     * @param word
     *            The word.
     */
    public final void setWord(String word) {
        // Stored as given: markers are not parsed here and the spacing flags stay unchanged.
        this.word = word;
    }

    @Override
    public final long getStartTime() {
        return this.startTime;
    }

    @Override
    public final long getEndTime() {
        return this.endTime;
    }

    @Override
    public final double getConfidence() {
        return this.confidence;
    }

    @Override
    public final String toString() {
        return new String(this.word);
    }

    /**
     * Creates a copy of this Token object.
     * 
     * @return A Token object that contains the same data as the original object.
     */
    public final Token copy() {
        // The constructor re-parses the word, which can set flags. They are then overwritten from
        // this token so the copy matches. Annotations go into a new list.
        Token copy = new Token(this.word, this.annotations, this.startTime, this.endTime, this.confidence);
        copy.noSpaceAfter = this.noSpaceAfter;
        copy.noSpaceBefore = this.noSpaceBefore;
        return copy;
    }

    @Override
    public final boolean isNoSpaceBefore() {
        return this.noSpaceBefore;
    }

    @Override
    public final boolean isNoSpaceAfter() {
        return this.noSpaceAfter;
    }

    /**
     * Built from the same fields equals compares. Times are truncated to int and confidence is
     * scaled by 1000, so 0.5 adds 500.
     */
    @Override
    public final int hashCode() {
        return this.word.hashCode() + (int) this.startTime + (int) this.endTime + (int) (confidence * 1000);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof Token)) {
            return false;
        }

        Token t = (Token) obj;

        // Annotations, attributes and spacing flags are ignored, so tokens differing only in those
        // are equal.
        if (this.word.equals(t.word) && this.startTime == t.startTime && this.endTime == t.endTime
                && this.confidence == t.confidence) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final JSONObject toJSON() {
        JsonMap json = new JsonMap();

        // Only the word, times and confidence are serialized. Annotations, attributes and spacing
        // flags are not.
        json.set("word", this.word);
        json.set("start", this.startTime);
        json.set("end", this.endTime);
        json.set("conf", this.confidence);

        return json;
    }

    @Override
    public final String getText() {
        return getWord();
    }

    /**
     * Adds the given annotation to the internal list of annotations.
     * 
     * @param key
     *            Name of the annotation.
     */
    public final void addAnnotation(String key) {
        // Markers in an annotation are stripped too, and they set this token's spacing flags.
        this.annotations.add(parseMarkers(key));
    }

    /**
     * Sets the given attribute in the internal table of attributes.
     * 
     * @param name
     *            Name of the attribute.
     * @param value
     *            Value of the attribute.
     */
    public final void setAttribute(String name, String value) {
        // The table is created on the first attribute.
        if (this.attributes == null) {
            this.attributes = new Hashtable<String, String>();
        }
        // value must not be null, since parseMarkers dereferences it. Markers in it set this
        // token's spacing flags.
        this.attributes.put(name, this.parseMarkers(value));
    }

    /**
     * Removes the first "\*no-space-before" and the first "\*no-space-after" marker and records
     * each one found as a flag. A flag is never cleared here. Example: "\*no-space-before." gives
     * "." with noSpaceBefore set.
     */
    private String parseMarkers(String wordToParse) {

        String ret_word = wordToParse;

        if (wordToParse.indexOf("\\*no-space-before") != -1) {
            noSpaceBefore = true;

            int start = ret_word.indexOf("\\*no-space-before");
            // Length of "\*no-space-before", counting the leading backslash.
            int length = 17;

            if (start + length == ret_word.length()) {
                ret_word = ret_word.substring(0, start);
            } else {
                ret_word = ret_word.substring(0, start) + ret_word.substring(start + length);
            }
        }

        // Searched in the already stripped text, so the two markers may appear in either order.
        if (ret_word.indexOf("\\*no-space-after") != -1) {
            this.noSpaceAfter = true;

            int start = ret_word.indexOf("\\*no-space-after");
            // Length of "\*no-space-after", counting the leading backslash.
            int length = 16;

            if (start + length == ret_word.length()) {
                ret_word = ret_word.substring(0, start);
            } else {
                ret_word = ret_word.substring(0, start) + ret_word.substring(start + length);
            }
        }

        return ret_word;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Same as copy(), and it never throws.
        return this.copy();
    }
}
