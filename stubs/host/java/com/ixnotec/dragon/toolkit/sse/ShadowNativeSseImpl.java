package com.ixnotec.dragon.toolkit.sse;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native library dmt_sse (speech signal enhancement): a Robolectric shadow of
 * NativeSseImpl's native methods. It enhances nothing: the output is the first microphone, passed
 * through. Instances are numbered from a counter; the frame shift is the one asked for, or 10 ms of
 * audio when 0 is asked; the VoCon configuration is a text of the settings; setData stores a value per
 * data type and getData gives it back as its high and low 16 bits.
 */
@Implements(NativeSseImpl.class)
public class ShadowNativeSseImpl {

    private static final class Engine {
        boolean initialized;
        int frequency;
        int micNum;
        int refNum;
        int frameShift;
        String settings;
        final Map<Integer, Integer> data = new HashMap<Integer, Integer>();
    }

    private static final Map<Long, Engine> engines = new HashMap<Long, Engine>();
    private static long lastHandle;

    @Implementation
    protected static synchronized long sseCreate() {
        engines.put(++lastHandle, new Engine());
        return lastHandle;
    }

    @Implementation
    protected static synchronized void sseDestroy(long handle) {
        engines.remove(handle);
    }

    @Implementation
    protected static synchronized int sseInitialize(long handle, int frequency, int micNum, int refNum, int frameShift,
            boolean echoCancelOn, boolean noiseSuppressOn, boolean beamFormingOn, boolean selfBeamOn, boolean picOn,
            byte[] bsdData) {
        Engine e = engines.get(handle);
        if (e == null || frequency <= 0 || micNum < 1 || refNum < 0 || frameShift < 0) {
            return -1;
        }
        e.frequency = frequency;
        e.micNum = micNum;
        e.refNum = refNum;
        e.frameShift = frameShift != 0 ? frameShift : frequency / 100;
        e.settings = "rate=" + frequency + ";mics=" + micNum + ";refs=" + refNum + ";shift=" + e.frameShift
                + ";aec=" + echoCancelOn + ";nr=" + noiseSuppressOn + ";bf=" + beamFormingOn + ";self=" + selfBeamOn
                + ";pic=" + picOn + ";bsd=" + (bsdData == null ? 0 : bsdData.length);
        e.initialized = true;
        return 0;
    }

    @Implementation
    protected static synchronized int sseGetFrameShift(long handle) {
        Engine e = engines.get(handle);
        return e == null || !e.initialized ? 0 : e.frameShift;
    }

    @Implementation
    protected static int sseProcessWithRef(long handle, short[][] micInput, short[][] refInput, short[] output) {
        return passFirst(handle, micInput, output);
    }

    @Implementation
    protected static int sseProcessWithoutRef(long handle, short[][] micInput, short[] output) {
        return passFirst(handle, micInput, output);
    }

    @Implementation
    protected static int sseProcessPic(long handle, short[][] input, short[] output) {
        return passFirst(handle, input, output);
    }

    private static synchronized int passFirst(long handle, short[][] input, short[] output) {
        Engine e = engines.get(handle);
        if (e == null || !e.initialized || input == null || input.length == 0 || input[0] == null) {
            return -1;
        }
        System.arraycopy(input[0], 0, output, 0, Math.min(input[0].length, output.length));
        return 0;
    }

    @Implementation
    protected static synchronized int sseGetVoconConfigurationSize(long handle) {
        Engine e = engines.get(handle);
        return e == null || !e.initialized ? 0 : e.settings.getBytes(StandardCharsets.US_ASCII).length;
    }

    @Implementation
    protected static synchronized int sseGetVoconConfiguration(long handle, byte[] configData) {
        Engine e = engines.get(handle);
        if (e == null || !e.initialized) {
            return -1;
        }
        byte[] config = e.settings.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(config, 0, configData, 0, Math.min(config.length, configData.length));
        return 0;
    }

    @Implementation
    protected static String sseGetVersion() {
        return "dmt_sse stand-in 1.0";
    }

    @Implementation
    protected static synchronized int sseSetData(long handle, int dataType, int dataVal, int dataLen) {
        Engine e = engines.get(handle);
        if (e == null || !e.initialized) {
            return -1;
        }
        e.data.put(dataType, dataVal);
        return 0;
    }

    @Implementation
    protected static synchronized short[] sseGetData(long handle, int dataType) {
        Engine e = engines.get(handle);
        Integer value = e == null ? null : e.data.get(dataType);
        return value == null ? new short[0] : new short[] {(short) (value >> 16), (short) (int) value};
    }
}
