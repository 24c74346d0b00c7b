/*
 * Keeps all of its state in static fields that every method reads under the class lock: audio
 * objects, recorders and players share one handle map and one counter, all recorders take from a
 * single microphone buffer, and all players append to a single speaker buffer. Handles start at 1,
 * so a create call that returns 0 has refused the request. reset() empties the map and both
 * buffers but leaves the counter alone, so handles keep rising from one test to the next.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native library dmt_audio (native microphone and speaker I/O): a Robolectric shadow
 * of NativeAudioImpl's native methods. Recorders record from a buffer that the test fills with
 * {@link #feedMicrophone}: each read takes one whole buffer of the recorder's length, stamped with the
 * clock at start plus the audio already read. Players play into a buffer that the test reads with
 * {@link #takeSpeakerOutput}: a write takes all samples, playing starts at the first write and a
 * player is stalled once the clock has passed the end of what was written. Handles come from a counter.
 */
@Implements(NativeAudioImpl.class)
public class ShadowNativeAudioImpl {

    private static final class Device {
        final int frequency;
        final int bufferMs;
        boolean started;
        long startTime;
        long samples;

        Device(int frequency, int bufferMs) {
            this.frequency = frequency;
            this.bufferMs = bufferMs;
        }
    }

    private static final Map<Long, Device> devices = new HashMap<Long, Device>();
    private static long lastHandle;
    private static short[] microphone = new short[0];
    private static short[] speaker = new short[0];

    /** Appends samples to what the microphone will record. */
    public static synchronized void feedMicrophone(short[] samples) {
        microphone = concat(microphone, samples, samples.length);
    }

    /** Takes the samples played so far. */
    public static synchronized short[] takeSpeakerOutput() {
        short[] played = speaker;
        speaker = new short[0];
        return played;
    }

    @Resetter
    public static synchronized void reset() {
        devices.clear();
        microphone = new short[0];
        speaker = new short[0];
    }

    private static short[] concat(short[] a, short[] b, int n) {
        short[] all = java.util.Arrays.copyOf(a, a.length + n);
        System.arraycopy(b, 0, all, a.length, n);
        return all;
    }

    private static long add(Device d) {
        devices.put(++lastHandle, d);
        return lastHandle;
    }

    @Implementation
    protected static synchronized long audioCreate() {
        return add(new Device(0, 0));
    }

    @Implementation
    protected static synchronized void audioDestroy(long audioHandle) {
        devices.remove(audioHandle);
    }

    @Implementation
    protected static synchronized long recorderCreate(long audioHandle, int frequency, int bufferMs) {
        return devices.containsKey(audioHandle) && frequency > 0 && bufferMs > 0 ? add(new Device(frequency, bufferMs)) : 0;
    }

    @Implementation
    protected static synchronized void recorderDestroy(long recorderHandle) {
        devices.remove(recorderHandle);
    }

    @Implementation
    protected static synchronized int getRecorderBufferSize(long recorderHandle) {
        Device d = devices.get(recorderHandle);
        return d == null ? 0 : d.frequency * d.bufferMs / 1000;
    }

    @Implementation
    protected static synchronized int getRecorderBufferDuration(long recorderHandle) {
        Device d = devices.get(recorderHandle);
        return d == null ? 0 : d.bufferMs;
    }

    @Implementation
    protected static synchronized int recorderStart(long recorderHandle) {
        Device d = devices.get(recorderHandle);
        if (d == null) {
            return -1;
        }
        d.started = true;
        d.startTime = SystemClock.uptimeMillis();
        return 0;
    }

    @Implementation
    protected static synchronized int recorderStop(long recorderHandle) {
        Device d = devices.get(recorderHandle);
        if (d == null) {
            return -1;
        }
        d.started = false;
        return 0;
    }

    @Implementation
    protected static synchronized int recorderRead(long recorderHandle, short[] buffer) {
        Device d = devices.get(recorderHandle);
        if (d == null || !d.started || buffer.length == 0 || microphone.length < buffer.length) {
            return 0;
        }
        System.arraycopy(microphone, 0, buffer, 0, buffer.length);
        microphone = java.util.Arrays.copyOfRange(microphone, buffer.length, microphone.length);
        long timestamp = d.startTime + d.samples * 1000 / d.frequency;
        d.samples += buffer.length;
        return (int) timestamp;
    }

    @Implementation
    protected static synchronized long playerCreate(long audioHandle, int frequency, int bufferMs) {
        return devices.containsKey(audioHandle) && frequency > 0 && bufferMs > 0 ? add(new Device(frequency, bufferMs)) : 0;
    }

    @Implementation
    protected static synchronized void playerDestroy(long playerHandle) {
        devices.remove(playerHandle);
    }

    @Implementation
    protected static synchronized boolean playerStart(long playerHandle) {
        return devices.containsKey(playerHandle);
    }

    @Implementation
    protected static synchronized boolean playerStop(long playerHandle) {
        return devices.containsKey(playerHandle);
    }

    @Implementation
    protected static synchronized int playerWrite(long playerHandle, short[] audio) {
        Device d = devices.get(playerHandle);
        if (d == null) {
            return -1;
        }
        if (!d.started && audio.length > 0) {
            d.started = true;
            d.startTime = SystemClock.uptimeMillis();
        }
        speaker = concat(speaker, audio, audio.length);
        d.samples += audio.length;
        return audio.length;
    }

    @Implementation
    protected static synchronized boolean playerHasStartTime(long playerHandle) {
        Device d = devices.get(playerHandle);
        return d != null && d.started;
    }

    @Implementation
    protected static synchronized int getPlayerStartTime(long playerHandle) {
        Device d = devices.get(playerHandle);
        return d == null ? 0 : (int) d.startTime;
    }

    @Implementation
    protected static synchronized boolean playerStalled(long playerHandle) {
        Device d = devices.get(playerHandle);
        return d == null || !d.started || SystemClock.uptimeMillis() >= d.startTime + d.samples * 1000 / d.frequency;
    }
}
