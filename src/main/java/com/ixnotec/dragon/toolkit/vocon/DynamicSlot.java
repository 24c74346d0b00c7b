/*
 * Holds a named slot of words that a recognizer fills at run time: words added directly, plus
 * attached WordList objects, a domain string and a rebuild mode. Callers build it, attach lists
 * and add words, then call getRebuildType to choose how the slot is rebuilt and walk getWords to
 * obtain WordAction items. The nested WordIterator drains the direct words first, then each list
 * in turn, and finished() settles the changes of the lists it emptied. Only the id, domain,
 * rebuild mode and direct words go to and from JSON; attached lists are neither written nor read.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONArray;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicSlot
implements JSONCompliant {
    private final String id;
    private final String domain;
    private final List<Word> words;
    /**
     * Kept free of duplicates by the contains check in attachWordList, which relies on
     * WordList.equals.
     */
    private final List<WordList> wordLists;
    /**
     * One of the RebuildModes values; the constructor does not check the range, so any int is
     * stored as given.
     */
    private final int rebuildMode;

    /**
     * Defaults to domain "normal" (Domains.DYNAMICSLOT_NORMAL) and rebuild mode 2, which is
     * DYNAMICSLOT_REBUILD_SKIP_EXISTING.
     */
    public DynamicSlot(String id) {
        this(id, "normal", 2);
    }

    public DynamicSlot(String id, String domain) {
        this(id, domain, 2);
    }

    public DynamicSlot(String id, String domain, int rebuildMode) {
        // Both strings go through Checker before any field is assigned, so a rejected id leaves no
        // half-built slot.
        Checker.checkStrings("id", new String[]{id});
        Checker.checkStrings("domain", new String[]{domain});
        this.id = id;
        this.words = new ArrayList<Word>();
        this.wordLists = new ArrayList<WordList>();
        this.domain = domain;
        this.rebuildMode = rebuildMode;
    }

    /**
     * Shallow copy: the new slot has its own lists, but they hold the same Word and WordList
     * objects. Adding a word to the copy leaves the original unchanged, while a change inside a
     * shared WordList shows in both.
     */
    public DynamicSlot copy() {
        DynamicSlot copy = new DynamicSlot(this.id, this.domain, this.rebuildMode);
        copy.words.addAll(this.words);
        copy.wordLists.addAll(this.wordLists);
        return copy;
    }

    public String getId() {
        return this.id;
    }

    public String getDomain() {
        return this.domain;
    }

    /**
     * Both lists take part in the hash and in equals, so adding a word or attaching a list changes
     * hashCode. A slot must not be changed while it serves as a key in a hash-based set or map.
     */
    public final int hashCode() {
        int result = 1;
        result = 31 * result + (this.domain == null ? 0 : this.domain.hashCode());
        result = 31 * result + (this.id == null ? 0 : this.id.hashCode());
        result = 31 * result + this.rebuildMode;
        result = 31 * result + (this.wordLists == null ? 0 : this.wordLists.hashCode());
        result = 31 * result + (this.words == null ? 0 : this.words.hashCode());
        return result;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        DynamicSlot other = (DynamicSlot)obj;
        if (this.domain == null ? other.domain != null : !this.domain.equals(other.domain)) {
            return false;
        }
        if (this.id == null ? other.id != null : !this.id.equals(other.id)) {
            return false;
        }
        if (this.rebuildMode != other.rebuildMode) {
            return false;
        }
        if (this.wordLists == null ? other.wordLists != null : !this.wordLists.equals(other.wordLists)) {
            return false;
        }
        return !(this.words == null ? other.words != null : !this.words.equals(other.words));
    }

    public int getRebuildType() {
        return this.getRebuildType(false);
    }

    /**
     * Mode 0 (full) is returned as is. For any other mode, the first attached list that reports it
     * needs a full update forces 0. Example: mode 2 with one list whose fullUpdateRequired(false)
     * is true yields 0; with no lists it yields 2.
     */
    public int getRebuildType(boolean allowPartial) {
        if (this.rebuildMode != 0) {
            for (WordList list : this.wordLists) {
                if (!list.fullUpdateRequired(allowPartial)) continue;
                return 0;
            }
        }
        return this.rebuildMode;
    }

    /**
     * getFullSet picks each list's full iterator when true and its modified iterator when false;
     * the direct words are included in full either way.
     */
    public WordIterator getWords(boolean getFullSet) {
        return new WordIterator(this.words, this.wordLists, getFullSet);
    }

    public boolean hasWordList() {
        return !this.wordLists.isEmpty();
    }

    /**
     * The list itself is stored, not a copy, so later changes to it are seen by this slot.
     */
    public void attachWordList(WordList list) {
        if (!this.wordLists.contains(list)) {
            this.wordLists.add(list);
        }
    }

    /**
     * Duplicates are kept, so a word added twice is produced twice by getWords.
     */
    public void addWord(Word word) {
        Checker.checkNotNull("word", word);
        this.words.add(word);
    }

    public void addWords(Iterable<Word> words) {
        Checker.checkNotNull("words", words);
        for (Word w : words) {
            this.words.add(w);
        }
    }

    /**
     * List.remove(Object) drops only the first equal entry for each element. A word added twice
     * and removed once stays once; words not present are ignored.
     */
    public void removeWords(Iterable<Word> words) {
        Checker.checkNotNull("words", words);
        for (Word w : words) {
            this.words.remove(w);
        }
    }

    /**
     * Only the direct words are cleared; attached word lists stay.
     */
    public void clear() {
        this.words.clear();
    }

    /**
     * Word lists are not written, so a slot restored by createFromJSON has only its direct words.
     */
    public JSONObject toJSON() {
        CompliantJSONObject obj = new CompliantJSONObject();
        obj.putValue("id", this.id);
        obj.putValue("domain", this.domain);
        obj.putValue("rebuildmode", Integer.valueOf(this.rebuildMode));
        CompliantJSONArray wordarray = new CompliantJSONArray();
        for (Word w : this.words) {
            wordarray.put(w.toJSON());
        }
        obj.putValue("words", wordarray);
        return obj;
    }

    /**
     * Missing keys or wrong types make org.json throw JSONException. The id and domain then pass
     * the constructor's Checker checks, and the words are rebuilt in array order.
     */
    public static DynamicSlot createFromJSON(JSONObject data) throws JSONException {
        int i = 0;
        String id = data.getString("id");
        String domain = data.getString("domain");
        int rebuildmode = data.getInt("rebuildmode");
        DynamicSlot slot = new DynamicSlot(id, domain, rebuildmode);
        JSONArray wordsarray = data.getJSONArray("words");
        int size = wordsarray.length();
        for (i = 0; i < size; ++i) {
            slot.addWord(Word.createFromJSON(wordsarray.getJSONObject(i)));
        }
        return slot;
    }

    /**
     * Values accepted as rebuildMode and returned by getRebuildType; 0 is the only value
     * getRebuildType can substitute for the stored one.
     */
    public static final class RebuildModes {
        public static final int DYNAMICSLOT_REBUILD_FULL = 0;
        public static final int DYNAMICSLOT_REBUILD_UPDATE = 1;
        public static final int DYNAMICSLOT_REBUILD_SKIP_EXISTING = 2;
    }

    public static final class Domains {
        public static final String DYNAMICSLOT_NORMAL = "normal";
        public static final String DYNAMICSLOT_NAME = "name";
        public static final String DYNAMICSLOT_ARTIST = "artist";
        public static final String DYNAMICSLOT_ALBUM = "album";
        public static final String DYNAMICSLOT_TITLE = "title";
    }

    /**
     * Takes a snapshot of the slot's direct words at construction, plus one iterator per attached
     * list, so later addWord calls on the slot do not reach an existing iterator. The next action
     * is computed one step ahead, so hasNext has no side effects.
     */
    public static class WordIterator {
        private final LinkedList<Word> words = new LinkedList();
        private final LinkedList<WordList.WordIterator> iterators = new LinkedList();
        private final LinkedList<WordList.WordIterator> exhaustedIterators = new LinkedList();
        private WordAction nextAction;

        private WordIterator(List<Word> words, List<WordList> wordLists, boolean getFullSet) {
            if (words != null) {
                this.words.addAll(words);
            }
            if (wordLists != null) {
                for (WordList wordList : wordLists) {
                    WordList.WordIterator wordIterator;
                    if (getFullSet) {
                        wordIterator = wordList.getFullIterator();
                    } else {
                        wordIterator = wordList.getModifiedIterator();
                    }
                    this.iterators.add(wordIterator);
                }
            }
            this.nextAction = this.computeNextAction();
        }

        /**
         * Returns null once exhausted; each non-null call advances the look-ahead.
         */
        public WordAction getNext() {
            WordAction ret = this.nextAction;
            if (this.nextAction != null) {
                this.nextAction = this.computeNextAction();
            }
            return ret;
        }

        public boolean hasNext() {
            return this.nextAction != null;
        }

        /**
         * Only lists whose iterators were fully drained are settled. Iterators not yet reached,
         * for example because iteration stopped early, are neither accepted nor discarded.
         */
        public void finished(boolean acceptChange) {
            for (WordList.WordIterator wordIterator : this.exhaustedIterators) {
                if (acceptChange) {
                    wordIterator.acceptChanges();
                    continue;
                }
                wordIterator.discardChanges();
            }
        }

        // Directly added words come first, then the word lists; exhausted list iterators
        // are kept so that finished() can accept or discard their changes.
        private WordAction computeNextAction() {
            Word word;
            if (!this.words.isEmpty()) {
                WordAction action = null;
                if ((word = this.words.remove()) != null) {
                    action = new WordAction(word, true);
                }
                return action;
            }
            while (!this.iterators.isEmpty()) {
                WordAction action = null;
                // An iterator whose next() returns null is treated as exhausted, just like one
                // whose hasNext() is false, and moves to exhaustedIterators.
                if (this.iterators.getFirst().hasNext()) {
                    action = this.iterators.getFirst().next();
                }
                if (action != null) {
                    return action;
                }
                this.exhaustedIterators.add(this.iterators.remove());
            }
            return null;
        }
    }
}
