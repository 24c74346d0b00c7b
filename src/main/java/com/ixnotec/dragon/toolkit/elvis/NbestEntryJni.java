/*
 * Collects one n-best hypothesis (text, score and words) as native code reports it word by word.
 * It then turns the hypothesis into an ElvisNbestList.Entry, rebuilding the words of generic slots
 * from their basic fields only.
 */
package com.ixnotec.dragon.toolkit.elvis;

import java.util.ArrayList;

class NbestEntryJni
{
    final String text;
    final int score;
    private final ArrayList<ElvisNbestList.Entry.Word> words;

    NbestEntryJni(String text, int score)
    {
        this.text = text;
        this.score = score;
        words = new ArrayList<ElvisNbestList.Entry.Word>();
    }

    // method called from JNI
    void addWord(String name, String surfaceForm, String spokenForm, String fullPhrase, int[] wordIds, int defaultFlag)
    {
        words.add(new ElvisNbestList.Entry.Word(name, surfaceForm, spokenForm, fullPhrase, wordIds,
                defaultFlag, false));
    }

    ArrayList<ElvisNbestList.Entry.Word> getWords()
    {
        // Returns the live list, not a copy, so callers see later addWord calls.
        return words;
    }

    ElvisNbestList.Entry createRealEntry(Grammar grammar)
    {
        ElvisNbestList.Entry entry = new ElvisNbestList.Entry(text, score);
        for (ElvisNbestList.Entry.Word word : words)
        {
            // A word keeps its full form when there is no grammar or its slot name is not found;
            // only a slot that is found and generic triggers the rebuild.
            boolean isGeneric = false;
            WordSlot ws = null;
            if (grammar != null)
                ws = grammar.getWordSlotByName(word.wordSlot);
            if (ws != null)
            {
                isGeneric = ws.isGeneric();
            }
            // Words of non-generic slots are added as they are.
            if (!isGeneric)
            {
                entry.addWord(word);
            }
            else
            {
                // Recreate the word from its basic fields only.
                ElvisNbestList.Entry.Word basicWord = new ElvisNbestList.Entry.Word(word.wordSlot, word.surfaceForm,
                        word.spokenForm, word.fullPhrase, word.wordIds);
                entry.addWord(basicWord);
            }
        }
        return entry;
    }
}
