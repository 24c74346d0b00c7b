package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.os.Build;

/**
 * The platform facts that pick the Bluetooth implementation and the playback stream.
 */
final class AndroidVersion {

    /** SDK level of the platform the program runs on. */
    static final int SDK = Build.VERSION.SDK_INT;

    /**
     * Devices whose headset service needs the fallback implementation. No such device is known to
     * this build, so none is.
     */
    static final boolean IS_BROKEN_HTC = false;

    /** Devices that play Bluetooth audio on the music stream instead of SCO. None is known. */
    static final boolean USE_MUSIC_STREAM_FOR_BLUETOOTH = false;

    private AndroidVersion() {
    }
}
