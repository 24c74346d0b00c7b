package com.ixnotec.dragon.toolkit.audio;

/**
 * Fields common to every chunk of audio handed from a source to a sink: its type, its samples (for
 * PCM audio) and its place in time, in milliseconds.
 */
public abstract class AbstractAudioChunk {

    /**
     * Whether a chunk is known to hold speech.
     */
    public enum SpeechStatus {
        UNKNOWN
    }

    public final AudioType audioType;

    /**
     * PCM samples; null for encoded audio. Multi-channel chunks hold the channels one after the
     * other (channel c at [c*n, (c+1)*n)).
     */
    public final short[] audioShorts;

    /** Start of the chunk in ms. */
    public final long audioTimestamp;

    /** Length of the chunk in ms. */
    public final int audioDuration;

    /** audioTimestamp + audioDuration. */
    public final long audioEndTimestamp;

    public final SpeechStatus speechStatus;

    protected AbstractAudioChunk(AudioType audioType, short[] audioShorts, long audioTimestamp, int audioDuration,
            SpeechStatus speechStatus) {
        this.audioType = audioType;
        this.audioShorts = audioShorts;
        this.audioTimestamp = audioTimestamp;
        this.audioDuration = audioDuration;
        this.audioEndTimestamp = audioTimestamp + audioDuration;
        this.speechStatus = speechStatus;
    }
}
