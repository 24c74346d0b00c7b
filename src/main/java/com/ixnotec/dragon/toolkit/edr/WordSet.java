package com.ixnotec.dragon.toolkit.edr;

/**
 * A named set of words or contacts for the user vocabulary.
 */
public abstract class WordSet {
    public abstract String getId();
}
