package com.ixnotec.dragon.toolkit.dictation.result;

import com.ixnotec.dragon.toolkit.recognition.result.RecognitionResult;
import com.ixnotec.dragon.toolkit.recognition.result.ResultItem;
import com.ixnotec.dragon.toolkit.oem.platform.json.JsonArray;
import com.ixnotec.dragon.toolkit.oem.platform.json.JsonMap;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Encapsulates a dictation result.
 */
public final class DictationResult extends RecognitionResult {
    private ArrayList<Sentence> sentences;
    private Map<String, String> extra;

    /**
     * Creates a dictation result.
     * 
     * @param sentences
     *            The sentences constituting the recognition result.
     * @param extra
     *            additional user data.
     */
    public DictationResult(ArrayList<Sentence> sentences, Map<String, String> extra) {
        // sentences must not be null, because its size is read before anything is stored.
        Logger.debug(this, "Received " + sentences.size() + " sentences constituting the dictation result.");

        // The list is kept by reference, not copied, so the loop below rewrites line breaks in the
        // caller's Sentence objects.
        this.sentences = sentences;
        this.extra = extra;

        // Each token's line breaks are converted to the platform separator once, here at
        // construction.
        for (int i = 0; i < this.sentences.size(); i++) {
            (sentences.get(i)).normalizeLineBreaks();
        }

    }

    /**
     * Gets a specific sentence/phrase within this result.
     * 
     * @param sentenceIndex
     *            Index of the sentence.
     * @return a Sentence object that represents the sentence/phrase at the requested index. Will be null if
     *         sentenceIndex < 0 or if sentenceIndex >= sentenceCount().
     */

    @Override
    public final ResultItem getSentence(int sentenceIndex) {
        // An index out of range gives null rather than an exception, as the Javadoc promises.
        if (sentenceIndex >= 0 && sentenceIndex < sentences.size()) {
            return sentences.get(sentenceIndex);
        }
        return null;
    }

    /**
     * Retrieves the count of the number of sentences (phrases) in this result.
     * 
     * @return The number of sentences in the result.
     */

    @Override
    public final int sentenceCount() {
        return sentences.size();
    }

    /**
     * Returns a String representation of the best sentence recognized. This is a shortcut for calling
     * getSentence(0).toString()
     * 
     * @return A String representation of the result.
     * @see #getSentence(int)
     */
    @Override
    public final String toString() {
        // An empty result prints as the empty string.
        if (sentences.size() > 0) {
            return sentences.get(0).toString();
        } else {
            return "";
        }
    }

    /**
     * Produces {"sentences": [...], "extra": {...}}. Sentences keep their order, and "extra" is
     * left out when it is null.
     */
    @Override
    public final JSONObject toJSON() {
        JsonMap map = new JsonMap();
        JsonArray jsArray = new JsonArray();
        for (Sentence sentence : sentences) {
            JSONObject obj = sentence.toJSON();
            jsArray.add(obj);
        }
        map.set("sentences", jsArray);
        if (extra != null) {
            JsonMap extraMap = new JsonMap();
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                extraMap.set(entry.getKey(), entry.getValue());
            }
            map.set("extra", extraMap);
        }
        return map;
    }

    /**
     * Uses the same two fields as equals, so equal results hash alike.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((extra == null) ? 0 : extra.hashCode());
        result = prime * result + ((sentences == null) ? 0 : sentences.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Needs an exact class match. Subclasses cannot occur because the class is final.
        if (getClass() != obj.getClass())
            return false;
        DictationResult other = (DictationResult) obj;
        if (extra == null) {
            if (other.extra != null)
                return false;
        } else if (!extra.equals(other.extra))
            return false;
        if (sentences == null) {
            if (other.sentences != null)
                return false;
        } else {
            // extra has already matched here, so list equality decides, comparing the sentences in
            // order.
            return sentences.equals(other.sentences);
        }
        return true;
    }

}
