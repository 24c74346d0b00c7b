package com.ixnotec.dragon.toolkit.edr;

/**
 * The word sets added to the engine's vocabulary.
 */
public abstract class UserVocabulary {
    public abstract void addWordSet(WordSet wordSet);

    public abstract void clearWordSets();
}
