package com.ixnotec.dragon.toolkit.edr;

import java.util.List;

/**
 * Installs the datapacks found in the assets (edr/datapacks/&lt;pack&gt; with a version.txt) into
 * a folder. Results reach the DatapackInstallerListener.
 */
public abstract class EdrDatapackInstaller {

    /** @return the datapacks in the assets, or null if there are none to read. */
    public abstract List<String> getAssetDatapacks();

    /** @return the datapacks in the install folder, or null without a valid folder. */
    public abstract List<String> getInstalledDatapacks();

    /** Reports the installed datapacks whose version differs from the assets. */
    public abstract void getDatapacksInstallNeeded();

    public abstract void installDatapacks(List<String> datapackNames);

    public abstract void removeInstalledDatapacks(List<String> datapackNames);

    /** Makes the install folder hold the datapacks of the assets, at their versions. */
    public abstract void syncAssetsAndInstalledDatapacks();

    public interface DatapackInstallerListener {
        void datapacksInstallNeeded(List<String> datapackNames);

        void datapacksInstalled(boolean success);

        void datapacksRemoved(boolean success);

        void datapacksSynced(boolean success);
    }
}
