package com.ixnotec.dragon.toolkit.audio.sources;

import android.media.AudioFormat;
import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;

/**
 * Stereo microphone recorder source delivering de-interleaved {@link MultiChannelAudioChunk}s.
 */
public class StereoMicrophoneRecorderSource extends MicrophoneRecorderSourceBase<MultiChannelAudioChunk> {

    /**
     * @param preferredOutputAudioType
     *            The {@link AudioType} that this recorder source should attempt to produce its chunks with.
     */
    public StereoMicrophoneRecorderSource(final AudioType preferredOutputAudioType) {
        super(preferredOutputAudioType);
    }

    /**
     *
     * @param inputSource
     *            The audio input source to record from.
     * @param preferredOutputAudioType
     *            The {@link AudioType} that this recorder source should attempt to produce its chunks with.
     */
    public StereoMicrophoneRecorderSource(final int inputSource, final AudioType preferredOutputAudioType) {
        super(inputSource, preferredOutputAudioType);
    }

    /**
     * @param preferredOutputAudioType
     *            The {@link AudioType} that this recorder source should attempt to produce its chunks with.
     * @param handler
     *            The {@link Handler} to use for audio processing.
     */
    public StereoMicrophoneRecorderSource(final AudioType preferredOutputAudioType, final Handler handler) {
        super(preferredOutputAudioType, handler);
    }

    /**
     * @param preferredOutputAudioType
     *            The {@link AudioType} that this recorder source should attempt to produce its chunks with.
     * @param inputSource
     *            The audio input source to record from.
     * @param handler
     *            The {@link Handler} to use for audio processing.
     */
    public StereoMicrophoneRecorderSource(final AudioType preferredOutputAudioType, final int inputSource,
            final Handler handler) {
        super(preferredOutputAudioType, inputSource, handler);
    }

    /**
     * @param inputSource
     *            The audio input source to record from.
     *
     * @param preferredOutputAudioType
     *            The {@link AudioType} that this recorder source should attempt to produce its chunks with.
     *
     * @param preferredChunkSizeMilliSec
     *            Milli second duration an audio chunk will represent.
     */
    public StereoMicrophoneRecorderSource(final int inputSource, final AudioType preferredOutputAudioType,
            final int preferredChunkSizeMilliSec, final Handler workerThread) {
        super(inputSource, preferredOutputAudioType, preferredChunkSizeMilliSec, workerThread);
    }

    /**
     * @param inputSource
     *            The audio input source to record from.
     *
     * @param preferredOutputAudioType
     *            The {@link AudioType} that this recorder source should attempt to produce its chunks with.
     *
     * @param preferredChunkSizeMilliSec
     *            Milli second duration an audio chunk will represent.
     *
     * @param desiredInternalBufferSizeMilliSec
     *            The milli second period for the input data-buffer size.
     */
    public StereoMicrophoneRecorderSource(final int inputSource, final AudioType preferredOutputAudioType,
            final int preferredChunkSizeMilliSec, final int desiredInternalBufferSizeMilliSec, final Handler workerThread) {
        super(inputSource, preferredOutputAudioType, preferredChunkSizeMilliSec, desiredInternalBufferSizeMilliSec,
                workerThread);
    }

    @Override
    protected boolean startRecordingInternal(final AudioType audioType) {
        // Set on every start, before delegating to the base start.
        this.channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        this.channelCount = 2;
        return super.startRecordingInternal(audioType);
    }

    @Override
    protected MultiChannelAudioChunk createNewAudioChunk(final AudioType audioType, short[] audioSamples, long chunkTime) {
        // Turns interleaved frames into channel-major order. For example, [L0,R0,L1,R1,L2,R2]
        // becomes [L0,L1,L2,R0,R1,R2] with channelLength 3.
        short[] deinterleavedData = new short[audioSamples.length];
        // Integer division: with 5 samples and 2 channels, channelLength is 2. Only indices 0 to 3
        // are filled, and index 4 stays 0.
        int channelLength = audioSamples.length / channelCount;
        for (int i = 0; i < channelCount; i++) {
            for (int sample = 0; sample < channelLength; ++sample) {
                deinterleavedData[channelLength * i + sample] = audioSamples[sample * channelCount + i];
            }
        }
        // The chunk keeps the full sample count and records channelCount, so consumers can split
        // it into channels again.
        return new MultiChannelAudioChunk(audioType, deinterleavedData, channelCount,
                AbstractAudioChunk.SpeechStatus.UNKNOWN);
    }

}
