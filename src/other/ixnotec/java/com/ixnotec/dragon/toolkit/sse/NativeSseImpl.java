/*
 * Wraps a native speech signal library behind SseEngine, using static native methods that take an
 * opaque handle. The static initializer loads one of two library variants based on CPU checks. If
 * loading fails, it records that in enabled and logs it instead of throwing. Each instance owns at
 * most one handle: open creates it, configure initializes it, the processing and configuration
 * methods use it, and close destroys it. Every handle-based method returns false or null while the
 * handle is zero, so calls must go open, then configure, then process. A native status of 0 counts
 * as success everywhere.
 */
package com.ixnotec.dragon.toolkit.sse;

import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.util.internal.NativeUtils;

import java.util.Arrays;

class NativeSseImpl implements SseEngine {

    /**
     * Set to false by the static initializer when neither library could be loaded, so class
     * initialization itself does not fail.
     */
    static boolean enabled = true;

    static {

        final boolean armV7 = NativeUtils.isArmV7();
        final boolean neonSupported = NativeUtils.isNeonSupported();
        final boolean isX86 = NativeUtils.isX86();
        Logger.info(NativeSseImpl.class, "armV7:" + armV7 + ", neonSupported:" + neonSupported + ", x86:" + isX86);

        try {

            // The NEON-named variant is loaded only when the CPU is both ARMv7 and NEON-capable;
            // the x86 result is only logged and does not affect which library is chosen.
            if (armV7 && neonSupported) {
                System.loadLibrary("dmt_sse_neon");
            } else {
                System.loadLibrary("dmt_sse");
            }

        } catch (Exception | UnsatisfiedLinkError e) {
            enabled = false;
            Logger.error(NativeSseImpl.class, "Failed to load native library.", e);
        }
    }

    /**
     * Opaque native instance; zero means no instance exists and is the guard every instance method
     * checks before a native call.
     */
    private long handle;

    private static native long sseCreate();

    private static native void sseDestroy(long handle);

    private static native int sseInitialize(long handle, int samplingRate, int micNumber, boolean echoCancel,
            boolean noiseReduction, boolean beamForming, boolean circularArrayMicrophone, byte[] tuningData);

    private static native int sseProcessWithRef(long handle, short[] mic, short[] ref, short[] out);

    private static native int sseProcessWithoutRef(long handle, short[] mic, short[] out);

    private static native int sseProcessPic(long handle, short[][] mic, short[] out);

    private static native int sseGetVoconConfigurationSize(long handle);

    private static native int sseGetVoconConfiguration(long handle, byte[] buffer);

    private static native String sseGetVersion();

    public NativeSseImpl() {
    }

    @Override
    public final boolean open() {

        // Calling open twice without closing is automatically closing it
        if (handle != 0) {
            // The old native instance is destroyed before being replaced, so reopening does not
            // leak it.
            sseDestroy(handle);
        }

        handle = sseCreate();

        if (handle != 0) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public final void close() {

        if (handle != 0) {
            // Zeroing after destroy makes close repeatable, and later calls return false or null
            // instead of passing a destroyed handle.
            sseDestroy(handle);
            handle = 0;
        }

    }

    @Override
    public final boolean configure(int samplingRate, int micNumber, boolean echoCancel, boolean noiseReduction, boolean beamForming,
            boolean circularArrayMicrophone, byte[] tuningData) {

        if (this.handle != 0) {
            // Any non-zero native status, or a missing handle, is reported as false.
            final int result = sseInitialize(handle, samplingRate, micNumber, echoCancel, noiseReduction, beamForming,
                                             circularArrayMicrophone, tuningData);
            if (result == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final short[] processAudio(short[] mic, short[] ref) {

        if (handle != 0) {
            // The output buffer has the mic length; a non-null ref selects the reference-based
            // native call, and null selects the one without reference.
            short[] acousticEcho = new short[mic.length];
            int ret;
            if (ref != null) {
                ret = sseProcessWithRef(handle, mic, ref, acousticEcho);
            } else {
                ret = sseProcessWithoutRef(handle, mic, acousticEcho);
            }

            if (ret == 0) {
                return acousticEcho;
            }
        }
        return null;

    }

	

	/*
	 * Process Multiple Microphone data. 
     * @param mic
	 *            a Array of Audio Buffers containing Microphone Data
	 * @return a Audio Buffer containing the processed data
	 */
	@Override
    public final short[] processChannels(short[][] mics) {

		if (handle != 0) {
			// The output length is taken from the first channel, so mics must contain at least one
			// row.
			short[] acousticEchoMC = new short[mics[0].length];
			int ret;
			ret = sseProcessPic(handle,mics, acousticEchoMC);
			if (ret == 0) {
				return acousticEchoMC;
			}

		}
		return null;

	}

    @Override
    public final byte[] getConfiguration() {

        if (handle != 0) {
            // Two-step retrieval: query the size, allocate, then fill; a size of zero or less, or
            // a failed fill, yields null.
            int size = sseGetVoconConfigurationSize(handle);

            if (size > 0) {
                byte[] buffer = new byte[size];
                Arrays.fill(buffer, (byte) 0);

                int ret = sseGetVoconConfiguration(handle, buffer);
                if (ret == 0) {
                    return buffer;
                }
            }

        }

        return null;

    }

    @Override
    public final String getVersion() {
        return sseGetVersion();
    }

}
