package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;

/**
 * A pipe that keeps the chunks of its input until its sink takes them. It can be handed out before
 * its input is connected: it stays open until the input closes or is disconnected.
 */
public class BufferingPipe<T extends AbstractAudioChunk> extends ConverterPipe<T, T> {

    private final AudioType audioType;

    public BufferingPipe() {
        this(null);
    }

    /**
     * @param audioType the type of the audio that will be connected; null to take the input's
     */
    public BufferingPipe(AudioType audioType) {
        super(0);
        this.audioType = audioType;
    }

    /** Stores a chunk for the sink. */
    protected void onChunkBuffered(T chunk) {
        queueOutput(chunk);
    }

    @Override
    protected T[] convert(T chunk) {
        onChunkBuffered(chunk);
        return null;
    }

    @Override
    protected void initialize(AudioType inputType) {
    }

    @Override
    protected void cleanup() {
    }

    @Override
    public AudioType getAudioType() {
        return audioType != null ? audioType : getAudioTypeFromSource();
    }
}
