package com.ixnotec.dragon.toolkit.audio;

/**
 * One mono chunk of audio: PCM samples in audioShorts, or encoded data (Speex, Opus, ...) in
 * audioBytes.
 */
public class AudioChunk extends AbstractAudioChunk {

    /** Encoded data; null for PCM audio given as samples. */
    public final byte[] audioBytes;

    /** TTS markers that fall in this chunk; empty when there are none. */
    public final TtsMarker[] markers;

    public AudioChunk(AudioType audioType, short[] audioShorts) {
        this(audioType, audioShorts, 0L);
    }

    /**
     * @param audioTimestamp start of the chunk in ms; the duration follows from the sample count.
     */
    public AudioChunk(AudioType audioType, short[] audioShorts, long audioTimestamp) {
        super(audioType, audioShorts, audioTimestamp, audioType.getDuration(audioShorts.length), SpeechStatus.UNKNOWN);
        this.audioBytes = null;
        this.markers = new TtsMarker[0];
    }

    public AudioChunk(AudioType audioType, short[] audioShorts, TtsMarker[] markers) {
        super(audioType, audioShorts, 0L, audioType.getDuration(audioShorts.length), SpeechStatus.UNKNOWN);
        this.audioBytes = null;
        this.markers = markers != null ? markers : new TtsMarker[0];
    }

    /**
     * Audio as bytes: encoded data, whose length can't be told from the bytes, so the caller gives
     * it. PCM_16 bytes (little endian) are also read into audioShorts.
     *
     * @param audioDuration length of the audio in ms
     */
    public AudioChunk(AudioType audioType, byte[] audioBytes, int audioDuration) {
        super(audioType, audioType.encoding == AudioType.Encoding.PCM_16 ? littleEndianShorts(audioBytes) : null, 0L,
                audioDuration, SpeechStatus.UNKNOWN);
        this.audioBytes = audioBytes;
        this.markers = new TtsMarker[0];
    }

    private static short[] littleEndianShorts(byte[] bytes) {
        short[] shorts = new short[bytes.length / 2];
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
        }
        return shorts;
    }
}
