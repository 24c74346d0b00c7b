package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;

/**
 * A RecorderSource that pulls audio input from the device microphone.
 */
public class MicrophoneRecorderSource extends MicrophoneRecorderSourceBase<AudioChunk>
{
    /**
     * Constructor
     */
    public MicrophoneRecorderSource(AudioType audioType)
    {
        // Uses the base defaults: 400 ms buffer, VOICE_RECOGNITION input and 20 ms reads.
        super(audioType);
    }

    /**
     * Constructor
     */
    public MicrophoneRecorderSource(int audioSource, AudioType audioType)
    {
        // audioSource is handed to AudioRecord as its input source.
        super(audioSource, audioType);
    }

    /**
     * Constructor.
     * 
     * @param handler
     *            on which the audio chunks will be handled.
     */
    public MicrophoneRecorderSource(AudioType audioType, TaskQueue handler)
    {
        super(audioType, handler);
    }

    /**
     * Constructor.
     * 
     * @param bufferLengthInMs
     *            length of the recording buffer in milliseconds
     * @param handler
     *            on which the audio chunks will be handled.
     */
    public MicrophoneRecorderSource(AudioType audioType, int bufferLengthInMs, TaskQueue handler)
    {
        super(audioType, bufferLengthInMs, handler);
    }

    /**
     * Constructor.
     * 
     * @param bufferLengthInMs
     *            length of the recording buffer in milliseconds
     * @param handler
     *            on which the audio chunks will be handled.
     */
    public MicrophoneRecorderSource(int audioSource, AudioType audioType, int bufferLengthInMs, TaskQueue handler)
    {
        super(audioSource, audioType, bufferLengthInMs, handler);
    }

    /**
     * Constructor.
     * 
     * @param bufferLengthInMs
     *            length of the recording buffer in milliseconds
     * @param notificationPeriodInMs
     *            period of the audio reads in milliseconds
     * @param handler
     *            on which the audio chunks will be handled.
     */
    public MicrophoneRecorderSource(int audioSource, AudioType audioType, int bufferLengthInMs, int notificationPeriodInMs, TaskQueue handler)
    {
        super(audioSource, audioType, bufferLengthInMs, notificationPeriodInMs, handler);
    }

    /**
     * Creates a <code>AudioChunkType</code> instance.
     * 
     * @param type
     *            the <code>AudioType</code> of the audio data
     * @param buffer
     *            of audio data. Should be used by the new <code>AudioChunkType</code> as it's backing buffer.
     * @param startTimeMs
     *            timestamp of the audio data
     */
    @Override
    protected AudioChunk createNewAudioChunk(AudioType type, short[] buffer, long startTimeMs)
    {
        // The buffer can be wrapped without copying because readBuffer allocates a fresh array for
        // every read.
        return new AudioChunk(type, buffer, startTimeMs);
    }
}
