package com.ixnotec.dragon.toolkit.vocon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * A wakeup-check result, containing a list of phrases
 * with their quality metrics.
 * </p>
 */

public class WakeupCheckResult {

    /**
     * <p>
     * The four levels of the wakeup phrase quality.
     * </p>
     */
    public class VoconWuwQuality {
        /**
         * <p>
         * Invalid quality.
         * </p>
         */
        public static final int INVALID = -1;

        /**
         * <p>
         * Good quality, suitable for wakeup.
         * </p>
         */
        public static final int GOOD = 0;

        /**
         * <p>
         * Weak quality, marginally suitable for wakeup.
         * </p>
         */
        public static final int WEAK = 1;

        /**
         * <p>
         * Bad quality, not suitable for wakeup.
         * <p>
         */
        public static final int BAD = 2;
    }

    /**
     * Holds the phrase and its quality metric.
     */
    public class PhraseInfo {

        private String phrase;
        private int quality;

        /**
         * <p>
         * Gets the phrase
         * </p>
         * @return The wakeup phrase.
         */
        public String getPhrase() {
            return phrase;
        }

        /**
         * <p>
         * Gets the phrase's quality metric.
         * </p>
         * @return The quality of the phrase.
         */
        public int getQuality() {
            return quality;
        }

        /**
         * <p>
         * Constructor
         * </p>
         * @param phrase the wakeup phrase
         * @param quality the wakeup phrase's quality metric.
         */
        public PhraseInfo(String phrase, int quality) {
            // The quality is not checked against the VoconWuwQuality constants.
            this.phrase = phrase;
            this.quality = quality;
        }
    }

    /**
     * Keyed by phrase, so adding the same phrase again replaces its quality. Iteration order is
     * not insertion order.
     */
    private HashMap<String, Integer> phraseQualities = new HashMap<String, Integer>();

    /**
     * <p>
     * Gets the list of phrases with their quality metrics.
     * </p>
     * @return The list of wakeup phrases with their quality metrics (@see PhraseInfo).
     */
    public List<PhraseInfo> getPhrasesInfo() {
        // Builds a new list on each call. PhraseInfo is a non-static inner class, so each instance
        // is tied to this result.
        ArrayList<PhraseInfo> phrasesInfo = new ArrayList<PhraseInfo>();
        for (Map.Entry<String, Integer> pair : phraseQualities.entrySet()) {
            phrasesInfo.add(new PhraseInfo(pair.getKey(), pair.getValue()));
        }
        return phrasesInfo;
    }

    WakeupCheckResult() {
    }

    /**
     * <p>
     * Adds a phrase to this WakeupCheckResult, along with its quality metric.
     * </p>
     * @param phrase The wakeup phrase
     * @param quality The wakeup phrase's quality metric.
     */
    final void addPhrase(String phrase, int quality) {
        this.phraseQualities.put(phrase, quality);

    }
}
