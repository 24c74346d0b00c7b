package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

/**
 * Feeds the caller's audio to the native audio check and writes it to the new audio segment file.
 */
class AudioCheckListener implements NativeNVSL.NVSLAudioListener {
    final AudioCheckRunnable outer;

    AudioCheckListener(final AudioCheckRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void onStartAudioPull(String audioSource) {
        outer.operation.openSegment(outer.audioPath);
    }

    @Override
    public void onStopAudioPull(String audioSource) {
        outer.operation.closeSegment();
    }

    @Override
    public AudioChunk onGetAudioChunk(int maxSamples) {
        return outer.operation.pullChunk(maxSamples);
    }

    @Override
    public void onCanceled() {
        outer.operation.closeSegment();
    }

    @Override
    public void onSignalUpdate(AudioInfoJni audioInfo) {
        // A reason found by the check is kept for AudioCheckRunnable to report.
        if (audioInfo.checkResult > 0) {
            outer.operation.errorCode = audioInfo.checkResult;
        }
        if (outer.operation.updateListener != null) {
            outer.operation.identifier.handler.post(new AudioCheckUpdateRunnable(this, audioInfo.toAudioInfo()));
        }
    }
}
