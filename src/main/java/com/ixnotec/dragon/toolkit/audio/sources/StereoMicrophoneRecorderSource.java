/*
 * Records two-channel microphone audio. It switches the channel settings to stereo before the
 * shared microphone start logic runs, then turns each interleaved sample buffer from that logic
 * into a channel-planar MultiChannelAudioChunk. The constructors forward to
 * MicrophoneRecorderSourceBase, and the two that take a notification period fix the input to
 * VOICE_RECOGNITION.
 */
package com.ixnotec.dragon.toolkit.audio.sources;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;

public class StereoMicrophoneRecorderSource extends MicrophoneRecorderSourceBase<MultiChannelAudioChunk> 
{    
    public StereoMicrophoneRecorderSource(AudioType audioType)
    {
        super(audioType);
    }
    
    public StereoMicrophoneRecorderSource(int bufferLengthInMs, AudioType audioType)
    {
        super(audioType, bufferLengthInMs, null);
    }
    
    public StereoMicrophoneRecorderSource(AudioType audioType, TaskQueue workerThread)
    {
        super(audioType, workerThread);
    }
    
    public StereoMicrophoneRecorderSource(AudioType audioType, int bufferLengthInMs, TaskQueue workerThread)
    {
        super(audioType, bufferLengthInMs, workerThread);
    }
    
    public StereoMicrophoneRecorderSource(int bufferLengthInMs, AudioType audioType, int notificationPeriodInMs, TaskQueue worker)
    {
        super(MediaRecorder.AudioSource.VOICE_RECOGNITION, audioType, bufferLengthInMs, notificationPeriodInMs, worker);
    }
    
    public StereoMicrophoneRecorderSource(int bufferLengthInMs, AudioType audioType, int notificationPeriodInMs, int readFrameCount, TaskQueue worker)
    {
        // The base reads notificationPeriodInMs of audio each time; it takes no separate frame count.
        super(MediaRecorder.AudioSource.VOICE_RECOGNITION, audioType, bufferLengthInMs, notificationPeriodInMs, worker);
    }
    
    @Override
    protected boolean startRecordingInternal(AudioType audioType)
    {
        //set the channel config
        channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        channelCount = 2;
        return super.startRecordingInternal(audioType);
    }

    @Override
    protected MultiChannelAudioChunk createNewAudioChunk(AudioType audioType, short[] audio, long timestamp)
    {
        short[] deinterleaved = new short[audio.length];
        // Integer division, so with an odd length the last input sample is skipped and the final
        // output slot stays zero. Example: [L0,R0,L1,R1,L2,R2] gives 3 samples per channel and
        // becomes [L0,L1,L2,R0,R1,R2]. For c=1 and i=2, index 1*3+2=5 takes audio[2*2+1]=R2.
        int numSamplesPerChannel = audio.length / channelCount;

        // Deinterleave the audio...
        for (int c = 0; c < channelCount; c++)
        {
            for (int i = 0; i < numSamplesPerChannel; i++)
            {
                deinterleaved[(c * numSamplesPerChannel) + i] = audio[(i * channelCount) + c];
            }
        }

        return new MultiChannelAudioChunk(audioType, deinterleaved, channelCount, AbstractAudioChunk.SpeechStatus.UNKNOWN);
    }
}
