package com.ixnotec.dragon.toolkit.oem.platform;

import java.io.FileInputStream;

/**
 * Bundled file returned by AppContext.openAsset. FileManager opens only names it listed at
 * construction.
 */
public interface AssetFile{
    /**
     * Opens stream to file instance. 
     * @return FileInputStream instance.
     */
    public abstract FileInputStream openStream();
    /**
     * Closes the file.
     */
    public abstract void close();
    /**
     * Returns the file length.
     * @return long file length.
     */
    public abstract long length();
    /**
     * Returns internal representation of the file object.
     * @return Object that represents the file.
     */
    public abstract Object getContent();
}
