package com.ixnotec.dragon.toolkit.audio;

/**
 * One mono chunk of audio: PCM samples in audioShorts, or encoded data (Speex, Opus, ...) in
 * audioBytes.
 */
public class AudioChunk extends AbstractAudioChunk {

    /** Encoded data; null for PCM audio. */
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
     * Encoded audio. Its length can't be told from the bytes, so the caller gives it.
     *
     * @param audioDuration length of the encoded audio in ms
     */
    public AudioChunk(AudioType audioType, byte[] audioBytes, int audioDuration) {
        super(audioType, null, 0L, audioDuration, SpeechStatus.UNKNOWN);
        this.audioBytes = audioBytes;
        this.markers = new TtsMarker[0];
    }
}
