package com.ixnotec.dragon.toolkit.grammar;

import java.util.Iterator;

/**
 * A WordList supports the adding, removing and updating of words in a recognizer.
 * <p>
 * The job of the WordList is to provide iterators to spool out the contents to the recognizer. There are two different
 * iterator types: the {@link #getFullIterator()} iterator provides all the words in the list, whereas the
 * {@link #getModifiedIterator()} iterator provides only those words that have been modified.
 * </p>
 * <p>
 * {@link Word} fields longer than 400 characters are truncated.
 * </p>
 */
public abstract class WordList {
    /**
     * Returns an iterator of all the words in the list.
     * @return the iterator
     */
    public abstract WordIterator getFullIterator();

    /**
     * Returns an iterator of the modified words in the list.
     * @return the iterator
     */
    public abstract WordIterator getModifiedIterator();

    /**
     * Indicates whether the next time the WordList will provide iterators that iterate over the full list of words or
     * not.
     */
    public abstract boolean fullUpdateRequired();

    /**
     * Indicates whether the next time the WordList will provide iterators that iterate over the full list of words or
     * not. By default this returns {@link #fullUpdateRequired()}.
     * 
     * @param isPartialOk
     *            whether a partial update would be acceptable
     * @return true if a full update is to be performed
     */
    public boolean fullUpdateRequired(boolean isPartialOk) {
        // The default ignores isPartialOk; subclasses can override this to let a partial update be
        // used.
        return fullUpdateRequired();
    }

    /**
     * Returns the checksum value for the accepted set of words in this list.
     * @return checksum value
     */
    public abstract int getAcceptedChecksum();

    /**
     * Iterators returned from getFullIterator() and getModifiedIterator() must implement this interface. They indicate the
     * number of words from iterating over the current Iterator and provide a checksum of those words.
     * <p>
     * The WordIterators are informed whether the changes have been accepted or discarded.
     */
    public interface WordIterator extends Iterator<WordAction> {
        /**
         * Returns how many words will be iterated from this Iterator.
         */
        int getCount();

        /**
         * Obtains a checksum for all the words from this iterator.
         * 
         * @return the checksum
         */
        int getChecksum();

        /**
         * Used to indicate that the words this iterator returned have been accepted.
         */
        void acceptChanges();

        /**
         * Used to indicate that the words this iterator returned have been discarded.
         */
        void discardChanges();

    }
}
