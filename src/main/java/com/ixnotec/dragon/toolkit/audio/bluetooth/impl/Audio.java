/*
 * Resolves audio source and stream constants once, when the class loads, for the Bluetooth audio
 * code; two platform fields are looked up by name through reflection, so an absent field yields a
 * fallback value instead of a failure.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.media.AudioManager;
import android.media.MediaRecorder;

public class Audio {

    public static final int DEFAULT_AUDIO_SOURCE;

    /**
     * This is the only non-final field here, so it stays assignable after the static block chooses
     * between the music and ring streams.
     */
    public static int DEFAULT_AUDIO_STREAM;

    public static final int BLUETOOTH_STREAM;

    public static final int MUSIC_STREAM;

    public static final int VOICE_CALL_STREAM;

    static {
        Reflection utils = new Reflection();
        // The cast expects the lookup to give an Integer or null; the null check below handles the
        // absent case.
        Integer defaultAudioSource = (Integer) utils.getFieldValue(MediaRecorder.AudioSource.class, "VOICE_RECOGNITION");
        // Fall back to the default source when VOICE_RECOGNITION is not available.
        if (defaultAudioSource == null) {
            defaultAudioSource = 0;
        }
        DEFAULT_AUDIO_SOURCE = defaultAudioSource;
        if (AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
            DEFAULT_AUDIO_STREAM = AudioManager.STREAM_MUSIC;
        }
        else {
            DEFAULT_AUDIO_STREAM = AudioManager.STREAM_RING;
        }
        Integer bluetoothStream = (Integer) utils.getFieldValue(AudioManager.class, "STREAM_BLUETOOTH_SCO");
        // Fall back to the voice call stream when STREAM_BLUETOOTH_SCO is not available.
        BLUETOOTH_STREAM = bluetoothStream != null ? bluetoothStream : AudioManager.STREAM_VOICE_CALL;
        MUSIC_STREAM = AudioManager.STREAM_MUSIC;
        VOICE_CALL_STREAM = AudioManager.STREAM_VOICE_CALL;
    }
}
