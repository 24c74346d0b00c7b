/*
 * Decodes the bytes of each incoming Speex chunk into 16-bit PCM samples with SpeexCodec, giving
 * one output chunk per input chunk and keeping the input chunk's timestamp. initialize checks the
 * input encoding and sets the output type that convert stamps on its chunks and getAudioType
 * reports.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;

import speex.SpeexCodec;

/**
 * Decodes Speex chunks (one or more frames each) to 16-bit PCM at the same rate.
 */
public class SpeexDecoderPipe extends ConverterPipe<AudioChunk, AudioChunk> {

    /**
     * Kept until initialize replaces it with a type matching the input's rate.
     */
    private AudioType outputType = AudioType.PCM_16k;

    public SpeexDecoderPipe() {
        super(0);
    }

    @Override
    protected void initialize(AudioType inputType) {
        if (inputType.encoding != AudioType.Encoding.SPEEX) {
            throw new IllegalArgumentException("audioSource must give SPEEX audio, not " + inputType);
        }
        // Reuses the shared PCM_16k constant at its rate, and otherwise builds a PCM_16 type at
        // the input's rate, so decoding never changes the sample rate.
        this.outputType = inputType.frequency == AudioType.PCM_16k.frequency ? AudioType.PCM_16k
                : new AudioType(AudioType.Encoding.PCM_16, inputType.frequency);
    }

    @Override
    protected void cleanup() {
    }

    @Override
    protected AudioChunk[] convert(AudioChunk chunk) {
        return new AudioChunk[] {new AudioChunk(outputType, SpeexCodec.decode(chunk.audioBytes), chunk.audioTimestamp)};
    }

    @Override
    public AudioType getAudioType() {
        return outputType;
    }

    /** Disconnects the input. */
    public void release() {
        if (getConnectedSource() != null) {
            disconnectAudioSource();
        }
    }
}
