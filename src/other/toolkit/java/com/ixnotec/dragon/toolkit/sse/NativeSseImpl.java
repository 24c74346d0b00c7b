/*
 * Implements the SSE engine interface by calling a native library through static JNI methods keyed
 * by a handle. The static block loads the library once, and a failed load is logged and clears
 * nativeLoaded instead of throwing. create must return true before initialize can work; the
 * process methods return null while the handle is 0, and destroy resets the handle so that create
 * can run again.
 */
package com.ixnotec.dragon.toolkit.sse;

import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.NativeUtils;

import java.util.Arrays;

@SuppressWarnings("nls")
class NativeSseImpl implements SseEngine {
	static boolean nativeLoaded = true;
	/**
	 * Zero means there is no native instance.
	 */
	private long handle;
	private int frameShift;

	private native static long sseCreate();

	private native static void sseDestroy(long handle);

	private native static int sseInitialize(long handle, int sampleRate, int micNum, int frameSize,
			boolean aecOn, boolean nrOn, boolean beamformOn, boolean selfBeamOn, boolean picOn,
			byte[] userProgramBuff);

	private native static int sseProcessWithRef(long handle, short[] mic, short[] refio,
			short[] out);

	private native static int sseProcessWithoutRef(long handle, short[] mic, short[] out);

	private native static int sseProcessPic(long handle, short[][] mics, short[] out);
	
	private native static int sseGetVoconConfigurationSize(long handle);

	private native static int sseGetVoconConfiguration(long handle, byte[] buffer);

	private native static int sseGetFrameShift(long handle);
	
	private native static String sseGetVersion();


	static {
		boolean armV7 = NativeUtils.isArmV7();
		boolean neonSupported = NativeUtils.isNeonSupported();
		boolean x86 = NativeUtils.isX86();
		try {
			// The NEON build is loaded only on ARMv7 with NEON support; every other platform gets
			// the plain library.
			if (armV7 && neonSupported) {
				System.loadLibrary("dmt_sse_neon");
			} else {
				System.loadLibrary("dmt_sse");
			}
		} catch (Exception e) {
			nativeLoaded = false;
			Logger.error(NativeSseImpl.class, "Failed to load native library.", e);
		} catch (UnsatisfiedLinkError e) {
			nativeLoaded = false;
			Logger.error(NativeSseImpl.class, "Failed to load native library.", new Exception(e));
		}
	}

	public NativeSseImpl() {
	}

	public boolean create() {
		// A repeated create frees the previous native instance before making a new one.
		if (handle != 0) {
			sseDestroy(handle);
		}

		handle = sseCreate();
		if (handle == 0) {
			return false;
		}

		return true;
	}

	public void destroy() {
		if (handle != 0) {
			sseDestroy(handle);
			// Resetting to zero makes a second destroy do nothing and makes the process methods
			// return null.
			handle = 0;
		}
	}

	public boolean initialize(int sampleRate, int micNum, int frameShift, boolean aecOn,
			boolean nrOn, boolean beamformingOn, boolean selfBeamOn, boolean picOn, byte[] userProgramBuff) {
		boolean ret = false;

		if (handle != 0) {
			int retVal = sseInitialize(handle, sampleRate, micNum, frameShift, aecOn, nrOn,
					beamformingOn, selfBeamOn, picOn, userProgramBuff);
			// The native call returns 0 on success, and any other value gives false.
			ret = (retVal == 0);
		} else {
			return ret;
		}

		// The frame shift is cached once initialize has run, even when it failed.
		this.frameShift = sseGetFrameShift(handle);
		return ret;
	}

	public short[] process(short[] micIn, short[] refIn) {
		int frameShift = this.frameShift;

		if (handle == 0) {
			return null;
		}

		// The output buffer has the same length as the microphone input, and a nonzero native
		// result returns null instead of the buffer.
		short[] out = new short[micIn.length];
		int ret = -1;
		if (refIn != null) {
			ret = sseProcessWithRef(handle, micIn, refIn, out);
		} else {
			ret = sseProcessWithoutRef(handle, micIn, out);
		}

		return ret == 0 ? out : null;
	}
	
	public short[] processPic(short[][] mics) {
		int frameShift = this.frameShift;

		if (handle == 0) {
			return null;
		}

		// The output length follows the first channel.
		short[] out = new short[mics[0].length];
		int ret = sseProcessPic(handle, mics, out);

		return ret == 0 ? out : null;
	}

	public byte[] getVoconConfiguration() {
		// only available once the engine has been created
		if (handle == 0) {
			return null;
		}

		// Two native steps: first ask for the size, then fill a buffer of that size. A size of
		// zero or less returns null.
		int realSize = sseGetVoconConfigurationSize(handle);
		if (realSize <= 0) {
			return null;
		}

		byte[] configuration = new byte[realSize];
		// zero out the buffer
		Arrays.fill(configuration, (byte) 0);

		int ret = sseGetVoconConfiguration(handle, configuration);
		return (ret == 0) ? configuration : null;
	}

	public String getVersion(){
		return sseGetVersion();
	}
	
	@Override
	public int getFrameShift() {
		// Asks the native engine on every call instead of returning the value cached in
		// initialize.
		return sseGetFrameShift(handle);
	}
}
