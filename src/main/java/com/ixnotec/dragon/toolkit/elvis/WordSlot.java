/*
 * Models a grammar slot: an id, an integer type and rebuild mode, directly added words, attached
 * WordLists, and a flag saying whether a WordList is required. getWords builds a WordIterator that
 * first yields each direct word as a WordAction and then drains each WordList's full or modified
 * iterator in turn. finished then accepts or discards the changes of the lists it drained. Generic
 * types are forced to skip-existing rebuilds, come preloaded with a fixed word set, and leave
 * their words out of the JSON form, which createFromJSON reads back.
 */
package com.ixnotec.dragon.toolkit.elvis;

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

public class WordSlot implements JSONCompliant
{
    /**
     * Words types
     */
    public static final class Types
    {
        /** Plain word slot */
        public static final int WORDSLOT_DEFAULT = 0;
        /** Name word slot */
        public static final int WORDSLOT_NAME = 1;
        /** Music word slot */
        public static final int WORDSLOT_MUSIC = 2;
        /** Phone number digit word slot */
        public static final int WORDSLOT_PHONE_DIGIT = 3;
        /** Generic, short duration */
        public static final int WORDSLOT_GENERIC_SHORT = 4;
        /** Generic, long duration */
        public static final int WORDSLOT_GENERIC_LONG = 5;
        /** Variant name word slot */
        public static final int WORDSLOT_VARIANT_NAME = 6;
    }

    /**
     * Rebuild modes
     */
    public static final class RebuildModes
    {
        /** Full rebuild */
        public static final int WORDSLOT_REBUILD_FULL = 0;
        /** Partial (update) rebuild */
        public static final int WORDSLOT_REBUILD_UPDATE = 1;
        /** Partial (skip existing) rebuild */
        public static final int WORDSLOT_REBUILD_SKIP_EXISTING = 2;
    }

    /**
     * Single-pass iterator that keeps one WordAction computed ahead, so hasNext only checks it for
     * null; call finished after iterating to settle the drained WordLists.
     */
    public static class WordIterator
    {        
        /**
         * Snapshot of the slot's own words, consumed from the front; later changes to the slot do
         * not affect it.
         */
        private final LinkedList<Word> words = new LinkedList<Word>();
        private final LinkedList<WordList.WordIterator> wordListIterators = new LinkedList<WordList.WordIterator>();
        /**
         * Receives WordList iterators once they are exhausted; only these are accepted or
         * discarded by finished.
         */
        private final LinkedList<WordList.WordIterator> finishedIterators = new LinkedList<WordList.WordIterator>();
        
        private WordAction nextAction;

        private WordIterator(List<Word> words, List<WordList> wordLists, boolean fullRebuild)
        {
            if(words != null)
            {
                this.words.addAll(words);
            }

            if(wordLists != null)
            {
                for(WordList wordList : wordLists)
                {
                    WordList.WordIterator iterator;

                    // The choice is made once for all lists, from getWords' forceFullRebuild or
                    // the slot's effective rebuild type.
                    if(fullRebuild)
                    {
                        iterator = wordList.getFullIterator();
                    }
                    else
                    {
                        iterator = wordList.getModifiedIterator();
                    }

                    wordListIterators.add(iterator);
                }
            }
            
            // Primed here so hasNext is correct before the first getNext.
            nextAction = this.computeNextAction();
        }
        
        public WordAction getNext()
        {
            // Returns the precomputed action and advances; once it is null it stays null, so extra
            // calls keep returning null without touching the queues.
            WordAction ret = this.nextAction;
            if(this.nextAction != null)
                this.nextAction = this.computeNextAction();
            
            return ret;
        }
        
        public boolean hasNext()
        {
            boolean hasNext = (this.nextAction != null); 
            return hasNext;
        }
        
        public void finished(boolean success)
        {
            LinkedList<WordList.WordIterator> pending = this.wordListIterators;
            // Iterators still in wordListIterators, not yet drained, get neither acceptChanges nor
            // discardChanges.
            for(WordList.WordIterator iterator: this.finishedIterators)
            {
                if(success)
                {
                    iterator.acceptChanges();
                }
                else
                {
                    iterator.discardChanges();
                }
            }
        }
        
        /**
         * Example: words [w], list L1 holding one change c and an empty L2 give w, then c; the
         * next call moves L1 and L2 to finishedIterators and returns null.
         */
        private WordAction computeNextAction()
        {
            WordAction ret = null;
            // Direct words always come before any WordList entry.
            if(!this.words.isEmpty())
            {
                Word word = this.words.remove();
                // A null word ends iteration: ret stays null, so hasNext turns false even if words
                // or lists remain.
                if(word != null)
                    ret = new WordAction(word, true);
                
                return ret;
            }
            
            // Takes the head list's next action; when the head has none left or returns null, it
            // moves to finishedIterators and the next list is tried.
            while(!this.wordListIterators.isEmpty())
            {
                if(this.wordListIterators.getFirst().hasNext())
                    ret = this.wordListIterators.getFirst().next();
                
                if(ret != null)
                    return ret;
                
                this.finishedIterators.add(this.wordListIterators.remove());
            }

            return null;
        }
    }

    private final String id;
    private int type;
    /**
     * Fixed at construction; getRebuildType may still report a full rebuild when an attached
     * WordList asks for one.
     */
    private final int rebuildMode;
    private final List<Word> words;
    private final List<WordList> wordLists;
    private boolean wordListRequired;

    /**
     * Constructor
     *
     * @param id
     *        wordslot id
     */
    public WordSlot(String id)
    {
        // Defaults to a plain slot with skip-existing rebuilds.
        this(id, Types.WORDSLOT_DEFAULT, RebuildModes.WORDSLOT_REBUILD_SKIP_EXISTING);
    }

    /**
     * Constructor
     *
     * @param id
     *        wordslot id
     * @param type
     *        WordSlot type: one of {@link WordSlot.Types}
     */
    public WordSlot(String id, int type)
    {
        this(id, type, RebuildModes.WORDSLOT_REBUILD_SKIP_EXISTING);
    }

    /**
     * Constructor
     *
     * @param id
     *        word slot id
     * @param type
     *        WordSlot type: one of {@link WordSlot.Types}
     * @param rebuildMode
     *        Rebuild mode: one of {@link WordSlot.RebuildModes}
     */
    public WordSlot(String id, int type, int rebuildMode)
    {
        Checker.checkStringsNotEmpty("id", new String[] {id});
        this.id = id;
        this.type = type;
        words = new ArrayList<Word>();
        wordLists = new ArrayList<WordList>();

        // Example: new WordSlot("x", WORDSLOT_GENERIC_LONG, WORDSLOT_REBUILD_FULL) ends with
        // SKIP_EXISTING and eleven preset words; the rebuildMode argument is ignored.
        if(this.type == Types.WORDSLOT_GENERIC_SHORT || this.type == Types.WORDSLOT_GENERIC_LONG)
        {
            // generic word slots always skip existing words on rebuild
            // and come with a fixed set of words
            this.rebuildMode = RebuildModes.WORDSLOT_REBUILD_SKIP_EXISTING;
            words.add(new Word(":GARBAGE:", null));
            words.add(new Word("0", null));
            words.add(new Word("1", null));
            words.add(new Word("2", null));
            words.add(new Word("3", null));
            words.add(new Word("4", null));
            words.add(new Word("5", null));
            words.add(new Word("6", null));
            words.add(new Word("7", null));
            words.add(new Word("8", null));
            words.add(new Word("9", null));
        }
        else
        {
            this.rebuildMode = rebuildMode;
        }
    }
    
    public WordSlot copy()
    {
        // The constructor preloads generic words, so the copy clears them before taking this
        // slot's own list; otherwise the preset words would appear twice.
        WordSlot copy = new WordSlot(this.id, this.type, this.rebuildMode);
        copy.words.clear();
        // Word and WordList objects are shared with the original; only the lists holding them are
        // new.
        copy.words.addAll(this.words);
        copy.wordLists.addAll(this.wordLists);
        copy.wordListRequired = this.wordListRequired;
        return copy;
    }

    @Override
    public final int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes every field that equals compares, keeping the two consistent.
        result = prime * result + (this.id == null ? 0 : this.id.hashCode());
        result = prime * result + this.rebuildMode;
        result = prime * result + this.type;
        result = prime * result + (this.wordListRequired ? 1231 : 1237);
        result = prime * result + (this.wordLists == null ? 0 : this.wordLists.hashCode());
        result = prime * result + (this.words == null ? 0 : this.words.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof lets subclasses compare equal; word order matters because the lists are
        // compared with List.equals.
        if (!(obj instanceof WordSlot))
            return false;
        WordSlot other = (WordSlot) obj;
        if (this.id == null)
        {
            if (other.id != null)
                return false;
        }
        else if (!this.id.equals(other.id))
            return false;
        if (this.rebuildMode != other.rebuildMode)
            return false;
        if (this.type != other.type)
            return false;
        if (this.wordListRequired != other.wordListRequired)
            return false;
        if (this.wordLists == null)
        {
            if (other.wordLists != null)
                return false;
        }
        else if (!this.wordLists.equals(other.wordLists))
            return false;
        if (this.words == null)
        {
            if (other.words != null)
                return false;
        }
        else if (!this.words.equals(other.words))
            return false;
        return true;
    }

    /**
     * Gets the ID of the WordSlot.
     *
     * @return the wordslot id.
     */
    public String getId()
    {
        return id;
    }

    /**
     * Get WordSlot type
     */
    public int getType()
    {
        return type;
    }
    
    final boolean isNameOrMusic()
    {
        return (this.type == Types.WORDSLOT_NAME || this.type == Types.WORDSLOT_MUSIC);
    }

    /**
     * Returns true if type is WORDSLOT_GENERIC_*
     */
    public boolean isGeneric()
    {
        return (type == Types.WORDSLOT_GENERIC_SHORT || type == Types.WORDSLOT_GENERIC_LONG);
    }

    /**
     * Get the real rebuild mode of the wordslot (in case WordList requires full rebuild).
     */
    public int getRebuildType()
    {
        int rebuildMode = this.rebuildMode;
        
        // FULL is already the widest mode; otherwise one WordList needing a full update is enough
        // to upgrade. Example: SKIP_EXISTING with lists [A, B], where only B needs it, returns
        // FULL.
        if(this.rebuildMode != RebuildModes.WORDSLOT_REBUILD_FULL)
        {
            for(WordList wordList : this.wordLists)
            {
                if(wordList.fullUpdateRequired())
                {
                    rebuildMode = RebuildModes.WORDSLOT_REBUILD_FULL;
                    break;
                }
            }
        }

        return rebuildMode;
    }

    public WordIterator getWords(boolean forceFullRebuild)
    {
        // forceFullRebuild overrides the slot's mode for this iterator only; nothing is stored on
        // the slot.
        boolean fullRebuild = forceFullRebuild || this.getRebuildType() == RebuildModes.WORDSLOT_REBUILD_FULL; 
        // Each call builds a fresh iterator over a snapshot of the direct words.
        WordIterator iterator = new WordIterator(this.words, this.wordLists, fullRebuild);
        return iterator;
    }

    /**
     * Require a WordList to be attached to this WordSlot.
     *
     * @param required
     */
    public void setWordListRequired(boolean required)
    {
        // Only recorded here; attachWordList does not check it, and Grammar.getRequiredWordListIds
        // reports slot ids from it.
        this.wordListRequired = required;
    }

    /**
     * Gets whether or not a WordList is required for building the ASR grammar.
     *
     * @return True if a WordList is required; otherwise false.
     */
    public boolean getWordListRequired()
    {
        return wordListRequired;
    }

    /**
     * Checks if WordSlot has WordLists.
     *
     * @return Returns true if the WordSlot has WordList.
     */
    public boolean hasWordList()
    {
        return (!wordLists.isEmpty());
    }

    /**
     * Attaches a {@link WordList} to the WordSlot.
     *
     * @param wordList
     */
    public void attachWordList(WordList wordList)
    {
        // Duplicates by equals are ignored, so attaching the same list twice keeps one entry.
        if(!this.wordLists.contains(wordList))
            this.wordLists.add(wordList);
    }

    public void addWord(Word word)
    {
        Checker.checkNotNull("word", word);

        // Duplicates are allowed; a word added twice is yielded twice by getWords.
        this.words.add(word);
    }

    public void addWords(Iterable<Word> words)
    {
        Checker.checkNotNull("words", words);

        // Only the Iterable itself is null-checked; a null element is added as is.
        for(Word word : words)
        {
            this.words.add(word);
        }
    }
    
    public void removeWords(Iterable<Word> words)
    {
        Checker.checkNotNull("words", words);
        
        for(Word word : words)
        {
            // List.remove drops only the first equal occurrence, so a word added twice must be
            // removed twice; absent words are ignored.
            this.words.remove(word);
        }
    }

    /**
     * Clear all words
     */
    public void clear()
    {
        // Only the direct words are cleared; attached WordLists stay, and a generic slot loses its
        // preset words too.
        words.clear();
    }

    @Override
    public JSONObject toJSON()
    {
        CompliantJSONObject jsonObject = new CompliantJSONObject();
        jsonObject.putValue("id", id);
        jsonObject.putValue("slot_type", type);
        jsonObject.putValue("rebuild_mode", rebuildMode);
        jsonObject.putValue("requires_wordlist", wordListRequired);
        
        // if wordslot is not GENERIC then add the words to the JSONObject
        if(!isGeneric())
        {
            // The constructor recreates a generic slot's preset words, so only non-generic slots
            // store theirs; attached WordLists are never written, so a round trip through
            // createFromJSON drops them.
            CompliantJSONArray wordsArray = new CompliantJSONArray();
            
            for(Word word : words)
            {
                wordsArray.put(word.toJSON());
            }

            jsonObject.putValue("words", wordsArray);
        }

        return jsonObject;
    }
    
    /**
     * Creates a WordSlot object from a JSONObject.
     * 
     * @param jsonObject A JSONObject representation of the WordSlot.
     * @return a WordSlot object
     * @throws JSONException 
     */
    public static WordSlot createFromJSON(JSONObject jsonObject) throws JSONException
    {
        String id = jsonObject.getString("id");
        int slotType = jsonObject.getInt("slot_type");
        int rebuildMode = jsonObject.getInt("rebuild_mode");
        // The three-argument constructor reapplies the generic rules, so a generic slot regains
        // its preset words and skip-existing mode whatever the JSON says.
        WordSlot wordslot = new WordSlot(id, slotType, rebuildMode);
        wordslot.setWordListRequired(jsonObject.getBoolean("requires_wordlist"));
        
        if (!wordslot.isGeneric())
        {
            // getJSONArray throws JSONException when a non-generic object has no words array.
            JSONArray wordsList = jsonObject.getJSONArray("words");
            int numberOfWords = wordsList.length();
            
            for (int i=0; i<numberOfWords; i++)
            {
                Word word = Word.createFromJSON(wordsList.getJSONObject(i));
                wordslot.addWord(word);
            }
        }
        return wordslot;
    }
}
