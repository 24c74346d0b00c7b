package com.ixnotec.dragon.toolkit.oem.platform;

import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeSet;

/**
 * Instance of this class provides functionality to open input and output streams
 * for files found in the external path, the internal path or the assets. 
 **/
public abstract class FileManager {
    /**
     * Holds c.getAppContext(), not the context passed to the constructor.
     */
    private final AppContext context;
    protected final String assetExt;
    private final String assetPath;
    private final TreeSet<String> assetFiles;
    protected final String internalPath;
    protected final String externalPath;
    
    protected FileManager(AppContext c, String assetExt, String assetPath, String internalFilePath) {
        Preconditions.checkArg("context", c);
        Preconditions.checkArg("assetExt, assetPath, internalFilePath and externalFilePath", assetExt, assetPath, internalFilePath, null);
        this.context = c.getAppContext();
        // Null becomes an empty suffix, so endsWith and name + ext still work.
        this.assetExt = assetExt == null ? "" : assetExt;
        this.assetPath = assetPath;
        this.assetFiles = new TreeSet<String>();
        
        // A null path disables internal storage: openOutput fails its state check, delete2 returns
        // false, resolveFile returns null.
        if(internalFilePath == null) {
            this.internalPath = null;
        } else if(internalFilePath.length() == 0) {
            // An empty path means the files directory itself. For example "models" gives the files
            // directory plus "/models".
            this.internalPath = context.getFilesDir().toString();
        } else {
            this.internalPath = context.getFilesDir() + File.separator + internalFilePath;
        }
        
        // Always null in this class, so the external checks below never match.
        this.externalPath = null;
        
        if (assetPath != null) {
            // The asset list is read once here. listFiles must not return null for a non-null
            // assetPath.
            String assets[] = context.listFiles(assetPath);
            for (String a : assets) {
                if (a.endsWith(this.assetExt)) {
                    // Names are stored with their extension, so lookups must append assetExt.
                    assetFiles.add(a);
                }
            }
        }
    }
    
    /**
     * Covers every field except context, matching equals.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((assetExt == null) ? 0 : assetExt.hashCode());
        result = prime * result + ((assetPath == null) ? 0 : assetPath.hashCode());
        result = prime * result + ((assetFiles == null) ? 0 : assetFiles.hashCode());
        result = prime * result + ((externalPath == null) ? 0 : externalPath.hashCode());
        result = prime * result + ((internalPath == null) ? 0 : internalPath.hashCode());
        return result;
    }
    
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // getClass rather than instanceof, so different subclasses are never equal.
        if (getClass() != obj.getClass()) return false;
        FileManager other = (FileManager) obj;
        if (assetExt == null) {
            if (other.assetExt != null) return false;
        } else if (!assetExt.equals(other.assetExt)) return false;
        if (assetPath == null) {
            if (other.assetPath != null) return false;
        } else if (!assetPath.equals(other.assetPath)) return false;
        if (assetFiles == null) {
            if (other.assetFiles != null) return false;
        } else if (!assetFiles.equals(other.assetFiles)) return false;
        if (externalPath == null) {
            if (other.externalPath != null) return false;
        } else if (!externalPath.equals(other.externalPath)) return false;
        if (internalPath == null) {
            if (other.internalPath != null) return false;
        } else if (!internalPath.equals(other.internalPath)) return false;
        return true;
    }
    
    /**
     * Open input stream for file provided. 
     * @param fileName String file name to open
     * @return {@link FileInputStream} instance containing input stream, if file has found. <code>null</code> if not found.
     */
    public final FileInputStream openInput(String fileName) {
        Preconditions.checkArg("fileName", fileName);
        
        // resolve file into asset or actual file object
        AssetFile asset = null;
        // Lookup order is external, then internal, then assets. The first existing file wins.
        File file = null;
        
        // Check if there is an external file with this name, if so use it
        if (this.externalPath != null) {
            file = new File(this.externalPath, fileName);
            if (!file.exists()) {
                file = null;
            }
        }
        
        // If there's an internal file with this name
        if (this.internalPath != null && file == null) {
            file = new File(this.internalPath, fileName);
            if (!file.exists()) {
                file = null;
            }
        }
        
        // Else check the assets
        if (file == null) {
            // Assets are matched on fileName + assetExt, so callers pass the name without the
            // extension.
            asset = openAsset(fileName, this.assetExt);
        }
        
        try {
            if (file != null) { // Otherwise try to process a local file
                return new FileInputStream(file);
            } else if (asset != null) {
                return asset.openStream();
            }
        } catch (Exception e) {
            Logger.error(this, "Unable to open input stream for file " + fileName);
        }
        
        return null;
    }
    
    /**
     * Open output stream for the file provided inside the internal path.
     * Missing parent directories are created.
     * @param fileName String name of the file to open output stream.
     * @return {@link FileOutputStream} instance containing output stream, <code>null</code> if it could not be opened.
     */
    public final FileOutputStream openOutput(String fileName) {
        Preconditions.checkState(this, this.internalPath != null, "File manager isn't configured with an internal file path");
        Preconditions.checkArg("fileName", fileName);
        
        // Resolve the file
        File file = new File(this.internalPath, fileName);
        // Missing parent directories are created first. If that fails the result is null, with no
        // exception.
        if (!ensureDirectory(file.getParentFile())) {
            return null;
        }
        
        try {
            // Opening truncates an existing file.
            return new FileOutputStream(file);
        } catch (Exception e) {
            Logger.error(this, "Unable to open output stream for file " + fileName);
        }
        
        return null;
    }
    
    /**
     * Verifies if file exists, inside any of the file areas.
     * @param fileName String name of the file 
     * @return boolean <code>true</code> if file found, otherwise <code>false</code>.
     */
    public boolean exists2(String fileName) {
        // Checks assets first, unlike openInput, and only against the cached name list. A true
        // result does not say which area openInput will read.
        if (this.assetPath != null && this.assetFiles.contains(fileName + this.assetExt)) {
            return true;
        } else if (this.internalPath != null && new File(this.internalPath, fileName).exists()) {
            return true;
        } else if (this.externalPath != null && new File(this.externalPath, fileName).exists()) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Deletes file from the internal path.
     * @param fileName String name of the file 
     * @return Boolean true for successfully deleted file, otherwise false.
     */
    public final boolean delete2(String fileName) {
        if (this.internalPath != null) {
            // Only the internal area is deleted from. A missing file also gives false.
            return new File(this.internalPath, fileName).delete();
        } else {
            Logger.warn(this, "Unable to delete file " + fileName);
            return false;
        }
    }
    
    /**
     * Gets the length of the file provided.
     * @param fileName String name of the file 
     * @return int file length, or -1 if not found.
     */
    public final int length(String fileName) {
        
        // Check if there is an external file with this name, if so use it
        if (this.externalPath != null) {
            File f = new File(this.externalPath, fileName);
            // The int cast is only exact below 2^31 bytes. Longer files give a truncated value.
            if (f.exists()) return (int) f.length();
        }
        
        // If there's an internal file with this name
        if (this.internalPath != null) {
            File f = new File(this.internalPath, fileName);
            if (f.exists()) return (int) f.length();
        }
        
        // Else check the assets
        AssetFile a = openAsset(fileName, this.assetExt);
        if (a != null) return (int) a.length();
        
        return -1;
    }
    
    /**
     * Returns asset file with provided with requested name and extension.
     * @param name  String file name to search
     * @param ext  String extension of the file.
     * @return {@link AssetFile} instance containing, <code>null</code> if not found
     */
    protected AssetFile openAsset(String name, String ext) {
        if (this.assetPath != null) {
            String fileName = name + ext;
            if (this.assetFiles.contains(fileName)) {
                // An empty assetPath means assets sit at the root, so no separator is added.
                String path = this.assetPath.length() == 0 ? fileName : this.assetPath + File.separator + fileName;
                AssetFile asset = this.context.openAsset(path);
                if (asset != null) {
                    Logger.debug(this, "Found asset file " + fileName);
                    return asset;
                } else {
                    Logger.error(this, "Unexpected error opening asset file " + fileName);
                }
            } else {
                Logger.debug(this, "Asset file " + name + " not found");
            }
        }
        
        return null;
    }
    
    /**
     * Returns the file in the target directory; with file mode 1 a missing file is created.
     */
    protected final File resolveFile(String targetDir, String fileName, int fileMode) {
        // Covers an unset internal path: the result is null, not an exception.
        if (targetDir == null) return null;
        
        File targetFile = new File(targetDir, fileName);
        if (!targetFile.exists()) {
            // Only mode 1 creates the file. Any other mode just looks it up.
            if (fileMode == 1) {
                try {
                    // The file's parent directories are created first, because createNewFile
                    // fails when its parent is missing.
                    if (!ensureDirectory(targetFile.getParentFile())) {
                        Logger.warn(this,
                                "Target folder: " + targetDir + " is not a directory.  Cannot create " + fileName);
                        return null;
                    }
                    // A false return, such as when the file appeared meanwhile, is ignored and the
                    // file is still returned.
                    targetFile.createNewFile();
                } catch (IOException e) {
                    Logger.error(this, "File " + targetDir + File.separator + fileName + " could not be created: " + e);
                    return null;
                }
            } else {
                Logger.debug(this, "File " + fileName + " not found");
                return null;
            }
        }
        
        Logger.debug(this, "Found file " + targetDir + File.separator + fileName);
        
        return targetFile;
    }
    
    /**
     * Creates missing ancestors recursively. Returns false for null, for a path without a parent,
     * or when any mkdir fails.
     */
    private boolean ensureDirectory(File file) {
        if (file == null) return false;
        if (file.isDirectory()) return true;
        File parent = file.getParentFile();
        if (parent == null) return false;
        if (!parent.isDirectory() && !ensureDirectory(parent)) return false;
        
        return file.mkdir();
    }
}
