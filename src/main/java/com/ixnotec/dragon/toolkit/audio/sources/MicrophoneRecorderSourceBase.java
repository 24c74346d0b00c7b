package com.ixnotec.dragon.toolkit.audio.sources;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;
import com.ixnotec.dragon.toolkit.util.internal.ArrayUtil;

/**
 * A RecorderSource that pulls audio input from the device microphone.
 * 
 * Audio is read when the recorder reaches a marker placed halfway through each read period, with a periodic read as
 * a fallback when no marker notification arrives.
 */
public abstract class MicrophoneRecorderSourceBase<AudioChunkType extends AbstractAudioChunk> extends RecorderSource<AudioChunkType> {

    /**
     * channelConfig and channelCount must describe the same layout. AudioRecord is opened with
     * channelConfig, while every size calculation multiplies by channelCount.
     */
    protected int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    protected int channelCount = 1;

    private AudioType audioType;

    private AudioRecord audioRecord;

    private final int bufferLengthInMs;
    private final int notificationPeriodInMs;

    private int readBufferSize;

    private long startTime;
    private int samplesRead;

    private int audioSource;

    private Handler handler;
    private Runnable periodicReader;
    private boolean stopped;

    /**
     * Constructor
     */
    protected MicrophoneRecorderSourceBase(AudioType audioType) {
        // Defaults: a 400 ms buffer with 20 ms reads, recording from VOICE_RECOGNITION.
        this(audioType, 400, null);
    }

    /**
     * Constructor
     */
    protected MicrophoneRecorderSourceBase(int audioSource, AudioType audioType) {
        this(audioSource, audioType, 400, null);
    }

    /**
     * Constructor.
     * 
     * @param handler
     *            on which the audio chunks will be handled.
     */
    protected MicrophoneRecorderSourceBase(AudioType audioType, TaskQueue handler) {
        this(audioType, 400, handler);
    }

    /**
     * Constructor.
     * 
     * @param bufferLengthInMs
     *            length of the recording buffer in milliseconds
     * @param handler
     *            on which the audio chunks will be handled.
     */
    protected MicrophoneRecorderSourceBase(AudioType audioType, int bufferLengthInMs, TaskQueue handler) {
        this(MediaRecorder.AudioSource.VOICE_RECOGNITION, audioType, bufferLengthInMs, handler);
    }

    /**
     * Constructor.
     * 
     * @param bufferLengthInMs
     *            length of the recording buffer in milliseconds
     * @param handler
     *            on which the audio chunks will be handled.
     */
    protected MicrophoneRecorderSourceBase(int audioSource, AudioType audioType, int bufferLengthInMs, TaskQueue handler) {
        this(audioSource, audioType, bufferLengthInMs, 20, handler);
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
    protected MicrophoneRecorderSourceBase(int audioSource, AudioType audioType, int bufferLengthInMs, int notificationPeriodInMs, TaskQueue handler) {
        super(audioType, handler);
        Preconditions.checkArgument("bufferLengthInMs", "stricly greater than 0", bufferLengthInMs > 0);
        this.audioSource = audioSource;
        this.bufferLengthInMs = bufferLengthInMs;
        this.notificationPeriodInMs = notificationPeriodInMs;
    }

    @Override
    protected boolean startRecordingInternal(AudioType audioType) {

        stopped = false;
        this.audioType = audioType;
        samplesRead = 0;

        // Any frequency not listed falls back to 16000 Hz for the recorder.
        int sampleRate = 16000;
        if (audioType.frequency == 8000) {
            sampleRate = 8000;
        } else if (audioType.frequency == 11025) {
            sampleRate = 11025;
        } else if (audioType.frequency == 22050) {
            sampleRate = 22050;
        } else if (audioType.frequency == 44100) {
            sampleRate = 44100;
        } else if (audioType.frequency == 48000) {
            sampleRate = 48000;
        }

        // bufferSize is in bytes (2 per 16-bit sample); readBufferSize is in samples. At 16000 Hz
        // mono with 400 ms and 20 ms, these are 12800 bytes and 320 samples.
        int bufferSize = 2 * sampleRate * bufferLengthInMs * channelCount / 1000;
        readBufferSize = sampleRate * notificationPeriodInMs * channelCount / 1000;

        int minimumBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

        // Use the platform minimum only when it is valid and larger than the requested buffer size
        if (minimumBufferSize == AudioRecord.ERROR || minimumBufferSize == AudioRecord.ERROR_BAD_VALUE || minimumBufferSize <= bufferSize) {
            minimumBufferSize = bufferSize;
        }
        audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minimumBufferSize);

        // Defensive, always check for success
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Logger.error(this, "startRecordingInternal() instantiate AudioRecord failed!!!");
            cleanup();
            return false;
        }

        // The marker sits halfway through a read period and the fallback waits half a period: at
        // 16000 Hz with 20 ms, that is 160 samples and 10 ms.
        final int markerPosition = readBufferSize / 2;
        final int delayMs = notificationPeriodInMs / 2;

        handler = new Handler();
        // Runs only when no marker callback arrived within delayMs of the last read. It reposts
        // itself so reads continue at that pace.
        periodicReader = new Runnable() {
            public final void run() {
                if (stopped) {
                    return;
                }
                Logger.info(this, "Android audio system notifications stopped, execute periodic read.");
                audioRecord.setNotificationMarkerPosition((samplesRead + readBufferSize + markerPosition) / channelCount);
                AbstractAudioChunk ac = readBuffer();
                if (ac != null) {
                    handleNewAudio((AudioChunkType) ac);
                }
                handler.postDelayed(this, delayMs);
            }
        };
        AudioRecord.OnRecordPositionUpdateListener listener = new AudioRecord.OnRecordPositionUpdateListener() {
            private boolean reportedStart = false;

            public final void onPeriodicNotification(AudioRecord unused) {

            }

            public final void onMarkerReached(AudioRecord audioRecord) {
                if (stopped) {
                    return;
                }
                Logger.info(this, "Android audio system onMarkerReached invoked");
                // A marker read cancels the pending fallback and reschedules it, so only one of
                // the two paths reads per interval.
                handler.removeCallbacks(periodicReader);
                audioRecord.setNotificationMarkerPosition((samplesRead + readBufferSize + markerPosition) / channelCount);

                AbstractAudioChunk ac = readBuffer();
                if (ac != null) {
                    // Start is reported on the first successful read, not when recording begins.
                    if (!reportedStart) {
                        reportedStart = true;
                        handleStarted();
                    }
                    handleNewAudio((AudioChunkType) ac);
                }
                handler.postDelayed(periodicReader, delayMs);
            }
        };
        audioRecord.setRecordPositionUpdateListener(listener);

        audioRecord.startRecording();

        // execute once manually to get things started
        listener.onMarkerReached(audioRecord);

        return true;
    }

    @Override
    protected void stopRecordingInternal() {
        // cleanup() also sets stopped after an init or read failure, so a later stop does nothing
        // more.
        if (stopped) {
            return;
        }

        // The fallback is removed before the final read so nothing can read after release. The
        // final read drains audio captured since the previous read.
        handler.removeCallbacks(periodicReader);
        AbstractAudioChunk ac = readBuffer();
        if (ac != null) {
            handleNewAudio((AudioChunkType) ac);
        }
        cleanup();

        handleSourceClosed();
    }

    private void cleanup() {

        // Set first, so pending callbacks and readBuffer return early once the recorder is
        // released.
        stopped = true;

        // Defensive, always check for success
        if (audioRecord != null) {

            // stop() only when initialized; release() always.
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                Logger.debug(this, "cleanup() stop _recorder.");
                audioRecord.stop();
            }

            Logger.debug(this, "cleanup() release _recorder.");
            audioRecord.release();
        }
    }

    private AudioChunkType readBuffer() {
        if (stopped) {
            return null;
        }

        short[] buffer = new short[readBufferSize];
        int offset = 0;
        int lengthToRead = readBufferSize;

        int readCount;
        // Loops until readBufferSize samples arrive or read returns a negative error code. A
        // return of 0 keeps looping.
        while ((readCount = audioRecord.read(buffer, offset, lengthToRead)) >= 0) {
            offset += readCount;
            lengthToRead -= readCount;
            if (lengthToRead <= 0) {
                break;
            }
        }

        // nothing could be read
        if (offset <= 0) {
            // A read failure ends the source: the recorder is released, the close is reported, and
            // callers get null.
            Logger.error(this, "readBuffer() _recorder.read() didn't read any audio!!!");
            cleanup();
            handleSourceClosed(false);
            return null;
        } else if (offset < readBufferSize) {
            Logger.warning(this, "readBuffer() _recorder.read() didn't read expected len!!! " + offset);
            // A short read is trimmed so the chunk holds only real samples.
            buffer = ArrayUtil.subArray(buffer, 0, offset);
        }

        if (samplesRead == 0) {
            // adjust the start time by how much audio we have to subtract to get the start time of
            // the buffer we just read
            startTime = SystemClock.uptimeMillis() - audioType.getDuration(offset / channelCount);
        }
        // Each chunk starts at startTime plus the duration of all samples read before it.
        // Timestamps stay contiguous regardless of when callbacks fire.
        long startTimeMs = startTime + audioType.getDuration(samplesRead / channelCount);
        samplesRead += offset;

        AbstractAudioChunk ac = createNewAudioChunk(audioType, buffer, startTimeMs);

        return (AudioChunkType) ac;
    }

    @Override
    protected boolean isCodecSupported(AudioType codec) {
        // Only PCM_16, because AudioRecord is always opened with ENCODING_PCM_16BIT.
        if (codec.encoding == AudioType.Encoding.PCM_16) {
            return true;
        }
        return false;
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
    protected abstract AudioChunkType createNewAudioChunk(AudioType type, short[] buffer, long startTimeMs);

}
