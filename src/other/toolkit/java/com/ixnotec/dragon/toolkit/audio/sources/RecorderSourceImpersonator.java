/*
 * Fakes a microphone with silent audio: after a successful start, a chunk of zeroed samples is
 * queued every 100 ms on a handler of the calling thread until stopRecordingInternal sets
 * stopRequested2. The next tick then sends a last chunk and closes the source, and recording,
 * which isActive reports, goes false.
 */
package com.ixnotec.dragon.toolkit.audio.sources;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;

/**
 * Counterfeit microphone producing silent PCM 16k audio.
 */
public class RecorderSourceImpersonator extends RecorderSource<AudioChunk> {

    private boolean recording;
    private boolean stopRequested2;

    public RecorderSourceImpersonator(AudioType audioType) {
        // Passing a handler makes the base run start and stop here instead of on a new worker
        // thread.
        super(audioType, new Handler());
    }

    @Override
    protected boolean startRecordingInternal(AudioType inputCodec) {
        // Returning false makes the base report closure as an error.
        if (!inputCodec.equals(AudioType.PCM_16k)) {
            return false;
        }
        recording = true;
        stopRequested2 = false;

        final Handler farm = new Handler();
        farm.postDelayed(new Runnable() {
            @Override
            public void run() {
                AudioChunk audio;
                // A new short array is all zeros, so each chunk is 320 silent samples.
                audio = new AudioChunk(AudioType.PCM_16k, new short[160 * 2]);
                handleNewAudio(audio);

                // A stop is only seen at the next tick, so one more chunk follows it.
                if (!stopRequested2) {
                    farm.postDelayed(this, 100);
                }
                else {
                    stopRequested2 = false;

                    recording = false;
                    handleSourceClosed();
                }
            }
        }, 100);

        handleStarted();
        return true;
    }

    @Override
    protected void stopRecordingInternal() {
        // Only raises the flag; the running tick does the closing.
        stopRequested2 = true;
    }

    @Override
    public boolean isActive() {
        // Unlike the base closed flag, this stays false until a start succeeds.
        return recording;
    }

    @Override
    protected boolean isCodecSupported(AudioType inputCodec) {
        if (inputCodec.equals(AudioType.PCM_16k)) {
            return true;
        }
        else {
            return false;
        }
    }
}
