/*
 * Holds a ranked list of recognition hypotheses and converts the whole tree to and from JSON. Each
 * hypothesis is an Entry with a constraint name, an integer score and an ordered list of Word
 * objects. toJSON nests the levels: the list calls Entry.toJSON, which calls Word.toJSON, giving
 * an "entries" array of objects that each carry a "words" array, and createFromJSON walks the same
 * keys back down. An entry is built by creating it with a constraint and score and then calling
 * addWord in spoken order, which also keeps its generic-speech flag current. Generic-speech words
 * compare and hash by word slot alone, so two hypotheses that differ only in what fills a generic
 * gap are equal.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.EqualityUtils;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entries keep the order given to a constructor or added through addInternal; ElvisResult reads
 * index 0 as the best hypothesis and index 1 as the runner-up.
 */
public class ElvisNbestList extends ReadOnlyList<ElvisNbestList.Entry> implements JSONCompliant {
    ElvisNbestList(List<Entry> choices) {
        super(choices);
    }

    ElvisNbestList(Entry... choices) {
        super(choices);
    }

    /**
     * Used only by createFromJSON, which passes the number of entries it is about to add.
     */
    private ElvisNbestList(int count) {
        super(count);
    }

    public JSONObject toJSON() {
        CompliantJSONObject json;

        json = new CompliantJSONObject();

        JSONArray entriesArray = new JSONArray();
        // Entries are serialized in list order, so createFromJSON rebuilds the same ranking.
        for (Entry entry : this) {
            entriesArray.put(entry.toJSON());
        }
        json.tryPut("entries", entriesArray);

        return json;
    }

    /**
     * Throws JSONException when "entries" is absent or not an array, or when any element or nested
     * field fails to parse; the exception propagates, so no partial list is returned.
     */
    public static ElvisNbestList createFromJSON(JSONObject json) throws JSONException {
        JSONArray entriesArray = json.getJSONArray("entries");

        ElvisNbestList list = new ElvisNbestList(entriesArray.length());

        for (int i = 0; i < entriesArray.length(); ++i) {
            list.addInternal(Entry.createFromJSON(entriesArray.getJSONObject(i)));
        }

        return list;
    }

    public static class Entry implements JSONCompliant {
        /**
         * Stored from the constructor's constraintId argument and written to JSON under
         * "constraint".
         */
        private final String constraint;
        private final List<Word> words;
        private final int score;
        /**
         * Derived, not serialized. It becomes true once any added word is generic speech and never
         * goes back to false, because words are only ever appended.
         */
        private boolean genericSpeechFound;

        Entry(String constraintId, int score) {
            this.constraint = constraintId;
            this.words = new ArrayList<Word>();
            this.score = score;
        }

        public String getConstraint() {
            return this.constraint;
        }

        public int getScore() {
            return this.score;
        }

        public boolean hasGenericSpeech() {
            return this.genericSpeechFound;
        }

        /**
         * Package-private building step: words are appended in spoken order, and toString and
         * equals both depend on that order.
         */
        final void addWord(Word word) {
            this.words.add(word);

            // Example: adding "call" (not generic) and then a generic word sets the flag on the
            // second call, and later non-generic words leave it true.
            if (!this.genericSpeechFound && word.isGenericSpeech) {
                this.genericSpeechFound = true;
            }
        }

        public List<Word> getWords() {
            return new ReadOnlyList<Word>(this.words);
        }

        @Override
        public final String toString() {
            StringBuilder sb;
            String separator;

            sb = new StringBuilder();
            separator = "";

            // Joins the word texts with single spaces by appending the separator only from the
            // second word on. For example, "call", a generic word and "home" give "call [?] home",
            // and an entry with no words gives an empty string.
            for (Word word : this.words) {
                sb.append(separator);
                sb.append(word.toString());
                separator = " ";
            }

            return sb.toString();
        }

        /**
         * The generic-speech flag is left out because createFromJSON recomputes it through
         * addWord.
         */
        public JSONObject toJSON() {
            CompliantJSONObject json;

            json = new CompliantJSONObject();

            json.tryPut("constraint", this.constraint);
            json.tryPut("score", this.score);

            JSONArray wordArray = new JSONArray();
            for (Word w : this.words) {
                wordArray.put(w.toJSON());
            }
            json.tryPut("words", wordArray);

            return json;
        }

        /**
         * Words go through addWord rather than straight into the list, so genericSpeechFound is
         * rebuilt from each word's "generic" field.
         */
        public static Entry createFromJSON(JSONObject json) throws JSONException {
            String constraint = json.getString("constraint");
            int score = json.getInt("score");

            Entry hypo = new Entry(constraint, score);

            JSONArray wordArray = json.getJSONArray("words");

            for (int i = 0; i < wordArray.length(); ++i) {
                hypo.addWord(Word.createFromJSON(wordArray.getJSONObject(i)));
            }

            return hypo;
        }

        @Override
        public final int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + this.score;
            result = prime * result + ((this.constraint == null) ? 0 : this.constraint.hashCode());
            // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
            result = prime * result + (this.genericSpeechFound ? 1231 : 1237);
            // List hashing delegates to Word.hashCode, which stays consistent with Word.equals for
            // generic words.
            result = prime * result + ((this.words == null) ? 0 : this.words.hashCode());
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
            Entry other = (Entry) obj;
            if (this.score != other.score) {
                return false;
            }
            if (this.constraint == null) {
                if (other.constraint != null) {
                    return false;
                }
            } else if (!this.constraint.equals(other.constraint)) {
                return false;
            }
            if (this.genericSpeechFound != other.genericSpeechFound) {
                return false;
            }
            if (this.words == null) {
                if (other.words != null) {
                    return false;
                }
            } else if (!this.words.equals(other.words)) {
                return false;
            }
            return true;
        }

        public static class Word implements JSONCompliant {
            public final String wordSlot;
            public final String surfaceForm;
            public final String spokenForm;
            public final String fullPhrase;
            /**
             * Written to JSON only when non-empty; createFromJSON turns a missing "wordids" key
             * back into an empty array, so an empty array survives a round trip.
             */
            public final int[] wordIds;
            public final boolean isGenericSpeech;
            public final int phraseId;

            /**
             * The short form builds a generic-speech word, with phraseId -1 and isGenericSpeech
             * true.
             */
            Word(String wordSlot, String surfaceForm, String spokenForm, String fullPhrase, int[] wordIds) {
                this(wordSlot, surfaceForm, spokenForm, fullPhrase, wordIds, -1, true);
            }

            Word(String wordSlot, String surfaceForm, String spokenForm, String fullPhrase, int[] wordIds, int phraseId, boolean isGenericSpeech) {
                this.wordSlot = wordSlot;
                this.surfaceForm = surfaceForm;
                // An empty spoken form is stored as null, so "" and null compare and hash the
                // same. This also matches the null default createFromJSON uses for a missing
                // "spoken" key.
                this.spokenForm = spokenForm != null && spokenForm.length() != 0 ? spokenForm : null;
                this.fullPhrase = fullPhrase;
                this.wordIds = wordIds;
                this.phraseId = phraseId;
                this.isGenericSpeech = isGenericSpeech;
            }

            public JSONObject toJSON() {
                CompliantJSONObject json;

                json = new CompliantJSONObject();

                json.tryPut("slot", this.wordSlot);
                json.tryPut("surface", this.surfaceForm);
                json.tryPut("spoken", this.spokenForm);
                json.tryPut("phrase", this.fullPhrase);
                json.tryPut("generic", this.isGenericSpeech);
                json.tryPut("phraseid", this.phraseId);

                if (this.wordIds.length > 0) {
                    JSONArray wordIdsArray = new JSONArray();
                    for (int wordId : this.wordIds) {
                        wordIdsArray.put(wordId);
                    }
                    json.tryPut("wordids", wordIdsArray);
                }

                return json;
            }

            public static Word createFromJSON(JSONObject json) throws JSONException {
                String wordSlot = json.getString("slot");
                String surfaceForm = json.getString("surface");
                String spokenForm = json.optString("spoken", null);
                String fullPhrase = json.getString("phrase");
                boolean isGenericSpeech = json.getBoolean("generic");
                int phraseId = json.getInt("phraseid");
                int[] wordIds;

                // optJSONArray yields null when the key is missing or is not an array, which
                // selects the empty-array branch below.
                JSONArray wordIdsArray = json.optJSONArray("wordids");
                if (wordIdsArray != null) {
                    wordIds = new int[wordIdsArray.length()];

                    for (int i = 0; i < wordIds.length; ++i) {
                        wordIds[i] = wordIdsArray.getInt(i);
                    }
                } else {
                    wordIds = new int[0];
                }

                return new Word(wordSlot, surfaceForm, spokenForm, fullPhrase, wordIds, phraseId, isGenericSpeech);
            }

            @Override
            public final int hashCode() {
                final int prime = 31;
                int result = 1;
                // Generic words hash by slot only, matching equals, which treats any two generic
                // words with the same slot as equal whatever their other fields hold.
                if (this.isGenericSpeech) {
                    return prime * result + ((this.wordSlot == null) ? 0 : this.wordSlot.hashCode());
                }
                result = prime * result + ((this.fullPhrase == null) ? 0 : this.fullPhrase.hashCode());
                // isGenericSpeech is always false on this path, so this term is the constant 1237.
                result = prime * result + (this.isGenericSpeech ? 1231 : 1237);
                result = prime * result + ((this.spokenForm == null) ? 0 : this.spokenForm.hashCode());
                result = prime * result + ((this.surfaceForm == null) ? 0 : this.surfaceForm.hashCode());
                result = prime * result + Arrays.hashCode(this.wordIds);
                result = prime * result + ((this.wordSlot == null) ? 0 : this.wordSlot.hashCode());
                result = prime * result + this.phraseId;
                return result;
            }

            @Override
            public final boolean equals(Object obj) {
                if (obj instanceof Word) {
                    Word other = (Word) obj;

                    if (!EqualityUtils.areEqual(this.wordSlot, other.wordSlot)) {
                        return false;
                    }

                    // The slot is checked first, so the generic shortcut applies only within one
                    // slot, and a generic word never equals a non-generic one.
                    if (this.isGenericSpeech && other.isGenericSpeech) {
                        return true;
                    } else if (this.isGenericSpeech != other.isGenericSpeech) {
                        return false;
                    }

                    if (this.phraseId != other.phraseId) {
                        return false;
                    }

                    if (!EqualityUtils.areEqual(this.surfaceForm, other.surfaceForm)) {
                        return false;
                    }
                    if (!EqualityUtils.areEqual(this.spokenForm, other.spokenForm)) {
                        return false;
                    }
                    if (!EqualityUtils.areEqual(this.fullPhrase, other.fullPhrase)) {
                        return false;
                    }
                    if (!Arrays.equals(this.wordIds, other.wordIds)) {
                        return false;
                    }

                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public final String toString() {
                // Generic words print as the placeholder "[?]"; others print their full phrase,
                // which may be null.
                if (this.isGenericSpeech) {
                    return "[?]";
                } else {
                    return this.fullPhrase;
                }
            }
        }
    }

}
