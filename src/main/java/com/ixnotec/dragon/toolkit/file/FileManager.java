package com.ixnotec.dragon.toolkit.file;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.util.Pair;

import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * The file manager is responsible for creating/providing files for an application based on the Android application
 * context. This class is used to simplify file retrieval when a file is kept on the device rather than in the assets
 * folder. This prevents the need for multiple calls via several different sources.
 */
public class FileManager
{
    public static final int MODE_READ = 0;
    public static final int MODE_WRITE = 1;

    public enum ExpansionStatus
    {
        OK, FILE_NOT_FOUND, DIR_NOT_FOUND, FILE_CORRUPTED, SDCARD_ERROR, UNPACKING_ERROR, UNKNOWN_ERROR
    };

    private final class MountedExpansion
    {
        /**
         * zip is checked for null before use even though only successful opens are stored.
         */
        final FileZip zip;
        /**
         * An empty subPath means entries are looked up at the root of the zip.
         */
        final String subPath;

        MountedExpansion(FileZip zip, String subPath)
        {
            this.zip = zip;
            this.subPath = subPath;
        }
    }

    private final String internalFilePath;
    private final String externalFilePath;
    private final Context context;
    private final String assetExt;
    private final String assetPath;
    private final TreeSet<String> assetFiles;
    /**
     * Insertion order is what lets lookups walk the newest mount first. Re-mounting a path that is
     * already a key replaces its value but keeps its original position, so it does not become the
     * newest.
     */
    private final LinkedHashMap<String, MountedExpansion> mountedExpansions;

    /**
     * Creates a new FileManager using the given context that does not allow any file creation
     * 
     * @param context
     *            non-null
     * @param assetExt
     *            the extension appended to the filenames in the assets folder. May be null if no extension is
     *            required.
     * @param assetPath
     *            the location to find assets, or null if no assets exist
     */
    public FileManager(Context context, String assetExt, String assetPath)
    {
        this(context, assetExt, assetPath, null, null);
    }

    /**
     * Creates a new FileManager using the given context
     * 
     * @param context
     *            non-null
     * @param internalFilePath
     *            the location to find files inside of the application's internal directory. Can be null, empty, or a
     *            path relative to the application directory.
     */
    public FileManager(Context context, String internalFilePath)
    {
        this(context, null, null, internalFilePath, null);
    }

    /**
     * Creates a new FileManager using the given context
     * 
     * @param context
     *            non-null
     * @param assetExt
     *            the extension appended to the filenames in the assets folder. May be null if no extension is
     *            required.
     * @param assetPath
     *            the location to find assets, or null if no assets exist.
     * @param internalFilePath
     *            the location to find files inside of the application's internal directory. Can be null, empty, or a
     *            path relative to the application directory.
     */
    public FileManager(Context context, String assetExt, String assetPath, String internalFilePath)
    {
        this(context, assetExt, assetPath, internalFilePath, null);
    }

    /**
     * Creates a new FileManager using the given context
     * 
     * @param context
     *            non-null
     * @param assetExt
     *            the extension appended to the filenames in the assets folder. May be null if no extension is
     *            required.
     * @param assetPath
     *            the location to find assets, or null if no assets exist.
     * @param internalFilePath
     *            the location to find files inside of the application's internal directory. Can be null, empty, or a
     *            path relative to the application directory.
     * @param externalFilePath
     *            the location to store files on the device's external storage directory. Can be null, empty, or a path
     *            to a directory on the device's external storage
     */
    public FileManager(Context context, String assetExt, String assetPath, String internalFilePath, String externalFilePath)
    {
        Checker.checkArgForNull("context", context);
        // At least one source must be configured. A manager with only an assetExt is accepted but
        // can find nothing.
        Checker.checkAtLeastOneArgNotNull("assetExt, assetPath, internalFilePath and externalFilePath", new Object[] { assetExt, assetPath, internalFilePath, externalFilePath });

        if (internalFilePath == null)
        {
            this.internalFilePath = null;
        }
        else if (internalFilePath.length() == 0)
        {
            // An empty relative path means store directly in the base directory.
            this.internalFilePath = context.getFilesDir().toString();
        }
        else this.internalFilePath = context.getFilesDir() + File.separator + internalFilePath;

        if (externalFilePath == null)
        {
            this.externalFilePath = null;
        }
        else if (externalFilePath.length() == 0)
        {
            this.externalFilePath = Environment.getExternalStorageDirectory().toString();
        }
        else this.externalFilePath = externalFilePath;

        // Use the application context.
        this.context = context.getApplicationContext();
        // A null extension becomes "", which every name ends with, so all files in assetPath are
        // cached. Later lookups can then always append assetExt without a null check.
        this.assetExt = assetExt == null ? "" : assetExt;
        this.assetPath = assetPath;
        assetFiles = new TreeSet<String>();
        if (assetPath != null)
        {
            try
            {
                // The asset listing is taken once here and cached. On an IOException it stays
                // empty and the manager still works for the other locations.
                String[] files = context.getAssets().list(assetPath);
                for (String file : files)
                {
                    if (file.endsWith(this.assetExt))
                    {
                        assetFiles.add(file);
                    }
                }
            } catch (IOException e)
            {
                Logger.error(this, "Error listing assets in " + assetPath, e);
            }
        }
        this.mountedExpansions = new LinkedHashMap<String, FileManager.MountedExpansion>();
    }


    @Override
    public final int hashCode()
    {
        // context and mountedExpansions are left out, so two managers with different mounts
        // compare equal. This must stay in step with equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((assetExt == null) ? 0 : assetExt.hashCode());
        result = prime * result + ((assetPath == null) ? 0 : assetPath.hashCode());
        result = prime * result + ((assetFiles == null) ? 0 : assetFiles.hashCode());
        result = prime * result + ((externalFilePath == null) ? 0 : externalFilePath.hashCode());
        result = prime * result + ((internalFilePath == null) ? 0 : internalFilePath.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        FileManager other = (FileManager) obj;
        // assetExt and assetFiles are never null after construction, but the null branches keep
        // equals symmetric with hashCode.
        if (assetExt == null)
        {
            if (other.assetExt != null)
            {
                return false;
            }
        }
        else if (!assetExt.equals(other.assetExt))
        {
            return false;
        }
        if (assetPath == null)
        {
            if (other.assetPath != null)
            {
                return false;
            }
        }
        else if (!assetPath.equals(other.assetPath))
        {
            return false;
        }
        if (assetFiles == null)
        {
            if (other.assetFiles != null)
            {
                return false;
            }
        }
        else if (!assetFiles.equals(other.assetFiles))
        {
            return false;
        }
        if (externalFilePath == null)
        {
            if (other.externalFilePath != null)
            {
                return false;
            }
        }
        else if (!externalFilePath.equals(other.externalFilePath))
        {
            return false;
        }
        if (internalFilePath == null)
        {
            if (other.internalFilePath != null)
            {
                return false;
            }
        }
        else if (!internalFilePath.equals(other.internalFilePath))
        {
            return false;
        }
        return true;
    }

    /**
     * Returns a file jni object that represents the given file in the given mode. Null is returned if a file object of
     * the given mode cannot be provided.
     * 
     * @param fileName
     *            the name of the file to open. If the file is not found in the external directory, the internal
     *            directory, or as an asset, null is returned if mode==MODE_READ. Otherwise, a new file is created
     *            with this filename in the internal directory.
     * @param mode
     *            the mode the file should be provided in. MODE_READ searches the external directory, the internal
     *            directory and the assets. MODE_WRITE attempts to find a file in the internal directory that can be
     *            written to, creating it if needed.
     * @return the file jni object, or null if no file could be provided
     */
    FileJni getFileJni(String fileName, int mode)
    {
        // Read order is external, then internal, then expansions and assets. Write mode skips the
        // external directory and never falls back to assets, so writes only ever go to the
        // internal directory.
        File file = null;
        if (mode == MODE_READ)
        {
            // First search the external storage directory
            file = getRealFile(externalFilePath, fileName, mode);
            if (file != null) return new FileJni(file);
        }

        // Then the internal storage directory, then the assets if reading

        file = getRealFile(internalFilePath, fileName, mode);
        if (file != null) return new FileJni(file);

        AssetFileDescriptor afd = null;
        if (mode == MODE_READ) afd = getAssetFile(fileName, assetExt);

        return afd != null ? new FileJni(afd) : null;
    }

    /**
     * Returns the status of an expansion file at expansionPath. Does not mount the expansion file.
     * 
     * @param expansionPath
     * @return The status (success, error)
     */
    public ExpansionStatus getExpansionFileStatus(String expansionPath)
    {
        Checker.checkStringArgForNullOrEmpty("fileName", expansionPath);

        ExpansionStatus stat = checkExpansionPath(expansionPath);
        if (stat != ExpansionStatus.OK) return stat;

        // The zip is opened only to validate it and is not kept, so this check has no effect on
        // lookups.
        Pair<FileZip, ExpansionStatus> psg = openExpansionZip(expansionPath);
        return psg.second;
    }

    /**
     * Mounts the expansion file so that files inside of it can be accessed
     * 
     * @param expansionPath
     * @return The status of the action (success, error)
     */
    public ExpansionStatus mountExpansionFile(String expansionPath)
    {
        return mountExpansionFile(expansionPath, "");
    }

    /**
     * Mounts the expansion file and provides files in it with a specific subPath so that files inside of it can be
     * accessed
     * 
     * @param path
     * @param expansionFileName
     * @param subPath
     *            the subPath to add to the file path. The '/' character is added between the subPath and the file name.
     * @return The status of the action (success, error)
     * @deprecated File path and name arguments are being deprecated in favor of a single file path argument
     */
    @Deprecated
    public ExpansionStatus mountExpansionFile(String path, String expansionFileName, String subPath)
    {
        Checker.checkArgForNull("path", path);
        Checker.checkStringArgForNullOrEmpty("fileName", expansionFileName);
        String fullName = path + File.separator + expansionFileName;
        return mountExpansionFile(fullName, subPath);
    }

    /**
     * Mounts the expansion file and provides files in it with a specific subPath so that files inside of it can be
     * accessed
     * 
     * @param expansionPath
     * @param subPath
     *            the subPath to add to the file path. The '/' character is added between the subPath and the file name.
     * @return The status of the action (success, error)
     */
    public ExpansionStatus mountExpansionFile(String expansionPath, String subPath)
    {
        Checker.checkStringArgForNullOrEmpty("fileName", expansionPath);
        Checker.checkArgForNull("subPath", subPath);
        ExpansionStatus stat = ExpansionStatus.OK;
        FileZip zip = null;

        stat = checkExpansionPath(expansionPath);
        if (stat == ExpansionStatus.OK)
        {
            Pair<FileZip, ExpansionStatus> psg = openExpansionZip(expansionPath);
            zip = psg.first;
            stat = psg.second;
        }

        // Only a successful open is stored. A failed mount leaves any earlier mount of the same
        // path in place, while a successful one replaces it.
        if (stat == ExpansionStatus.OK) mountedExpansions.put(expansionPath, new MountedExpansion(zip, subPath));

        return stat;
    }

    /**
     * Unmounts the expansion file at the path/name location
     * 
     * @param path
     * @param expansionFileName
     * @deprecated File path and name arguments are being deprecated in favor of a single file path argument.
     */
    @Deprecated
    public void unmountExpansionFile(String path, String expansionFileName)
    {
        Checker.checkArgForNull("path", path);
        Checker.checkStringArgForNullOrEmpty("fileName", expansionFileName);
        String fullName = path + File.separator + expansionFileName;
        unmountExpansionFile(fullName);
    }

    /**
     * Unmounts the expansion file at the given path.
     * 
     * @param expansionPath
     */
    public void unmountExpansionFile(String expansionPath)
    {
        Checker.checkStringArgForNullOrEmpty("fileName", expansionPath);
        // Unmounting a path that was never mounted is only logged and does not throw.
        Object removed = mountedExpansions.remove(expansionPath);
        if (removed == null)
        {
            Logger.warn(this, "Unable to unmount " + expansionPath);
        }
    }

    /**
     * Opens a file in the internal storage directory and returns a file output stream pointing to it if it exists or
     * will be created. A null output stream is returned if the file can't be created. The calling method should close
     * the output stream.
     * 
     * @return A file output stream to the given fileName in the internal storage directory.
     */
    public FileOutputStream openFileForWriting(String fileName)
    {
        Checker.checkState(this, this.internalFilePath != null, "File manager isn't configured with an internal file path");
        Checker.checkArgForNull("fileName", fileName);
        File file = new File(internalFilePath, fileName);
        // Missing parent directories are created first. If that fails, null is returned without a
        // log entry.
        if (createDirectories(file.getParentFile()))
        {
            try
            {
                // FileOutputStream truncates an existing file, so earlier content is lost.
                return new FileOutputStream(file);
            } catch (Exception e)
            {
            }
            Logger.error(this, "Unable to open output stream for file " + fileName);
        }

        return null;
    }

    /**
     * Opens a file in the internal storage directory and returns a file writer pointing to it if it exists or will be
     * created. A null output stream is returned if the file can't be created. The calling method should close the
     * output stream. This file is UTF-8 encoded.
     * 
     * @return A file writer to the given fileName in the internal storage directory.
     */
    public Writer openFileForWritingChar(String fileName)
    {
        Checker.checkState(this, this.internalFilePath != null, "File manager isn't configured with an internal file path");
        Checker.checkArgForNull("fileName", fileName);
        File file = new File(internalFilePath, fileName);
        if (createDirectories(file.getParentFile()))
        {
            try
            {
                FileOutputStream output = new FileOutputStream(file);
                // The caller owns the writer, and closing it also closes the underlying stream.
                return new OutputStreamWriter(output, "UTF-8");
            } catch (Exception e)
            {
            }
            Logger.error(this, "Unable to open output stream for file " + fileName);
        }

        return null;
    }

    /**
     * Opens a file from any one of a number of sources for file reading and returns a file input stream pointing to
     * it.
     * 
     * @param fileName
     *            the name of the file to open for reading
     * @return the file input stream for the given file or null if no file was found for the given fileName
     */
    public FileInputStream openFileForReading(String fileName)
    {
        Checker.checkArgForNull("fileName", fileName);
        File file = null;
        AssetFileDescriptor assetFd = null;
        // Same precedence as getFileJni. The external directory wins over internal, and
        // getAssetFile checks mounted expansions before the asset folder.
        if (externalFilePath != null)
        {
            file = new File(externalFilePath, fileName);
            if (!file.exists()) file = null;
        }

        if (internalFilePath != null && file == null)
        {
            file = new File(internalFilePath, fileName);
            if (!file.exists()) file = null;
        }

        if (file == null)
        {
            assetFd = getAssetFile(fileName, assetExt);
        }

        if (file != null || assetFd != null)
        {
            try
            {
                // An asset or expansion entry is read through its descriptor's stream, which
                // begins at the entry's start offset within the containing file.
                return file != null ? new FileInputStream(file) : assetFd.createInputStream();
            } catch (Exception e)
            {
                Logger.error(this, "Unable to open input stream for file " + fileName);
            }
        }

        return null;
    }

    /**
     * Returns all filenames that contain the given string in the mounted expansion files, the external directory,
     * internal file directory, and the asset folder.
     * 
     * @param name
     *            the file pattern to search for
     * @return the file names that match. Null is returned if no matching files can be found.
     */
    public String[] findFiles(final String name)
    {
        return listMatchingFiles(new FilenameFilter()
        {
            @Override
            public final boolean accept(File file, String filename)
            {
                // Plain substring match, so "en" matches "en_US.dat" and "green.dat".
                return filename.contains(name);
            }

            @Override
            public final String toString()
            {
                // Gives the filter a readable form showing what was searched for.
                return name;
            }
        });
    }

    /**
     * Returns all filenames that match the given regex pattern in the mounted expansion files, the external
     * directory, internal file directory, and the asset folder.
     * 
     * @param pattern
     *            the file pattern to search for as a regular expression pattern
     * @return the file names that match. Null is returned if no matching files can be found.
     */
    public String[] findFiles(final Pattern pattern)
    {
        return listMatchingFiles(new FilenameFilter()
        {
            @Override
            public final boolean accept(File file, String filename)
            {
                // matches() requires the whole name to match, not just a part of it.
                return pattern.matcher(filename).matches();
            }

            @Override
            public final String toString()
            {
                return pattern.pattern();
            }
        });
    }

    private String[] listMatchingFiles(FilenameFilter filt)
    {
        String[] retFiles = null;
        List<String> matchedFiles;
        try
        {
            matchedFiles = new ArrayList<String>();

            // Get the list of mounted expansions; they are walked from the
            // latest to the oldest.
            List<MountedExpansion> expVals = new ArrayList<MountedExpansion>();
            for (String key : this.mountedExpansions.keySet())
            {
                expVals.add(this.mountedExpansions.get(key));
            }

            // Results are listed as expansions (newest first), then assets, then internal, then
            // external. The same name found in several places appears once per place, because
            // duplicates are not removed.
            for (int i = expVals.size() - 1; i >= 0; --i)
            {
                if (expVals.get(i).zip != null)
                {
                    String searchPath = "";
                    if (expVals.get(i).subPath.length() > 0) searchPath = expVals.get(i).subPath + File.separator;
                    FileZip.ZipEntryRO[] paths = expVals.get(i).zip.getEntriesInPath(searchPath);
                    if (paths != null)
                    {
                        for (FileZip.ZipEntryRO entry : paths)
                        {
                            String fName = entry.mFileName;
                            // Turns entry names into names relative to subPath. With an empty
                            // subPath, replacing "" leaves the name unchanged.
                            fName = fName.replace(searchPath, "");
                            // Names from expansions and assets have no backing directory, so the
                            // filter is called with a null File. The filters in findFiles ignore
                            // that argument.
                            if (filt.accept(null, fName))
                            {
                                matchedFiles.add(fName);
                            }
                        }
                    }
                }
            }

            // Check the assets
            if (this.assetPath != null)
            {
                for (String file : assetFiles)
                {
                    // The asset extension is stripped, so the names returned here can be passed
                    // straight back to openFileForReading or getAssetFile, which append it again.
                    String filename = file.substring(0, file.endsWith(this.assetExt) ? file.length() - this.assetExt.length() : file.length());
                    if (filt.accept(null, filename))
                    {
                        matchedFiles.add(filename);
                    }
                }
            }

            String[] paths = null;
            if (this.internalFilePath != null)
            {
                // Only the top level of the directory is listed. list returns null when the
                // directory does not exist.
                paths = new File(this.internalFilePath).list(filt);
                if (paths != null)
                {
                    for (String path : paths)
                    {
                        matchedFiles.add(path);
                    }
                }
            }

            if (this.externalFilePath != null)
            {
                paths = new File(this.externalFilePath).list(filt);
                if (paths != null)
                {
                    for (String path : paths)
                    {
                        matchedFiles.add(path);
                    }
                }
            }
            // Null, not an empty array, is returned when nothing matched or an exception occurred.
            if (matchedFiles.size() > 0)
            {
                retFiles = new String[matchedFiles.size()];
                matchedFiles.toArray(retFiles);
            }
        } catch (Exception e)
        {
            Logger.error(this, "Error while searching for files with a pattern.", e);
        }
        return retFiles;
    }

    /**
     * Returns true if the file exists in a mounted expansion file, the external directory, the internal file
     * directory, or in the asset folder
     * 
     * @param fileName
     *            the name of the file
     * @return true if a file is found that matches the fileName. False otherwise.
     */
    public boolean exists(String fileName)
    {
        // Get the list of mounted expansions; they are walked from the
        // latest to the oldest.
        List<MountedExpansion> expVals = new ArrayList<MountedExpansion>();
        for (String key : this.mountedExpansions.keySet())
        {
            expVals.add(this.mountedExpansions.get(key));
        }

        for (int i = expVals.size() - 1; i >= 0; --i)
        {
            if (expVals.get(i).zip != null)
            {
                String searchPath = "";
                if (expVals.get(i).subPath.length() > 0) searchPath = expVals.get(i).subPath + File.separator;
                FileZip.ZipEntryRO[] paths = expVals.get(i).zip.getEntriesInPath(searchPath);
                for (FileZip.ZipEntryRO path : paths)
                {
                    // This is a substring test on the full entry path, so it is looser than the
                    // exact-name lookups used for assets and directories below.
                    if (path.mFileName.contains(fileName))
                    {
                        return true;
                    }
                }
            }
        }

        if (this.assetPath != null)
        {
            // Asset names are cached with their extension, so the extension is appended before the
            // lookup.
            if (assetFiles.contains(fileName + assetExt)) return true;
        }

        if (this.internalFilePath != null && new File(this.internalFilePath, fileName).exists()) return true;

        if (this.externalFilePath != null && new File(this.externalFilePath, fileName).exists()) return true;

        return false;
    }

    /**
     * Renames the given file to the new name
     * 
     * @param fileName
     * @param newName
     * @return true if the file was renamed
     */
    public boolean rename(String fileName, String newName)
    {
        // rename, delete, createDir and deleteDir act only on the internal directory. Without one
        // they log and return false.
        if (this.internalFilePath != null)
        {
            File file1 = new File(this.internalFilePath, fileName);
            File file2 = new File(this.internalFilePath, newName);
            return file1.renameTo(file2);
        }

        // Attempting to rename a file not managed by this FileManager
        Logger.warn(this, "Unable to rename file " + fileName + " to " + newName);
        return false;
    }

    /**
     * Deletes file or directory specified by fileName.
     * 
     * @param fileName
     * @return true if the file/directory was removed
     */
    public boolean delete(String fileName)
    {
        if (this.internalFilePath != null)
        {
            File file = new File(this.internalFilePath, fileName);
            return file.delete();
        }

        // Attempting to remove a file not managed by this FileManager
        Logger.warn(this, "Unable to delete file " + fileName);
        return false;
    }

    /**
     * Creates a directory specified by dirName.  If the path to the directory doesn't exist, it creates
     * the needed subdirectories as well.
     * 
     * @param dirName
     * @return true if the directory was created or already exists
     */
    public boolean createDir(String dirName)
    {
        if (this.internalFilePath != null)
        {
            File dir = new File(this.internalFilePath, dirName);
            return createDirectories(dir);
        }

        // Attempting to create a directory not managed by this FileManager
        Logger.warn(this, "Unable to create directory " + dirName);
        return false;
    }

    /**
     * Deletes a directory including all files and subdirectories specified by dirName.
     * 
     * @param dirName relative to this file manager's home directory.  
     * @return true if the directory was removed
     */
    public boolean deleteDir(String dirName)
    {
        if (this.internalFilePath != null)
        {
            File dir = new File(this.internalFilePath, dirName);
            return deleteRecursively(dir);
        }

        // Attempting to remove a directory not managed by this FileManager
        Logger.warn(this, "Unable to delete directory " + dirName);
        return false;
    }

    /**
     * This method deletes a file or directory including anything the directory may contain.
     */
    private boolean deleteRecursively(File dir)
    {
        if (!dir.exists())
        {
            // A missing target returns false rather than counting as already deleted.
            return false;
        }

        if (dir.isDirectory())
        {
            // Stops at the first child that can't be deleted, so a failure can leave the tree
            // partly removed.
            for (File child : dir.listFiles())
            {
                if (child.isDirectory())
                {
                    if (!deleteRecursively(child)) return false;
                }
                else
                {
                    if (!child.delete()) return false;
                }
            }
        }

        return dir.delete();
    }

    /**
     * Returns the size of fileName in bytes. -1 is returned if the file cannot be found.
     * 
     * @param fileName
     *            the name of the file to get the size of
     * @return the size of fileName in bytes
     */
    public int getSize(String fileName)
    {
        if (this.externalFilePath != null)
        {
            File file = new File(this.externalFilePath, fileName);
            if (file.exists())
            {
                return (int) file.length();
            }
        }

        if (this.internalFilePath != null)
        {
            File file = new File(this.internalFilePath, fileName);
            if (file.exists()) return (int) file.length();
        }

        // Search and get the file size from the assets
        AssetFileDescriptor afd = getAssetFile(fileName, assetExt);
        if (afd != null)
        {
            FileJni fileJni = new FileJni(afd);
            // An asset's size is the length recorded in its descriptor, not the size of the
            // containing package. The FileJni is closed right after the length is read.
            int length = fileJni.getLength();
            fileJni.close();
            return length;
        }
        // -1 means the name was not found in any location.
        return -1;
    }

    /**
     * Returns the asset file, if it exists. Returns null if no file exists.
     * 
     * @param fileName
     * @param assetExt
     * @return the asset file as a file descriptor
     */
    protected AssetFileDescriptor getAssetFile(String fileName, String assetExt)
    {
        // Get the list of mounted expansions; they are walked from the
        // latest to the oldest.
        List<MountedExpansion> expVals = new ArrayList<MountedExpansion>();
        for (String key : this.mountedExpansions.keySet())
        {
            expVals.add(this.mountedExpansions.get(key));
        }

        // Expansions are searched before the asset folder, newest mount first, so a file in a
        // later expansion shadows one with the same name in an earlier expansion or in the assets.
        for (int i = expVals.size() - 1; i >= 0; --i)
        {
            if (expVals.get(i).zip != null)
            {
                // Strips any "subPath/" prefix from fileName and then adds it back, so
                // "voices/a.dat" and "a.dat" both look up "voices/a.dat" when subPath is "voices".
                // assetExt is not applied inside expansions.
                String prefix = expVals.get(i).subPath.length() > 0 ? expVals.get(i).subPath + File.separator : "";
                String searchPath = fileName.replace(prefix, "");
                AssetFileDescriptor afd = expVals.get(i).zip
                        .getAssetFileDescriptor(prefix + searchPath);
                if (afd != null)
                {
                    return afd;
                }
            }
        }

        if (this.assetPath != null)
        {
            String filenameWithExt = fileName + assetExt;
            // The cached list from construction is checked before openFd, so an asset added to the
            // folder later is never found, and a missing name costs no IOException.
            if (!assetFiles.contains(filenameWithExt))
            {
                return null;
            }

            // An empty assetPath means the assets root, so no leading separator is added.
            String assetFilename = assetPath.length() == 0 ? filenameWithExt : assetPath + File.separator
                    + filenameWithExt;

            try
            {
                // openFd throws for assets stored compressed in the package. That is logged below
                // and null is returned.
                AssetFileDescriptor afd = context.getAssets().openFd(assetFilename);
                if (afd == null)
                {
                    Logger.error(this, "Unexpected error opening asset file " + filenameWithExt);
                    return null;
                }

                return afd;
            } catch (IOException e)
            {
                Logger.error(this, "Exception opening asset file " + filenameWithExt, e);
            }
        }

        return null;
    }

    /**
     * Returns the file in the given directory. In MODE_WRITE a missing file is created. Returns null if the file could
     * not be found or created.
     * 
     * @param dir
     * @param fileName
     * @param mode
     * @return the file
     */
    protected File getRealFile(String dir, String fileName, int mode)
    {
        if (dir != null)
        {
            File file = new File(dir, fileName);
            if (!file.exists())
            {
                // The file wasn't found
                if (mode == FileManager.MODE_WRITE)
                {
                    // Create the file
                    try
                    {
                        // The target directory is created before the file, because createNewFile
                        // fails when its parent is missing.
                        File dirFile = file.getParentFile();
                        if (createDirectories(dirFile))
                        {
                            // The return value is ignored, so a file created concurrently between
                            // the exists check and here is still returned.
                            file.createNewFile();
                        }
                        else
                        {
                            Logger.warn(this, "Target folder: " + dir + " is not a directory.  Cannot create "
                                    + fileName);
                            return null;
                        }
                    } catch (IOException e)
                    {
                        Logger.error(this, "File " + dir + File.separator + fileName + " could not be created: " + e);
                        return null;
                    }
                }
                else
                {
                    return null;
                }
            }

            return file;
        }
        return null;
    }

    /**
     * Creates the directories specified by file if they do not exist
     * 
     * @param file
     * @return whether file exists as a directory afterward
     */
    private boolean createDirectories(File file)
    {
        if (file == null) return false;
        if (file.isDirectory()) return true;
        File parent = file.getParentFile();
        // A relative path with no parent can't be created, so false is returned rather than
        // creating it relative to the working directory.
        if (parent == null) return false;
        // Ancestors are created top-down, for example for "a/b/c" with only "a" present, "b" is
        // made and then "c".
        if (!parent.isDirectory() && !createDirectories(parent)) return false;
        return file.mkdir();
    }

    private static ExpansionStatus checkExpansionPath(String path)
    {
        File testDir;

        // The following code checks the existence of the parent directory
        if (path.contains(Environment.getExternalStorageDirectory().getPath()))
        {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                // sdcard not mounted
                return ExpansionStatus.SDCARD_ERROR;
            }
        }
        // Only the parent directory is checked here. A missing file itself is reported as
        // FILE_NOT_FOUND by openExpansionZip.
        testDir = new File(path).getParentFile();
        if (testDir == null || !testDir.exists())
        {
            // Directory does not exist
            return ExpansionStatus.DIR_NOT_FOUND;
        }

        return ExpansionStatus.OK;
    }

    private static Pair<FileZip, ExpansionStatus> openExpansionZip(String path)
    {
        ExpansionStatus status = ExpansionStatus.UNKNOWN_ERROR;
        FileZip zip = null;

        try
        {
            // A directory or missing path gives FILE_NOT_FOUND. Any exception from FileZip, for
            // example when the zip can't be parsed, gives FILE_CORRUPTED.
            if (new File(path).isFile())
            {
                // Construct the filezip object
                zip = new FileZip(path);
                status = ExpansionStatus.OK;
            }
            else
            {
                // Not a regular file. Return the appropriate error code.
                status = ExpansionStatus.FILE_NOT_FOUND;
            }
        }
        catch (Exception e)
        {
            // Error parsing zip.
            Logger.warn(FileManager.class, "Unable to parse expansion files.");
            status = ExpansionStatus.FILE_CORRUPTED;
        }

        return new Pair<FileZip, ExpansionStatus>(zip, status);
    }
}
