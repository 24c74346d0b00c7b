package com.ixnotec.dragon.toolkit.audio;

import java.util.Arrays;

/**
 * Audio of several channels of the same length, stored one channel after the other (planar): channel c
 * holds audioShorts[c*n .. (c+1)*n).
 */
public class MultiChannelAudioChunk extends AbstractAudioChunk {

    public final int channelCount;

    public MultiChannelAudioChunk(AudioType audioType, short[] audioShorts, int channelCount, SpeechStatus speechStatus) {
        this(audioType, audioShorts, channelCount, 0L, speechStatus);
    }

    /** A one-channel chunk holding the given chunk's samples. */
    public MultiChannelAudioChunk(AudioChunk chunk) {
        this(chunk.audioType, chunk.audioShorts, 1, chunk.audioTimestamp, chunk.speechStatus);
    }

    /** A two-channel chunk: the primary samples, then the secondary samples. */
    public MultiChannelAudioChunk(AudioChunk primary, AudioChunk secondary) {
        this(primary.audioType, concat(primary.audioShorts, secondary.audioShorts), 2, primary.audioTimestamp,
                primary.speechStatus);
    }

    private MultiChannelAudioChunk(AudioType audioType, short[] audioShorts, int channelCount, long timestamp,
            SpeechStatus speechStatus) {
        super(audioType, audioShorts, timestamp, audioType.getDuration(audioShorts.length / channelCount), speechStatus);
        this.channelCount = channelCount;
    }

    private static short[] concat(short[] a, short[] b) {
        short[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** The samples of one channel (0 = first) as a mono chunk with this chunk's timestamp. */
    public AudioChunk getSingleChannelChunk(int channel) {
        int n = audioShorts.length / channelCount;
        return new AudioChunk(audioType, Arrays.copyOfRange(audioShorts, channel * n, (channel + 1) * n), audioTimestamp);
    }
}
