package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;

/**
 * Converts 16-bit PCM to the sample rate of a target type, by linear interpolation between
 * neighbouring samples (carried over from one chunk to the next).
 */
public class ResamplerPipe extends ConverterPipe<AudioChunk, AudioChunk> {

    private final AudioType targetType;
    private double step;
    /** Position of the next output sample, in input samples from the start of the next chunk. */
    private double position;
    private short previous;
    private boolean hasPrevious;

    public ResamplerPipe(AudioType targetType) {
        super(0);
        if (targetType == null || targetType.encoding != AudioType.Encoding.PCM_16) {
            throw new IllegalArgumentException("targetType must be a PCM_16 type");
        }
        this.targetType = targetType;
    }

    @Override
    protected void initialize(AudioType inputType) {
        if (inputType.encoding != AudioType.Encoding.PCM_16) {
            throw new IllegalArgumentException("audioSource must give PCM_16 audio, not " + inputType);
        }
        this.step = (double) inputType.frequency / targetType.frequency;
        this.position = 0;
        this.hasPrevious = false;
    }

    @Override
    protected void cleanup() {
    }

    @Override
    protected AudioChunk[] convert(AudioChunk chunk) {
        short[] in = chunk.audioShorts;
        if (step == 1.0 || in.length == 0) {
            return new AudioChunk[] {new AudioChunk(targetType, in, chunk.audioTimestamp)};
        }
        int count = Math.max(0, (int) Math.ceil((in.length - 1 - position) / step));
        short[] out = new short[count];
        for (int k = 0; k < count; k++) {
            double p = position + k * step;
            int i = (int) Math.floor(p);
            double frac = p - i;
            // Index -1 is the last sample of the previous chunk.
            double a = i < 0 ? (hasPrevious ? previous : in[0]) : in[i];
            double b = in[i + 1];
            out[k] = (short) Math.round(a + (b - a) * frac);
        }
        this.position += count * step - in.length;
        this.previous = in[in.length - 1];
        this.hasPrevious = true;
        return new AudioChunk[] {new AudioChunk(targetType, out, chunk.audioTimestamp)};
    }

    @Override
    public AudioType getAudioType() {
        return targetType;
    }

    /** Disconnects the input. */
    public void release() {
        if (getConnectedSource() != null) {
            disconnectAudioSource();
        }
    }
}
