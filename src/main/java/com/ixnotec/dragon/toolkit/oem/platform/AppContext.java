package com.ixnotec.dragon.toolkit.oem.platform;

import java.io.File;

/**
 * Represents Application Context wrapper. 
 */
public interface AppContext {
    
    /**
     * Creates Asset File object for the file with the provided index.
     * 
     * @param index Integer resource index
     * @return {@link AssetFile} created or null
     */
    public AssetFile openAssetAt(int index);
    
    /**
     * Creates Asset File object for file with provided File Name.
     * 
     * @param name String name of the file
     * @return {@link AssetFile} created or null
     */
    public AssetFile openAsset(String name);
    
    /**
     * Method for obtaining location of the directory
     * 
     * @return Directory path
     */
    public File getFilesDir();
    
    /**
     * Retrieves list of the assets items as string array from specified path.
     * 
     * @param path String path of the directory
     * @return Assets list
     */
    public String[] listFiles(String path);
    
    /**
     * Returns the application context associated with this context item 
     * @return Application context
     */
    public AppContext getAppContext();
    
    /**
     * Returns the underlying context object.
     * @return {@link Object} instance.
     */
    public Object getContext();
}
