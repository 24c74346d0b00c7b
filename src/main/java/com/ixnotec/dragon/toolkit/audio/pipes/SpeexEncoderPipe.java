/*
 * Collects 16-bit PCM samples across input chunks and encodes them with SpeexCodec in frames of
 * the codec's frame size for the output rate, one output chunk per full frame. Samples short of a
 * frame stay in pending for the next convert call. flush pads any leftover with zeros to a full
 * frame and encodes it. initialize checks the input encoding, picks the output type and clears
 * pending, and release drops pending.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import speex.SpeexCodec;

/**
 * Encodes 16-bit PCM to Speex: one output chunk per 20 ms frame. Samples short of a frame wait for
 * the next input chunk; when the input ends, the last frame is filled up with silence.
 */
public class SpeexEncoderPipe extends ConverterPipe<AudioChunk, AudioChunk> {

    private static final int FRAME_MS = 20;

    private AudioType outputType = AudioType.SPEEX_WB;
    /**
     * Leftover samples from the previous convert, always fewer than one frame.
     */
    private short[] pending = new short[0];

    public SpeexEncoderPipe() {
        super(0);
    }

    @Override
    protected void initialize(AudioType inputType) {
        if (inputType.encoding != AudioType.Encoding.PCM_16) {
            throw new IllegalArgumentException("audioSource must give PCM_16 audio, not " + inputType);
        }
        this.outputType = inputType.frequency == AudioType.SPEEX_WB.frequency ? AudioType.SPEEX_WB
                : new AudioType(AudioType.Encoding.SPEEX, inputType.frequency);
        this.pending = new short[0];
    }

    @Override
    protected void cleanup() {
    }

    @Override
    protected AudioChunk[] convert(AudioChunk chunk) {
        // Leftovers go ahead of the new samples so a frame can span two input chunks; with a frame
        // size of 320, 100 pending plus 500 new samples gives 600, one frame from 0 to 320 and 280
        // samples kept.
        short[] all = new short[pending.length + chunk.audioShorts.length];
        System.arraycopy(pending, 0, all, 0, pending.length);
        System.arraycopy(chunk.audioShorts, 0, all, pending.length, chunk.audioShorts.length);
        int frameSize = SpeexCodec.getFrameSize(outputType.frequency);
        List<AudioChunk> frames = new ArrayList<AudioChunk>();
        int offset = 0;
        for (; offset + frameSize <= all.length; offset += frameSize) {
            frames.add(frame(Arrays.copyOfRange(all, offset, offset + frameSize)));
        }
        // Empty when the samples fill whole frames exactly; an input chunk too short for a frame
        // gives an empty result array.
        this.pending = Arrays.copyOfRange(all, offset, all.length);
        return frames.toArray(new AudioChunk[0]);
    }

    @Override
    protected AudioChunk[] flush() {
        if (pending.length == 0) {
            return null;
        }
        // Arrays.copyOf pads with zeros, so the last partial frame ends in silence.
        short[] last = Arrays.copyOf(pending, SpeexCodec.getFrameSize(outputType.frequency));
        this.pending = new short[0];
        return new AudioChunk[] {frame(last)};
    }

    private AudioChunk frame(short[] samples) {
        // Every frame carries the fixed FRAME_MS in the slot where the decoder passes the input
        // chunk's audioTimestamp.
        return new AudioChunk(outputType, SpeexCodec.encode(samples), FRAME_MS);
    }

    @Override
    public AudioType getAudioType() {
        return outputType;
    }

    /** Drops the samples waiting for a full frame and disconnects the input. */
    public void release() {
        this.pending = new short[0];
        if (getConnectedSource() != null) {
            disconnectAudioSource();
        }
    }
}
