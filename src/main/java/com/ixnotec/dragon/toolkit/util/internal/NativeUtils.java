package com.ixnotec.dragon.toolkit.util.internal;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * What the device's processor is, for choosing which build of a native library to load.
 */
public final class NativeUtils {

    private NativeUtils() {
    }

    private static String primaryAbi() {
        String[] abis = Build.SUPPORTED_ABIS;
        return (abis != null && abis.length > 0 && abis[0] != null) ? abis[0] : "";
    }

    /** @return true when the primary ABI is ARMv7 (armeabi-v7a) */
    public static boolean isArmV7() {
        return primaryAbi().equals("armeabi-v7a");
    }

    /** @return true when the primary ABI is x86 or x86_64 */
    public static boolean isX86() {
        return primaryAbi().startsWith("x86");
    }

    /**
     * @return true when the processor has NEON: always on arm64, else when /proc/cpuinfo lists
     *         the neon feature
     */
    public static boolean isNeonSupported() {
        if (primaryAbi().equals("arm64-v8a")) {
            return true;
        }
        if (!primaryAbi().startsWith("armeabi")) {
            return false;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("Features") && (" " + line.substring(line.indexOf(':') + 1) + " ").contains(" neon ")) {
                    return true;
                }
            }
        } catch (IOException e) {
            // unreadable: report no NEON, so the generic build is loaded
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return false;
    }
}
