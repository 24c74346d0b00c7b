/*
 * Keeps a user vocabulary's word sets in the order they were added, ignoring null and allowing
 * duplicates; getWordSets returns a shallow copy, so callers can't change the internal list but do
 * share the WordSet objects.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.UserVocabulary;
import com.ixnotec.dragon.toolkit.edr.WordSet;

import java.util.ArrayList;
import java.util.List;

public final class UserVocabularyImpl extends UserVocabulary {
    private ArrayList<WordSet> wordSets = new ArrayList<WordSet>();

    @Override
    public final void addWordSet(WordSet wordSet) {
        if (wordSet != null) {
            this.wordSets.add(wordSet);
        }
    }

    @Override
    public final void clearWordSets() {
        this.wordSets.clear();
    }

    public final List<WordSet> getWordSets() {
        return (List) this.wordSets.clone();
    }
}
