/*
 * Builds a native default word set holding the surface form of every word in the list that a
 * content manager creates under this builder's id plus ".lst". It returns null when there is no
 * manager, and an initialized but empty set when no list comes back.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.internal.jni.WordSet;
import com.ixnotec.dragon.toolkit.edr.internal.jni.WordSetDefault;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.grammar.content.ContentManager;

public final class DefaultWordSetBuilder extends FileBackedWordSet {
    private final ContentManager contentManager;

    public DefaultWordSetBuilder(String id, ContentManager contentManager, FileManager fileManager) {
        super(id, fileManager);
        this.contentManager = contentManager;
    }

    @Override
    public final WordSet createNativeWordSet() {
        if (this.contentManager == null) {
            return null;
        }
        WordSetDefault nativeWordSet = new WordSetDefault();
        nativeWordSet.init(getId(), 0L);
        WordList wordList = this.contentManager.createWordList(getFileManager(), getId() + ".lst", false);
        if (wordList == null) {
            return nativeWordSet;
        }
        WordList.WordIterator iter = wordList.getFullIterator();
        while (iter.hasNext()) {
            // Only the surface form is added, so the custom-form fields that the contact builder
            // reads play no part here.
            nativeWordSet.addItem(iter.next().getWord().getSurfaceForm());
        }
        return nativeWordSet;
    }
}
