package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioType;

/**
 * Passes PCM audio on unchanged and tells its listener the energy level of each chunk: the RMS of
 * the samples in dB (0 for silence, about 90 for a full-scale signal). A level of at least
 * {@link #SPEECH_LEVEL} counts as speech.
 */
public class AudioEnergyCalculatorPipe extends ConverterPipe<AudioChunk, AudioChunk> {

    /** The level from which a chunk counts as speech (an RMS of about 316). */
    static final float SPEECH_LEVEL = 50f;

    private final AudioEnergyListener listener;

    public AudioEnergyCalculatorPipe(AudioEnergyListener listener) {
        super(0);
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        this.listener = listener;
    }

    @Override
    protected void initialize(AudioType inputType) {
    }

    @Override
    protected void cleanup() {
    }

    @Override
    protected AudioChunk[] convert(AudioChunk chunk) {
        if (chunk.audioShorts != null && chunk.audioShorts.length > 0) {
            float level = energyLevel(chunk.audioShorts);
            listener.onEnergyLevelAvailable(level, level >= SPEECH_LEVEL);
        }
        return new AudioChunk[] {chunk};
    }

    /** @return 20 log10(RMS) of the samples, 0 when the RMS is below 1. */
    static float energyLevel(short[] samples) {
        double sum = 0;
        for (short s : samples) {
            sum += (double) s * s;
        }
        double rms = Math.sqrt(sum / Math.max(1, samples.length));
        return rms < 1 ? 0f : (float) (20 * Math.log10(rms));
    }
}
