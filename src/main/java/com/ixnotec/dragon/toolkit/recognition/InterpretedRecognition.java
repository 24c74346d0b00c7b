package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer.DictationResultImpl;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONArray;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;
import com.ixnotec.dragon.toolkit.util.internal.Joiner;
import com.ixnotec.dragon.toolkit.util.internal.EqualityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstracts recognition results from their recognition source (cloud, local, etc).
 * Each {@link Choice} has a recognition type.
 */
public final class InterpretedRecognition implements JSONCompliant {

    /**
     * Reported when the source gave no gate confidence. This is the case for the no-argument and
     * prompt constructors and for JSON without "gate_confidence".
     */
    public static final int GATE_CONFIDENCE_UNAVAILABLE = -1;

    /**
     * An interpreted word in a phrase.  It has a text, and optionally a full text,
     * a pronunciation, and start and end times.
     */
    public static final class Word implements JSONCompliant {
        /**
         * Indicates that the start and end times are unspecified for this word.
         * See {@link #getStartTime()}, {@link #getEndTime()}.
         */
        public static final int TIMING_NOT_SUPPORTED = 0;

        // The word
        private final String text;
        // The full text (getFullText() falls back to text if not set)
        private final String fullText;
        // The pronunciation
        private final String pronunciation;
        // The start and end times
        private final long startTime, endTime;

        /**
         * When the source has no timing, both times are TIMING_NOT_SUPPORTED (0). The cloud and
         * Elvis interpreters always pass 0, 0.
         */
        public Word(String text, String fullText, String pronunciation, long startTime, long endTime) {
            this.text = text;
            this.fullText = fullText;
            this.pronunciation = pronunciation;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        /**
         * Gets the text, which is the word.
         * @return the text of the word
         */
        public final String getText() {
            return text;
        }

        /**
         * Gets the full text.
         * @return the full text of the word, or {@link #getText()} if no full text is set
         */
        public final String getFullText() {
            if (fullText == null) {
                return text;
            }
            return fullText;
        }

        /**
         * Gets the pronunciation, if available.
         * @return the pronunciation, or null if not available.
         */
        public final String getPronunciation() {
            return pronunciation;
        }

        /**
         * Gets the start time.  If timing is not available, the start and end times
         * will be 0 (equivalent to {@link #TIMING_NOT_SUPPORTED}).
         * @return The start time.
         */
        public final long getStartTime() {
            return startTime;
        }

        /**
         * Gets the end time.  If timing is not available, the start and end times
         * will be 0 (equivalent to {@link #TIMING_NOT_SUPPORTED}).
         * @return The end time.
         */
        public final long getEndTime() {
            return endTime;
        }

        /**
         * Indicates whether timing is supported for this word.
         * @return False if both times are {@link #TIMING_NOT_SUPPORTED}, true otherwise.
         */
        public final boolean isTimingSupported() {
            // Timing counts as supported when either time is non-zero, so a word starting at 0
            // with a non-zero end still reports timing.
            return (startTime != TIMING_NOT_SUPPORTED || endTime != TIMING_NOT_SUPPORTED);
        }

        @Override
        public final JSONObject toJSON() {
            CompliantJSONObject json = new CompliantJSONObject();
            json.tryPut("text", text);
            json.tryPut("fulltext", fullText);
            json.tryPut("pron", pronunciation);
            json.tryPut("start", startTime);
            json.tryPut("end", endTime);
            return json;
        }

        /**
         * Creates a {@link Word} from a compatible JSON representation.
         * @param json the serialized representation (must not be null)
         * @return the resurrected object (non-null)
         * @throws JSONException on failure to decode the JSON
         */
        public static Word createFromJSON(JSONObject json) throws JSONException {
            // "text", "start" and "end" are required and throw JSONException when missing.
            // "fulltext" and "pron" come back null when absent.
            final String text = json.getString("text");
            final String fullText = json.optString("fulltext", null);
            final String pronunciation = json.optString("pron", null);

            // Times are read back as int and widened to long.
            final int startTime = json.getInt("start");
            final int endTime = json.getInt("end");

            return new Word(text, fullText, pronunciation, startTime, endTime);
        }

        @Override
        public final String toString() {
            return text;
        }

        @Override
        public final int hashCode() {
            final int prime = 31;
            int result = 1;
            // Folds each 64-bit time into 32 bits the same way Long.hashCode does. The fields
            // hashed here are the same ones equals compares.
            result = prime * result + (int) (endTime ^ (endTime >>> 32));
            result = prime * result + ((fullText == null) ? 0 : fullText.hashCode());
            result = prime * result + ((pronunciation == null) ? 0 : pronunciation.hashCode());
            result = prime * result + (int) (startTime ^ (startTime >>> 32));
            result = prime * result + ((text == null) ? 0 : text.hashCode());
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
            Word other = (Word) obj;
            if (endTime != other.endTime)
                return false;
            if (fullText == null) {
                if (other.fullText != null)
                    return false;
            } else if (!fullText.equals(other.fullText))
                return false;
            if (pronunciation == null) {
                if (other.pronunciation != null)
                    return false;
            } else if (!pronunciation.equals(other.pronunciation))
                return false;
            if (startTime != other.startTime)
                return false;
            if (text == null) {
                if (other.text != null)
                    return false;
            } else if (!text.equals(other.text))
                return false;
            return true;
        }
    }

    /**
     * A phrase in the {@link InterpretedRecognition.Choice}.
     */
    public static final class Phrase implements JSONCompliant {
        // The tag label
        private final String key;
        // The transcription of the phrase
        private final String text;
        // The list of interpreted words, if available
        private final ReadOnlyList<Word> words;
        // Other extra metadata about the phrase in a Data.Dictionary
        private final Data.Dictionary extra;

        private final DictationResult dictationResult;
        private final boolean recognized;

        public Phrase(String key, String transcription, List<Word> words, Data.Dictionary extra, boolean recognized) {
            this(key, transcription, words, null, extra, recognized);
        }

        /**
         * Dictation phrases carry no word list, are always recognized, and take their text from
         * dictationResult.toString(), so dictationResult must not be null.
         */
        public Phrase(String key, DictationResult dictationResult, Data.Dictionary extra) {
            this(key, dictationResult.toString(), null, dictationResult, extra, true);
        }

        private Phrase(String key, String transcription, List<Word> words, DictationResult dictationResult,
                       Data.Dictionary extra, boolean recognized) {
            this.key = key;
            this.text = transcription;
            // A null word list becomes an empty one, so getWords() never returns null and the
            // phrase start and end times fall back to 0.
            this.words = (words == null) ? new ReadOnlyList<Word>() : new ReadOnlyList<>(words);
            this.extra = extra;
            this.dictationResult = dictationResult;
            this.recognized = recognized;
        }

        /**
         * Returns the concept associated with the phrase.
         * @return the "concept" that is associated with spoken audio.
         */
        public final String getKey() {
            return key;
        }

        /**
         * Returns true if phrase is a recognized result, false otherwise.
         * @return {@code true} if the phrase is a recognized result
         */
        public final boolean isRecognized() {
            return recognized;
        }

        /**
         * Gets the list of {@link InterpretedRecognition.Word}s in the phrase.  This will be empty if there isn't word level information.
         * @return the list of words.
         */
        public final List<Word> getWords() {
            return words;
        }

        /**
         * Returns the start time of the phrase, equal to getWords().get(0).getStartTime() if there are words.
         * @return the beginning time of the phrase, or 0 if the words list is empty.
         */
        public final long getStartTime() {
            if (!words.isEmpty()) {
                return words.get(0).startTime;
            }
            return 0;
        }

        /**
         * return the end time of the phrase, equal to getWords().get(getWords().size()-1).getEndTime() if there are words.
         * @return the end time of the phrase, or 0 if the words list is empty
         */
        public final long getEndTime() {
            if (!words.isEmpty()) {
                Word last = words.get(words.size() - 1);
                return last.endTime;
            }
            return 0;
        }

        /**
         * Get the associated metadata as a {@link Data.Dictionary}.
         * @return the associated extra data. Could be null.
         */
        public final Data.Dictionary getExtra() {
            return extra;
        }

        /**
         * Returns the DictationResult for this phrase.
         * @return the DictationResult for this phrase.  May be null if the DictationResult is not available
         */
        public final DictationResult getDictationResult() {
            return dictationResult;
        }

        @Override
        public final String toString() {
            return text;
        }

        @Override
        public final int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((dictationResult == null) ? 0 : dictationResult.hashCode());
            result = prime * result + ((extra == null) ? 0 : extra.hashCode());
            // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
            result = prime * result + ((recognized) ? 1231 : 1237);
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            result = prime * result + ((text == null) ? 0 : text.hashCode());
            result = prime * result + ((words == null) ? 0 : words.hashCode());
            return result;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Phrase other = (Phrase) obj;
            if (dictationResult == null) {
                if (other.dictationResult != null) {
                    return false;
                }
            } else if (!dictationResult.equals(other.dictationResult)) {
                return false;
            }
            if (extra == null) {
                if (other.extra != null) {
                    return false;
                }
            } else if (!extra.equals(other.extra)) {
                return false;
            }
            if (recognized != other.recognized) {
                return false;
            }
            if (key == null) {
                if (other.key != null) {
                    return false;
                }
            } else if (!key.equals(other.key)) {
                return false;
            }
            if (text == null) {
                if (other.text != null) {
                    return false;
                }
            } else if (!text.equals(other.text)) {
                return false;
            }
            if (words == null) {
                if (other.words != null) {
                    return false;
                }
            } else if (!words.equals(other.words)) {
                return false;
            }
            return true;
        }

        @Override
        public final JSONObject toJSON() {
            // "words" and "isrecognized" are always written because createFromJSON requires them.
            // "extra" and "dictresult" are written only when present.
            CompliantJSONObject json = new CompliantJSONObject();
            json.tryPut("key", key);
            json.tryPut("trans", text);
            if (extra != null) {
                json.tryPut("extra", extra.toJSON());
            }
            json.tryPut("words", words);
            json.tryPut("isrecognized", recognized);
            if (dictationResult != null) {
                json.tryPut("dictresult", dictationResult.toJSON());
            }
            return json;
        }

        /**
         * Creates a {@link Phrase} from a compatible JSON representation.
         * @param json the serialized representation (must not be null)
         * @return the resurrected object (non-null)
         * @throws JSONException on failure to decode the JSON
         */
        public static Phrase createFromJSON(JSONObject json) throws JSONException {
            // An absent "key" reads back as an empty string rather than null; getPhrase() and
            // matches() treat those as different keys.
            final String key = json.optString("key");
            // "trans", "isrecognized" and "words" are required. "extra" and "dictresult" are
            // optional and become null when absent.
            final String trans = json.getString("trans");
            final boolean isRecognized = json.getBoolean("isrecognized");

            final JSONArray words = json.getJSONArray("words");
            final List<Word> transWords = new ArrayList<Word>(words.length());
            for (int i = 0; i < words.length(); i++) {
                transWords.add(Word.createFromJSON(words.getJSONObject(i)));
            }
            final Data.Dictionary ds;
            final JSONObject extra = json.optJSONObject("extra");
            if (extra != null) {
                ds = Data.Dictionary.createFromJSON(extra);
            } else {
                ds = null;
            }
            final DictationResult dr;
            final JSONObject dresult = json.optJSONObject("dictresult");
            if (dresult != null) {
                dr = DictationResultImpl.fromJSON(dresult);
            } else {
                dr = null;
            }
            return new Phrase(key, trans, transWords, dr, ds, isRecognized);
        }
    }

    /**
     * Info for each transcription
     */
    public static final class Choice implements JSONCompliant {

        // The type of recognition
        private final String recognitionType;
        // The entire transcription
        private final String transcription;
        // Extra data of the choice
        private final Data.Dictionary extra;
        // The list of phrases
        private final List<Phrase> phrases;
        /**
         * Maps each phrase key, null included, to its phrase. When keys repeat, the later phrase
         * wins here, while the phrases list keeps all of them.
         */
        private final Map<String, Phrase> phraseMap;
        // Transcription score
        private final int score;

        /**
         * Computed once in the constructor. It is false as soon as one phrase is unrecognized, and
         * true for a choice with no phrases.
         */
        private final boolean allRecognized;

        /**
         * The given phrases are copied into a new list, so the caller may change its list
         * afterwards. Choices are only built through addChoice, resolveUnrecognizedPhrases or
         * createFromJSON.
         */
        private Choice(String transcription, String recognitionType, int score, List<Phrase> phrases, Data.Dictionary extra) {
            this.recognitionType = recognitionType;
            this.phraseMap = new HashMap<>();
            this.phrases = new ArrayList<>(phrases.size());
            this.transcription = transcription;
            this.score = score;
            this.extra = extra;

            boolean allRecognized = true;
            this.phrases.addAll(phrases);
            for (Phrase phr : phrases) {
                this.phraseMap.put(phr.getKey(), phr);
                if (!phr.isRecognized()) {
                    allRecognized = false;
                }
            }
            this.allRecognized = allRecognized;
        }

        /**
         * Gets the type of the recognition.
         *
         * @return the recognition type
         */
        public final String getRecognitionType() {
            return recognitionType;
        }

        /**
         * Indicate whether all phrases in this choice are fully recognized (i.e. without unrecognized words).
         *
         * @return true if ALL phrases in this Choice are fully recognized, false if there is a mixture of
         *         recognized and unrecognized phrases.
         */
        public final boolean isAllRecognized() {
            return allRecognized;
        }

        /**
         * A choice that contains unrecognized phrases matches any other choice. A fully recognized
         * choice matches only a choice of the same recognition type that has the same phrase keys
         * in the same order; phrase text and scores are not compared.
         */
        public final boolean matches(Choice other) {
            if (!isAllRecognized()) {
                return true;
            }
            if (!EqualityUtils.areEqual(other.recognitionType, recognitionType)) {
                return false;
            }
            final int a = this.phrases.size();
            final int b = other.phrases.size();
            if (a != b) {
                return false;
            }
            for (int i = 0; i < a; i++) {
                final Phrase p1 = this.phrases.get(i);
                final Phrase p2 = other.phrases.get(i);
                if (!EqualityUtils.areEqual(p1.getKey(), p2.getKey())) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns a choice in which each unrecognized phrase that has a key is replaced by a
         * recognized phrase from a choice of interpRec. The lookup tries the same key first, then
         * the same position. A fully recognized choice is returned unchanged. When a phrase cannot
         * be replaced (including any phrase without a key), it is kept if allowPartialRecognitions
         * is true; otherwise null is returned. The new choice keeps this score and type. Its extra
         * comes only from the choices that supplied phrases, and is null if none did; this
         * choice's own extra is not carried over.
         */
        public final Choice resolveUnrecognizedPhrases(InterpretedRecognition interpRec, boolean allowPartialRecognitions) {
            if (isAllRecognized()) {
                return this;
            }

            final List<Phrase> phrases = new ArrayList<>(this.phrases.size());
            // Zero-based index of the current phrase, used for the positional fallback.
            int count = -1;
            Data.Dictionary multiExtra = null;
            for (Phrase phrase : this.phrases) {
                count++;
                Phrase resolvedPhrase = null;
                if (!phrase.recognized) {
                    final String key = phrase.getKey();
                    if (key != null) {
                        // Find the phrase by scanning other choices.
                        for (Choice choice : interpRec.choices) {
                            if (this.matches(choice)) {
                                // Try to get the same tag, else the same position.
                                Phrase p2 = choice.getPhrase(key);
                                // The positional fallback only applies when the other choice has a
                                // phrase at this index.
                                if ((p2 == null) && (count < choice.getPhrases().size())) {
                                    p2 = choice.getPhrases().get(count);
                                }
                                // Choices are scanned in list order and the first recognized
                                // candidate wins, so earlier choices take precedence.
                                if ((p2 != null) && p2.recognized) {
                                    resolvedPhrase = p2;
                                    // Merge the extras of the choices used
                                    if (multiExtra == null) {
                                        if (choice.extra != null) {
                                            multiExtra = new Data.Dictionary();
                                            multiExtra.putAll(choice.extra);
                                        }
                                    } else if (choice.extra != null) {
                                        multiExtra.putAll(choice.extra);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    if (resolvedPhrase == null) {
                        if (allowPartialRecognitions) {
                            resolvedPhrase = phrase;
                        } else {
                            Logger.warn(this, "Unable to resolve unrecognized phrases in " + transcription);
                            return null;
                        }
                    }
                } else {
                    resolvedPhrase = phrase;
                }
                phrases.add(resolvedPhrase);
            }

            // The transcription is rebuilt from the resolved phrases, so it reflects the
            // replacements.
            String  newTrans  = Joiner.join(phrases, " ");
            return new Choice(newTrans, this.recognitionType, this.score, phrases, multiExtra);
        }

        /**
         * Gets the score for this {@link InterpretedRecognition.Choice}.
         *
         * @return the transcription score
         */
        public final int getScore() {
            return score;
        }

        /**
         * Gets the list of phrases in this choice.  May be empty.
         * @return the list of phrases
         */
        public final List<Phrase> getPhrases() {
            return phrases;
        }

        /**
         * Convenience method for getting a phrase by key, or null if not found.
         * @param key the key to search for (may be null)
         * @return the {@link Phrase} with the given key, or null if none matches.
         */
        public final Phrase getPhrase(String key) {
            return phraseMap.get(key);
        }

        /**
         * Gets any extra data.
         *
         * @return the extra data, or null if none exists.
         */
        public final Data.Dictionary getExtra() {
            return extra;
        }

        @Override
        public String toString() {
            return transcription;
        }

        /**
         * Hashes the same fields equals compares, including the derived phraseMap and
         * allRecognized.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((extra == null) ? 0 : extra.hashCode());
            result = prime * result + ((allRecognized) ? 1231 : 1237);
            result = prime * result + ((phraseMap == null) ? 0 : phraseMap.hashCode());
            result = prime * result + ((phrases == null) ? 0 : phrases.hashCode());
            result = prime * result + ((recognitionType == null) ? 0 : recognitionType.hashCode());
            result = prime * result + score;
            result = prime * result + ((transcription == null) ? 0 : transcription.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Choice other = (Choice) obj;
            if (extra == null) {
                if (other.extra != null) {
                    return false;
                }
            } else if (!extra.equals(other.extra)) {
                return false;
            }
            if (allRecognized != other.allRecognized) {
                return false;
            }
            if (phraseMap == null) {
                if (other.phraseMap != null) {
                    return false;
                }
            } else if (!phraseMap.equals(other.phraseMap)) {
                return false;
            }
            if (phrases == null) {
                if (other.phrases != null) {
                    return false;
                }
            } else if (!phrases.equals(other.phrases)) {
                return false;
            }
            if (recognitionType == null) {
                if (other.recognitionType != null) {
                    return false;
                }
            } else if (!recognitionType.equals(other.recognitionType)) {
                return false;
            }
            if (score != other.score) {
                return false;
            }
            if (transcription == null) {
                if (other.transcription != null) {
                    return false;
                }
            } else if (!transcription.equals(other.transcription)) {
                return false;
            }
            return true;
        }

        @Override
        public JSONObject toJSON() {
            // "trans", "type", "score" and "phrases" are always written because createFromJSON
            // requires them. "extra" is written only when present.
            CompliantJSONObject json = new CompliantJSONObject();
            json.tryPut("trans", transcription);
            json.tryPut("type", recognitionType);
            json.tryPut("score", score);
            if (extra != null) {
                json.tryPut("extra", extra);
            }
            CompliantJSONArray phrases = new CompliantJSONArray();
            for (Phrase phrase : this.phrases) {
                phrases.add(phrase.toJSON());
            }
            json.tryPut("phrases", phrases);

            return json;
        }

        /**
         * Creates a Choice from a compatible JSON representation.
         * @param json the serialized representation (must not be null)
         * @return the resurrected object (non-null)
         * @throws JSONException on failure to decode the JSON
         */
        public static Choice createFromJSON(JSONObject json) throws JSONException {
            // "trans", "type", "score" and "phrases" are required. "extra" is optional and becomes
            // null when absent.
            final String trans = json.getString("trans");
            final String type = json.getString("type");
            final int score = json.getInt("score");
            final JSONArray phrases = json.getJSONArray("phrases");
            final List<Phrase> transPhrases = new ArrayList<>(phrases.length());
            for (int i = 0; i < phrases.length(); i++) {
                transPhrases.add(Phrase.createFromJSON(phrases.getJSONObject(i)));
            }

            final Data.Dictionary ds;
            final JSONObject extra = json.optJSONObject("extra");
            if (extra != null) {
                ds = Data.Dictionary.createFromJSON(extra);
            } else {
                ds = null;
            }

            return new Choice(trans, type, score, transPhrases, ds);
        }
    }

    private final List<Choice> choices;
    private final String prompt;
    private final int gateConfidence;

    /**
     * Creates an empty InterpretedRecognition with no choices
     */
    public InterpretedRecognition() {
        // A null literal can only bind to the String constructor, so this gives no prompt and
        // GATE_CONFIDENCE_UNAVAILABLE.
        this(null);
    }

    /**
     * Used for results that report a gate confidence. Such a result never has a prompt.
     */
    public InterpretedRecognition(int gateConfidence) {
        this.choices = new ArrayList<>();
        this.prompt = null;
        this.gateConfidence = gateConfidence;
    }

    /**
     * Creates an empty InterpretedRecognition with a prompt to be spoken to the user.
     * The InterpretedRecognition will not have a gate confidence (returns GATE_CONFIDENCE_UNAVAILABLE)
     *
     * @param prompt the prompt to be spoken to the user.
     */
    public InterpretedRecognition(String prompt) {
        this.choices = new ArrayList<>();
        this.prompt = prompt;
        this.gateConfidence = GATE_CONFIDENCE_UNAVAILABLE;
    }

    /**
     * The choices are copied into a new list, so later changes to the given list do not affect
     * this result.
     */
    private InterpretedRecognition(List<Choice> choices, String prompt, int gateConfidence) {
        this.choices = new ArrayList<>(choices.size());
        this.choices.addAll(choices);

        this.prompt = prompt;
        this.gateConfidence = gateConfidence;
    }

    /**
     * Gets a prompt to be spoken to the user
     *
     * @return prompt to be spoken to the user (may be null)
     */
    public final String getPrompt() {
        return prompt;
    }

    /**
     * Gets the score for the transcription.  Returns the score of the first choice,
     * or 0 if there are no choices.
     *
     * @see Choice#getScore()
     *
     * @return the score of the first choice
     */
    public final int getScore() {
        if (!choices.isEmpty()) {
            return choices.get(0).getScore();
        }
        return 0;
    }

    /**
     * Gets the gate confidence value of the interpretation, if available.
     *
     * @return the gate value of the interpretation or GATE_CONFIDENCE_UNAVAILABLE if
     *         the information is not available
     */
    public final int getGateConfidence() {
        return gateConfidence;
    }

    /**
     * Gets a list of all {@link Phrase}s in this interpretation - using the first {@link Choice}.
     *
     * @see #getChoice(int)
     *
     * @return a list of all phrases in this result
     */
    public final List<Phrase> getPhrases() {
        if (!choices.isEmpty()) {
            return choices.get(0).getPhrases();
        } else {
            // Returns a new empty list on each call when there are no choices.
            return new ArrayList<>(0);
        }
    }

    /**
     * Gets a phrase by key, using the first {@link Choice}.
     * @param key the key to search for
     * @return the {@link Phrase} with the given key, or null if
     *         there are no choices or there is no matching phrase
     */
    public final Phrase getPhrase(String key) {
        if (!choices.isEmpty()) {
            return choices.get(0).getPhrase(key);
        }
        return null;
    }

    /**
     * Adds a choice to this result (for convenience).
     * @param transcription the entire transcription
     * @param type the recognition type
     * @param score the score
     * @param phrases the list of phrases (must not be null)
     * @param extra the extra data (may be null)
     */
    public final void addChoice(String transcription, String type, int score, List<Phrase> phrases, Data.Dictionary extra) {
        // phrases must not be null; the choice copies it, so the caller may reuse the list.
        // Choices keep insertion order, and the first one added drives getScore, getPhrases,
        // getPhrase and toString.
        Choice choice = new Choice(transcription, type, score, phrases, extra);
        this.choices.add(choice);
    }

    /**
     * Returns the number of choices in this interpretation
     * @return the number of choices (positive if available, 0 if not)
     */
    public final int getChoiceCount() {
        return choices.size();
    }

    /**
     * Gets the first choice
     * @return the first choice; there must be at least one choice
     */
    public final Choice getFirstChoice() {
        // Throws IndexOutOfBoundsException when there are no choices.
        return choices.get(0);
    }

    /**
     * Gets the given choice
     * @param index the choice index, in [0, getChoiceCount())
     * @return the choice at the given index
     * @see #getChoiceCount()
     */
    public final Choice getChoice(int index) {
        return choices.get(index);
    }

    @Override
    public final String toString() {
        if (!choices.isEmpty()) {
            return choices.get(0).toString();
        } else {
            return "[no choices]";
        }
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((choices == null) ? 0 : choices.hashCode());
        result = prime * result + gateConfidence;
        result = prime * result + ((prompt == null) ? 0 : prompt.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        InterpretedRecognition other = (InterpretedRecognition) obj;
        if (choices == null) {
            if (other.choices != null) {
                return false;
            }
        } else if (!choices.equals(other.choices)) {
            return false;
        }
        if (gateConfidence != other.gateConfidence) {
            return false;
        }
        if (prompt == null) {
            if (other.prompt != null) {
                return false;
            }
        } else if (!prompt.equals(other.prompt)) {
            return false;
        }
        return true;
    }

    @Override
    public final JSONObject toJSON() {
        CompliantJSONObject json = new CompliantJSONObject();
        // Choices are written in order, so createFromJSON rebuilds them in the same order.
        CompliantJSONArray choices = new CompliantJSONArray();
        for (Choice choice : this.choices) {
            choices.add(choice.toJSON());
        }
        json.tryPut("choices", choices);
        json.tryPut("prompt", prompt);
        json.tryPut("gate_confidence", gateConfidence);
        return json;
    }

    /**
     * Creates a {@link InterpretedRecognition} from a compatible JSON representation.
     * @param json the serialized representation (must not be null)
     * @return the resurrected object (non-null)
     * @throws JSONException on failure to decode the JSON
     */
    public static InterpretedRecognition createFromJSON(JSONObject json) throws JSONException {
        final JSONArray choices = json.getJSONArray("choices");
        final List<Choice> transChoices = new ArrayList<>(choices.length());
        for (int i = 0; i < choices.length(); i++) {
            transChoices.add(Choice.createFromJSON(choices.getJSONObject(i)));
        }

        // A missing prompt gives null, and a missing gate confidence gives
        // GATE_CONFIDENCE_UNAVAILABLE. "choices" is required.
        final String prompt = json.optString("prompt", null);
        final int gateConfidence = json.optInt("gate_confidence", GATE_CONFIDENCE_UNAVAILABLE);
        return new InterpretedRecognition(transChoices, prompt, gateConfidence);
    }
}
