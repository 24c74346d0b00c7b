package com.ixnotec.dragon.toolkit.oem.impl;

import com.ixnotec.dragon.toolkit.oem.platform.AppContext;
import com.ixnotec.dragon.toolkit.oem.platform.FileManager;

/**
 * File manager over either an internal files directory or an assets folder.
 */
public class FileManagerOem extends FileManager {

    /**
     * Files under the application's files directory plus internalDir; no assets.
     */
    public FileManagerOem(AppContext c, String internalDir) {
        super(c, null, null, internalDir);
    }

    /**
     * Assets ending in assetExt under assetRoot; no internal files.
     */
    public FileManagerOem(AppContext c, String assetExt, String assetRoot) {
        super(c, assetExt, assetRoot, null);
    }
}
