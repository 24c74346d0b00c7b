package com.ixnotec.dragon.toolkit.audio.nat;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.util.Logger;

/**
 * Records 16 kHz PCM from a native recorder, polling it on the looper of the thread that starts
 * recording.
 */
final class NativeRecorderSource extends RecorderSource<AudioChunk>
{

    private boolean                 recording;
    private final NativeAudio       nativeAudio;
    private NativeAudio.Recorder    recorder;
    private boolean                 audioSeen;

    NativeRecorderSource(AudioType outputCodec, NativeAudio nativeAudio, Handler handler)
    {
        super(outputCodec, handler);
        this.nativeAudio = nativeAudio;
    }

    @Override
    protected final boolean isCodecSupported(AudioType codec)
    {
        return (codec.encoding == AudioType.Encoding.PCM_16 && codec.frequency == 16000);
    }

    @Override
    protected final boolean startRecordingInternal(final AudioType outputCodec)
    {
        // Only one recorder may be active per source.
        if (this.recorder != null)
        {
            Logger.error(this, "Recorder already active");
            return false;
        }

        final NativeAudio.Recorder newRecorder = this.nativeAudio.createRecorder(outputCodec.frequency);
        if (newRecorder == null)
        {
            return false;
        }

        // The runnable below captures newRecorder and exits once this.recorder no longer matches
        // it, so a stopped or replaced recorder ends its polling.
        this.recorder = newRecorder;

        // Get this ahead of time, since it is constant, whereas the
        // this.recorder can change between calls to read.
        final int bufferSizeMs = this.recorder.getBufferSizeMs();

        final Handler handler = new Handler();
        this.recorder.start();

        /*
         * Reads all audio currently available from the recorder, then, while
         * still recording, schedules itself to run again after half the
         * buffer period.
         */
        handler.postDelayed(new Runnable()
        {
            @Override
            public final void run()
            {
                AudioChunk audioChunk;
                do
                {
                    // If the recorder has been terminated by someone else, we
                    // can just return.
                    if (newRecorder != NativeRecorderSource.this.recorder)
                    {
                        return;
                    }

                    // Read as much audio as is available, one chunk at a time.
                    if ((audioChunk = NativeRecorderSource.this.recorder.read()) != null)
                    {
                        // mark the start of the audio.
                        if (!NativeRecorderSource.this.audioSeen)
                        {
                            NativeRecorderSource.this.audioSeen = true;
                            handleStarted();
                        }
                        // append this audio chunk.
                        handleNewAudio(audioChunk);
                    }

                    
                } while (audioChunk != null);

                // We have run out of audio (for now). Schedule the runnable to
                // run again in bufferSizeMs/2.
                if (NativeRecorderSource.this.recording)
                {
                    handler.postDelayed(this, (bufferSizeMs / 2));
                }
            }
        }, (bufferSizeMs / 2));
        
        
        // Set after posting, but the first run is delayed on this same looper, so it already sees
        // true.
        this.recording = true;
        return true;
    }

    @Override
    protected final void stopRecordingInternal()
    {
        if (!this.recording)
        {
            return;
        }

        // Drain the remaining audio from the recorder.
        AudioChunk audioChunk;

        // Audio still buffered is delivered before stopping, so the tail of the recording is kept.
        do
        {
            if ((audioChunk = this.recorder.read()) != null)
            {
                handleNewAudio(audioChunk);
            }
        } while (audioChunk != null);

        // Shutdown the recorder
        this.recorder.stop();
        this.recorder.release();

        // Clearing the recorder makes any pending poll exit on its identity check.
        this.recorder = null;

        this.recording = false;
        // The close is reported last, after the final audio.
        handleSourceClosed();

    }

}
