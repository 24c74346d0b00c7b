/*
 * Binds a native speech signal enhancement engine through static JNI calls that all take the long
 * handle held per instance. The static initializer loads a NEON or generic library and records a
 * failure in enabled instead of throwing. Callers create a native instance, initialize it, then
 * run processing calls; each processing call returns a new short array one channel long, or null
 * when the native result is nonzero or no handle exists. destroy frees the instance and zeroes the
 * handle.
 */
package com.ixnotec.dragon.toolkit.sse;

import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.NativeUtils;

import java.util.Arrays;

class NativeSseImpl implements SseEngine {
    /**
     * Read once by SseAudioFilter.nativeEnabled; false means the native library failed to load.
     */
    static boolean enabled = true;
    /**
     * Frame shift read back after initialize; getFrameShift asks the native side again instead of
     * using this field.
     */
    private int frameShift;
    /**
     * Native instance pointer; 0 means none was created or it was destroyed.
     */
    private long handle;

    private static native long sseCreate();

    private static native void sseDestroy(long handle);

    private static native short[] sseGetData(long handle, int dataType);

    private static native int sseGetFrameShift(long handle);

    private static native int sseGetVoconConfiguration(long handle, byte[] configData);

    private static native int sseGetVoconConfigurationSize(long handle);

    private static native String sseGetVersion();

    private static native int sseInitialize(long handle, int frequency, int micNum, int refNum, int frameShift, boolean echoCancelOn, boolean noiseSuppressOn, boolean beamFormingOn, boolean selfBeamOn, boolean picOn, byte[] bsdData);

    private static native int sseProcessPic(long handle, short[][] input, short[] output);

    private static native int sseProcessWithRef(long handle, short[][] micInput, short[][] refInput, short[] output);

    private static native int sseProcessWithoutRef(long handle, short[][] micInput, short[] output);

    private static native int sseSetData(long handle, int dataType, int dataVal, int dataLen);

    static {
        boolean armV7 = NativeUtils.isArmV7();
        boolean isNeon = NativeUtils.isNeonSupported();
        boolean x86 = NativeUtils.isX86();
        new StringBuilder("armV7:").append(armV7).append(", neonSupported:").append(isNeon).append(", x86:").append(x86);
        try {
            // The NEON build is used only on ARMv7 with NEON; every other CPU, x86 included, gets
            // the generic library.
            if (armV7 && isNeon) {
                System.loadLibrary("dmt_sse_neon");
            } else {
                System.loadLibrary("dmt_sse");
            }
        } catch (UnsatisfiedLinkError e) {
            // A missing library is logged, not rethrown, and recorded in enabled.
            Logger.error(NativeSseImpl.class, "Failed to load native library.", e);
            enabled = false;
        }
    }

    public NativeSseImpl() {
    }

    @Override
    public final boolean create() {
        // An existing instance is freed first, so a repeated create does not leave the old native
        // engine allocated.
        if (this.handle != 0) {
            sseDestroy(this.handle);
        }
        this.handle = sseCreate();
        return this.handle != 0;
    }

    @Override
    public final void destroy() {
        if (this.handle != 0) {
            sseDestroy(this.handle);
            // Zeroing the handle makes a second destroy a no-op and makes later process calls
            // return null.
            this.handle = 0L;
        }
    }

    @Override
    public final boolean initialize(int frequency, int micNum, int refNum, int frameShift, boolean echoCancelOn, boolean noiseSuppressOn, boolean beamFormingOn, boolean bargeInSupportOn, boolean picOn, byte[] bsdData) {
        int ret = -1;
        if (this.handle != 0) {
            ret = sseInitialize(this.handle, frequency, micNum, refNum, frameShift, echoCancelOn, noiseSuppressOn, beamFormingOn, bargeInSupportOn, picOn, bsdData);
            // The frame shift actually in effect is read back because callers may pass 0 and leave
            // the choice to the engine.
            this.frameShift = sseGetFrameShift(this.handle);
        }
        // Only a native result of 0 counts as success; without a handle ret stays -1 and this
        // returns false.
        return ret == 0;
    }

    @Override
    public final short[] processWithReference(short[][] refsBuffer, short[][] inputBuffer) {
        int ret;
        ret = -1;
        if (this.handle != 0) {
            short[] inProcess = new short[refsBuffer[0].length];
            // refsBuffer holds the microphone channels and inputBuffer the reference channels, as
            // the native argument order shows; a null reference array selects the no-reference
            // call.
            ret = inputBuffer != null ? sseProcessWithRef(this.handle, refsBuffer, inputBuffer, inProcess) : sseProcessWithoutRef(this.handle, refsBuffer, inProcess);
            if (ret == 0) {
                return inProcess;
            }
            return null;
        }
        return null;
    }

    @Override
    public final short[] processPicture(short[][] refsBuffer) {
        StringBuilder sb = new StringBuilder("[LXU] mic1 length: ");
        sb.append(refsBuffer[0].length);
        if (this.handle != 0) {
            // The output is sized from the first channel, so all channels are expected to share
            // its length.
            short[] inProcess = new short[refsBuffer[0].length];
            int ret = sseProcessPic(this.handle, refsBuffer, inProcess);
            if (ret == 0) {
                return inProcess;
            }
        }
        return null;
    }

    @Override
    public final byte[] getVoconConfiguration() {
        int configSize;
        // The size is fetched first; a size of zero or less skips the second native call and
        // yields null.
        if (this.handle != 0 && (configSize = sseGetVoconConfigurationSize(this.handle)) > 0) {
            byte[] configData = new byte[configSize];
            Arrays.fill(configData, (byte) 0);
            int ret = sseGetVoconConfiguration(this.handle, configData);
            if (ret == 0) {
                return configData;
            }
            return null;
        }
        return null;
    }

    @Override
    public final short[] getData(int dataType) {
        return sseGetData(this.handle, dataType);
    }

    @Override
    public final int setData(int dataType, int dataVal, int dataLen) {
        return sseSetData(this.handle, dataType, dataVal, dataLen);
    }

    @Override
    public final String getVersion() {
        return sseGetVersion();
    }

    @Override
    public final int getFrameShift() {
        return sseGetFrameShift(this.handle);
    }
}
