package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link ContentManager} which allows {@link Word}s to be added and removed on the fly.
 */
public class SimpleContentManager extends ContentManager {

    /**
     * Iterates over a copy of the action list taken when it is created, so words added or removed
     * afterwards don't affect an iteration already running, and getSize stays the count at that
     * moment. remove() only drops the element from the copy.
     */
    private static final class WordActionIterator implements PlatformFullIterator {

        private final Iterator<WordAction> iterator;
        private final int size;

        WordActionIterator(List<WordAction> words) {
            iterator = new ArrayList<WordAction>(words).iterator();
            size = words.size();
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public WordAction next() {
            return iterator.next();
        }

        public void remove() {
            iterator.remove();
        }

        public int getSize() {
            return size;
        }
    }

    /**
     * True when the content changed while not watching; the change is then reported once watching
     * starts.
     */
    private boolean changedWhileNotWatching;
    private boolean watching;

    private final ArrayList<WordAction> actions;

    /**
     * Creates a simple content manager with the specified content
     * 
     * @param cacheDir
     *            The path to the cache directory to use
     * @param fileManager
     *            The file manager used by this content manager
     * @param preload
     *            Whether this class should try to preload the word lists associated with it
     * @param priority
     *            Whether this content manager should be considered for loading before others
     * @param context
     *            An Android context for accessing Android system services
     * @param content
     *            The content to add to this content manager
     */
    public SimpleContentManager(String cacheDir, FileManager fileManager, boolean preload, boolean priority, Context context, Word... content) {
        super(cacheDir, fileManager, priority, context);

        // Fill up the list of indexed words
        actions = new ArrayList<WordAction>(content.length);
        for (Word word : content) {
            actions.add(new WordAction(word, true));
        }

        // Runs after actions is filled, so getPlatformFullIterator, which reads actions, has the
        // starting words by then.
        initialize(preload);
    }

    /**
     * Adds a set of words to this content manager's list of indexed words
     * 
     * @param content
     *            Words to be added
     * @see #removeContent(java.util.Collection)
     */
    public void addContent(Collection<? extends Word> content) {
        // Grows the list once for the whole batch.
        actions.ensureCapacity(actions.size() + content.size());
        for (Word w : content) {
            actions.add(new WordAction(w, true));
        }
        rebuild();
    }

    /**
     * Adds a set of words to this content manager's list of indexed words
     * 
     * @param content
     *            Words to be added
     * @see #removeContent(Word[])
     */
    public void addContent(Word... content) {
        actions.ensureCapacity(actions.size() + content.length);
        for (Word w : content) {
            actions.add(new WordAction(w, true));
        }
        rebuild();
    }

    /**
     * Removes a set of words from this content manager's list of indexed words
     * 
     * @param content
     *            Words to be removed
     * @see #addContent(java.util.Collection)
     */
    public void removeContent(Collection<? extends Word> content) {
        for (Word w : content) {
            // ArrayList.remove drops only the first entry equal to the new WordAction, so a word
            // added twice needs two removals; a word not present is ignored.
            actions.remove(new WordAction(w, true));
        }
        rebuild();
    }

    /**
     * Removes a set of words from this content manager's list of indexed words
     * 
     * @param content
     *            Words to be removed
     * @see #addContent(Word[])
     */
    public void removeContent(Word... content) {
        for (Word w : content) {
            actions.remove(new WordAction(w, true));
        }
        rebuild();
    }

    /**
     * Removes all words from this content manager's list of indexed words
     */
    public void clearContent() {
        actions.clear();
        rebuild();
    }

    @Override
    protected void watchForContentUpdates(Context context) {
        watching = true;
        // Delivers a change made while watching was off; with no pending change, starting to watch
        // reports nothing.
        if (changedWhileNotWatching) {
            rebuild();
        }
    }

    @Override
    protected void stopWatchingForContentUpdates(Context context) {
        watching = false;
    }

    @Override
    protected PlatformFullIterator getPlatformFullIterator() {
        return new WordActionIterator(actions);
    }

    // Reports the change right away while watching, otherwise remembers it for when watching starts
    private void rebuild() {
        if (watching) {
            changedWhileNotWatching = false;
            onContentUpdate();
        } else {
            changedWhileNotWatching = true;
        }
    }
}
