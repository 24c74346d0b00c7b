/*
 * Base for word sets that carry an id and a FileManager for their subclasses; each subclass
 * supplies createNativeWordSet to build the matching native word set.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.WordSet;
import com.ixnotec.dragon.toolkit.file.FileManager;

public abstract class FileBackedWordSet extends WordSet {
    private final String id;
    private final FileManager fileManager;

    public abstract com.ixnotec.dragon.toolkit.edr.internal.jni.WordSet createNativeWordSet();

    protected FileBackedWordSet(String id, FileManager fileManager) {
        this.id = id;
        this.fileManager = fileManager;
    }

    @Override
    public String getId() {
        return this.id;
    }

    protected final FileManager getFileManager() {
        return this.fileManager;
    }
}
