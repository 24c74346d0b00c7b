/*
 * Installs speech datapacks by copying folders from the app's "edr/datapacks" assets into a
 * writable install folder. It also lists the packs in both places, finds installed packs whose
 * version differs, and removes or syncs packs. In both places a datapack is a folder holding a
 * version.txt file, and versions are compared by the exact text of that file. The constructor
 * checks both locations and sets the matching field to null when one is unusable, which makes the
 * later methods return null or false. The check, install, remove and sync calls queue their work
 * on a worker thread and pass each result to the listener through a handler on the constructing
 * thread.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;

import com.ixnotec.dragon.toolkit.edr.EdrDatapackInstaller;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.WorkerThread;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class EdrDatapackInstallerImpl extends EdrDatapackInstaller {
    private final Context context;
    /**
     * Null when no context was given or when the "edr/datapacks" asset folder is empty or can't be
     * listed; every method that reads assets checks it first.
     */
    private AssetManager assetManager = null;
    /**
     * Install root with trailing slashes removed, or null when the given path is missing, isn't a
     * directory or isn't writable; every install path is built as installFolder + "/" + name.
     */
    private String installFolder = null;
    /**
     * May be null; the queued tasks then still do their work but report nothing.
     */
    final DatapackInstallerListener listener;
    /**
     * Created on the constructing thread, so it binds to that thread's Looper and every listener
     * callback runs there; constructing on a thread without a prepared Looper throws.
     */
    final Handler handler = new Handler();
    private final WorkerThread workerThread;
    /**
     * Queue for the background work; file copying and deletion are posted here so they stay off
     * the caller's thread.
     */
    private final Handler workerHandler;

    /**
     * Validation never throws: problems are logged and leave the affected field null, so an
     * installer with an unusable location can still be built and simply reports null or false.
     */
    public EdrDatapackInstallerImpl(Context context, String installLocation, DatapackInstallerListener listener) {
        this.context = context;
        this.installFolder = installLocation;
        this.listener = listener;
        if (this.installFolder != null) {
            // Trimming before the checks makes "/sdcard/packs/" and "/sdcard/packs" give the same
            // child paths, such as "/sdcard/packs/en".
            this.installFolder = trimTrailingSlashes(this.installFolder);
            File datapacksDirectory = new File(this.installFolder);
            if (!datapacksDirectory.exists() || !datapacksDirectory.isDirectory() || !datapacksDirectory.canWrite()) {
                Logger.error(this, "Invalid installation folder path for '" + this.installFolder + "'.");
                this.installFolder = null;
            }
        }
        if (this.context != null) {
            this.assetManager = this.context.getAssets();
            boolean invalidAssetsPath = false;
            try {
                // Only direct children are listed, so an empty array means there are no packs at
                // all and the asset manager is dropped.
                String[] result = this.assetManager.list("edr/datapacks");
                if (result == null || result.length == 0) {
                    Logger.error(this, "Expecting assets folder at 'edr/datapacks'.");
                    invalidAssetsPath = true;
                }
            } catch (IOException e) {
                invalidAssetsPath = true;
            }
            if (invalidAssetsPath) {
                Logger.error(this, "The assets folder 'edr/datapacks' doesn't exists.");
                this.assetManager = null;
            }
        }
        // The worker thread is started here and stopped only in finalize, so it lives as long as
        // the installer object.
        this.workerThread = new WorkerThread("com.ixnotec.dragon.toolkit.edr.internal.EdrDatapackInstallerImpl");
        this.workerThread.start();
        this.workerHandler = this.workerThread.getHandler();
    }

    /**
     * Stops the worker thread when the installer is garbage collected.
     */
    @Override
    protected void finalize() {
        this.workerThread.stop();
    }

    /**
     * Lists each child of "edr/datapacks" and keeps those whose own listing contains version.txt;
     * a child whose listing throws is skipped, and null comes back only when assets are
     * unavailable or the top-level listing fails.
     */
    @Override
    public List<String> getAssetDatapacks() {
        if (this.assetManager == null) {
            return null;
        }
        String[] assetTopDirFiles = null;
        try {
            assetTopDirFiles = this.assetManager.list("edr/datapacks");
        } catch (IOException e) {
        }
        if (assetTopDirFiles == null) {
            Logger.error(this, "Couldn't retrieve a file list from assets folder at path 'edr/datapacks'.");
            return null;
        }
        List<String> assetDatapacks = new ArrayList();
        for (String name : assetTopDirFiles) {
            String[] assetDatapackSubDirFiles;
            try {
                assetDatapackSubDirFiles = this.assetManager.list("edr/datapacks/" + name);
            } catch (IOException e) {
                continue;
            }
            // An empty listing means the child is a plain file or an empty folder, so it is never
            // counted as a pack.
            if (assetDatapackSubDirFiles.length > 0) {
                // A datapack is a folder that holds a version.txt file.
                for (String item : assetDatapackSubDirFiles) {
                    if (item.equals("version.txt")) {
                        assetDatapacks.add(name);
                        break;
                    }
                }
            }
        }
        return assetDatapacks;
    }

    /**
     * Applies the same rule on the file system: each subfolder of the install folder that holds a
     * version.txt file is named in the result; returns null when no valid install folder was set.
     */
    @Override
    public List<String> getInstalledDatapacks() {
        if (this.installFolder == null) {
            return null;
        }
        List<String> installedDatapacks = new ArrayList();
        File[] subFolders = new File(this.installFolder).listFiles();
        for (File subFolder : subFolders) {
            File[] files = subFolder.listFiles();
            if (files == null) {
                // Not a folder.
                continue;
            }
            for (File file : files) {
                if (file.getName().equals("version.txt")) {
                    installedDatapacks.add(subFolder.getName());
                }
            }
        }
        return installedDatapacks;
    }

    /**
     * Runs the version check on the worker thread and passes the list to datapacksInstallNeeded on
     * the handler's thread; the list is null when either location is unavailable.
     */
    @Override
    public void getDatapacksInstallNeeded() {
        this.workerHandler.post(new Runnable() {
            public final void run() {
                // Declared final so the second Runnable can carry the worker's result over to the
                // listener's thread.
                final List<String> datapacks = EdrDatapackInstallerImpl.this.getDatapacksNeedingInstall();
                if (EdrDatapackInstallerImpl.this.listener != null) {
                    EdrDatapackInstallerImpl.this.handler.post(new Runnable() {
                        public final void run() {
                            EdrDatapackInstallerImpl.this.listener.datapacksInstallNeeded(datapacks);
                        }
                    });
                }
            }
        });
    }

    // Installed datapacks whose version differs from the version in the assets.
    final List<String> getDatapacksNeedingInstall() {
        // Packs found only in the assets are not returned, because the folder-exists test below
        // skips them; syncDatapacks adds those separately.
        if (this.assetManager == null || this.installFolder == null) {
            return null;
        }
        List<String> assetDatapacks = getAssetDatapacks();
        if (assetDatapacks == null) {
            return null;
        }
        List<String> datapacksToInstall = new ArrayList();
        for (String datapack : assetDatapacks) {
            String installedDatapackPath = this.installFolder + "/" + datapack;
            if (new File(installedDatapackPath).exists()) {
                // The comparison is exact, so "1.2" and "1.2\n" differ and trigger a reinstall; a
                // missing or unreadable installed version.txt gives null, which also counts as
                // needing install, while an unreadable asset version is logged and that pack is
                // left alone.
                String currentVersion = readInstalledVersion(installedDatapackPath);
                String assetVersion = readAssetVersion("edr/datapacks/" + datapack);
                if (assetVersion == null) {
                    Logger.error(this, "Couldn't get the datapack version from 'version.txt' for asset '" + datapack + "'. Asset '" + datapack + "' will not be installed.");
                } else if (currentVersion == null || !currentVersion.equals(assetVersion)) {
                    datapacksToInstall.add(datapack);
                }
            }
        }
        return datapacksToInstall;
    }

    /**
     * Copies the named packs on the worker thread and reports one combined boolean to
     * datapacksInstalled; a null list is rejected at once by Checker on the caller's thread.
     */
    @Override
    public void installDatapacks(final List<String> packNames) {
        Checker.checkNotNull("datapackNames", packNames);
        this.workerHandler.post(new Runnable() {
            public final void run() {
                final boolean success = EdrDatapackInstallerImpl.this.copyDatapacks(packNames);
                if (EdrDatapackInstallerImpl.this.listener != null) {
                    EdrDatapackInstallerImpl.this.handler.post(new Runnable() {
                        public final void run() {
                            EdrDatapackInstallerImpl.this.listener.datapacksInstalled(success);
                        }
                    });
                }
            }
        });
    }

    // Copies each datapack into a temporary folder first, then swaps it in place of the installed one.
    private boolean copyDatapacks(List<String> packNames) {
        // Returns false without copying when either location is unavailable; an empty list copies
        // nothing and returns true.
        if (this.assetManager == null || this.installFolder == null || packNames == null) {
            return false;
        }
        boolean success = true;
        boolean failed = false;
        for (String name : packNames) {
            // Each pack starts afresh, so an earlier pack's failure doesn't discard this copy.
            failed |= !success;
            success = true;
            String datapackAssetPath = "edr/datapacks/" + name;
            // The "_temp" sibling keeps the installed pack intact until the whole copy has
            // succeeded; a leftover temp folder from an earlier run is removed first.
            String tempInstallPath = this.installFolder + "/" + name + "_temp";
            String finalInstallPath = this.installFolder + "/" + name;
            File tempInstallPathFile = new File(tempInstallPath);
            if (tempInstallPathFile.exists() && !deleteRecursively(tempInstallPathFile)) {
                Logger.error(this, "Couldn't delete folder at path '" + tempInstallPathFile + "'.");
                success = false;
            } else {
                String[] assetsFiles = null;
                try {
                    assetsFiles = this.assetManager.list(datapackAssetPath);
                } catch (IOException e) {
                }
                if (assetsFiles == null) {
                    success = false;
                } else {
                    int length = assetsFiles.length;
                    // Each top-level asset entry is copied with the pack folder as root, so
                    // "edr/datapacks/en/lm/a.bin" lands at "<install>/en_temp/lm/a.bin"; the first
                    // failure stops copying for this pack.
                    for (int i = 0; i < length; i++) {
                        String assetFilePath = datapackAssetPath + "/" + assetsFiles[i];
                        if (!copyAssetTree(this.assetManager, datapackAssetPath, assetFilePath, tempInstallPath)) {
                            Logger.error(this, "Couldn't copy assets files from '" + datapackAssetPath + "' to '" + tempInstallPath + "'.");
                            success = false;
                            break;
                        }
                    }
                }
                if (!success) {
                    // The partial copy is discarded and the installed pack stays as it was.
                    deleteRecursively(tempInstallPathFile);
                } else {
                    File finalInstallPathFile = new File(finalInstallPath);
                    // The old folder is deleted first so the rename has a free target; between the
                    // delete and the rename the pack is absent from the install folder.
                    if (finalInstallPathFile.exists()) {
                        if (!deleteRecursively(finalInstallPathFile)) {
                            Logger.error(this, "Couldn't delete folder at path '" + finalInstallPath + "'.");
                            success = false;
                            // Skipping the rename leaves the new copy in the temp folder, which
                            // the next install of this pack deletes before copying again.
                            continue;
                        }
                    }
                    if (!tempInstallPathFile.renameTo(finalInstallPathFile)) {
                        Logger.error(this, "Couldn't rename folder at path '" + tempInstallPathFile.getAbsolutePath() + "' to '" + finalInstallPathFile.getAbsolutePath() + "'.");
                        success = false;
                    }
                }
            }
        }
        // success holds only the last pack's result and failed gathers the earlier ones, so for
        // packs [a, b] where a fails and b succeeds, b's pass sets failed to true and the method
        // returns false.
        return success && !failed;
    }

    /**
     * Same pattern as installDatapacks, with the result reported through datapacksRemoved.
     */
    @Override
    public void removeInstalledDatapacks(final List<String> packNames) {
        Checker.checkNotNull("datapackNames", packNames);
        this.workerHandler.post(new Runnable() {
            public final void run() {
                final boolean success = EdrDatapackInstallerImpl.this.deleteDatapacks(packNames);
                if (EdrDatapackInstallerImpl.this.listener != null) {
                    EdrDatapackInstallerImpl.this.handler.post(new Runnable() {
                        public final void run() {
                            EdrDatapackInstallerImpl.this.listener.datapacksRemoved(success);
                        }
                    });
                }
            }
        });
    }

    /**
     * Deletes "<install>/<name>" for each name and goes on after a failure so every name is tried;
     * a name with no folder makes File.delete return false, so it also counts as a failure.
     */
    private boolean deleteDatapacks(List<String> packNames) {
        if (this.installFolder == null || packNames == null) {
            return false;
        }
        boolean success = true;
        for (String name : packNames) {
            File datapackPath = new File(this.installFolder + "/" + name);
            if (!deleteRecursively(datapackPath)) {
                Logger.error(this, "Couldn't delete folder at path '" + datapackPath + "'.");
                success = false;
            }
        }
        return success;
    }

    /**
     * Same pattern as installDatapacks, with the result reported through datapacksSynced.
     */
    @Override
    public void syncAssetsAndInstalledDatapacks() {
        this.workerHandler.post(new Runnable() {
            public final void run() {
                final boolean success = EdrDatapackInstallerImpl.this.syncDatapacks();
                if (EdrDatapackInstallerImpl.this.listener != null) {
                    EdrDatapackInstallerImpl.this.handler.post(new Runnable() {
                        public final void run() {
                            EdrDatapackInstallerImpl.this.listener.datapacksSynced(success);
                        }
                    });
                }
            }
        });
    }

    /**
     * Makes the install folder match the assets: installed packs missing from the assets are
     * deleted, asset packs not yet installed are copied, and packs with a different version are
     * copied again. Deletion runs before copying, copying runs even if a deletion failed, and
     * either failure makes the result false. A null listing stops it before any change.
     */
    private boolean syncDatapacks() {
        boolean success = true;
        List<String> assetDatapacks = getAssetDatapacks();
        if (assetDatapacks == null) {
            return false;
        }
        List<String> installedDatapacks = getInstalledDatapacks();
        if (installedDatapacks == null) {
            return false;
        }
        List<String> packsNeedingInstall = getDatapacksNeedingInstall();
        if (packsNeedingInstall == null) {
            return false;
        }
        // Example: with assets {en, de} and installed {en, fr}, where en is outdated, fr is
        // deleted, de is copied as new and en is copied again.
        List<String> packsToDelete = new ArrayList();
        for (String installedDatapack : installedDatapacks) {
            if (!assetDatapacks.contains(installedDatapack)) {
                packsToDelete.add(installedDatapack);
            }
        }
        List<String> packsToCopy = new ArrayList();
        for (String assetDatapack : assetDatapacks) {
            if (!installedDatapacks.contains(assetDatapack)) {
                packsToCopy.add(assetDatapack);
            }
        }
        for (String datapackName : packsNeedingInstall) {
            packsToCopy.add(datapackName);
        }
        if (!deleteDatapacks(packsToDelete)) {
            success = false;
        }
        if (!copyDatapacks(packsToCopy)) {
            success = false;
        }
        return success;
    }

    /**
     * Reads the whole version.txt of the asset pack and decodes it as US-ASCII without trimming;
     * returns null when assets are unavailable or any read fails.
     */
    private String readAssetVersion(String datapackPartialPath) {
        if (this.assetManager == null) {
            return null;
        }
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        String str;
        try {
            inputStream = this.assetManager.open(datapackPartialPath + "/version.txt");
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, count);
            }
            str = new String(byteArrayOutputStream.toByteArray(), "US-ASCII");
        } catch (IOException e) {
            str = null;
        } finally {
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return str;
    }

    /**
     * Reads version.txt the same way, but from the file system at the given path; returns null
     * when no valid install folder was set or the file can't be read.
     */
    private String readInstalledVersion(String datapackAbsolutePath) {
        if (this.installFolder == null) {
            return null;
        }
        String str;
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            inputStream = new FileInputStream(datapackAbsolutePath + "/version.txt");
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, count);
            }
            str = new String(byteArrayOutputStream.toByteArray(), "US-ASCII");
        } catch (FileNotFoundException e) {
            str = null;
        } catch (IOException e) {
            str = null;
        } finally {
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return str;
    }

    /**
     * Deletes children depth-first and tries each child up to three times; if a child still can't
     * be deleted it returns false and leaves the remaining files in place. A plain file, or the
     * folder once emptied, is removed with one delete call.
     */
    private static boolean deleteRecursively(File resource) {
        if (resource.isDirectory()) {
            File[] children = resource.listFiles();
            for (File child : children) {
                int attempt;
                // Try to delete each child up to three times.
                for (attempt = 1; attempt <= 3 && !deleteRecursively(child); attempt++) {
                }
                // attempt passes 3 only when all three tries failed, since the loop stops as soon
                // as a delete succeeds.
                if (attempt > 3) {
                    return false;
                }
            }
        }
        return resource.delete();
    }

    /**
     * Trims whitespace, then strips trailing slashes, so " /data/packs// " becomes "/data/packs";
     * a path made only of slashes, such as "/", is returned as is so it isn't reduced to an empty
     * string.
     */
    private static String trimTrailingSlashes(String folderPath) {
        if (folderPath == null) {
            return null;
        }
        String result = folderPath.trim();
        if (result.matches("^/+$")) {
            return result;
        }
        return result.replaceAll("/+$", "");
    }

    /**
     * Copies one asset path into destinationDir after removing the rootAssetPath prefix from it; a
     * folder is created and then walked recursively, and the first child that fails makes the
     * whole call return false.
     */
    private static boolean copyAssetTree(AssetManager am, String rootAssetPath, String assetPath, String destinationDir) {
        String[] paths;
        try {
            paths = am.list(assetPath);
        } catch (IOException e) {
            return false;
        }
        // For root "edr/datapacks/en", asset "edr/datapacks/en/lm" and destination "/x/en_temp",
        // the target is "/x/en_temp/lm".
        String destinationPath = destinationDir + assetPath.replaceAll("^" + rootAssetPath, "");
        if (paths.length == 0) {
            // An asset without children is a file.
            if (!copyAssetFile(am, assetPath, destinationPath)) {
                return false;
            }
        } else {
            String trimmedAssetPath = trimTrailingSlashes(assetPath);
            File destinationDirFile = new File(destinationPath);
            // An existing folder is reused, so the copy merges with whatever is already there.
            if (!destinationDirFile.exists() && !destinationDirFile.mkdirs()) {
                Logger.error(EdrDatapackInstallerImpl.class, "Couldn't create folder at path '" + destinationPath + "'.");
                return false;
            }
            for (int i = 0; i < paths.length; i++) {
                if (!copyAssetTree(am, rootAssetPath, trimmedAssetPath + "/" + paths[i], destinationDir)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Streams one asset to the destination file in 1 KB chunks, creating missing parent folders
     * first; an existing file is overwritten. Open and copy errors are logged and return false,
     * and errors while closing are ignored.
     */
    private static boolean copyAssetFile(AssetManager am, String assetPath, String destinationFilePath) {
        File parentFolder = new File(destinationFilePath).getParentFile();
        if (!(parentFolder == null || parentFolder.exists() || parentFolder.mkdirs())) {
            Logger.error(EdrDatapackInstallerImpl.class, "Couldn't create folder at path '" + parentFolder.getAbsolutePath() + "'.");
            return false;
        }
        boolean success = true;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = am.open(assetPath);
            outputStream = new FileOutputStream(destinationFilePath);
            byte[] buffer = new byte[1024];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
        } catch (FileNotFoundException e) {
            Logger.error(EdrDatapackInstallerImpl.class, "Couldn't open file for writing at path '" + destinationFilePath + "'. Reason: '" + e.getMessage() + "'");
            success = false;
        } catch (IOException e) {
            Logger.error(EdrDatapackInstallerImpl.class, "Couldn't copy file from '" + assetPath + "' to '" + destinationFilePath + "'. Reason: '" + e.getMessage() + "'");
            success = false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return success;
    }
}
