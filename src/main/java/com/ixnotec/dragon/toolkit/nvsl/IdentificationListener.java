/*
 * Passes the caller's audio to the native identification: chunks come from the operation's queue,
 * the end or a cancel of the pull posts its step to the handler, and each signal update reaches
 * the caller's listener on the handler.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

/**
 * Feeds the caller's audio to the native identification or language detection.
 */
class IdentificationListener implements NativeNVSL.NVSLAudioListener {
    final IdentificationRunnable outer;

    IdentificationListener(final IdentificationRunnable outer) {
        this.outer = outer;
    }

    /**
     * Nothing to start: VoiceprintOperation.start connects the caller's source.
     */
    @Override
    public void onStartAudioPull(String audioSource) {
    }

    @Override
    public void onStopAudioPull(String audioSource) {
        outer.operation.identifier.handler.post(new DisconnectAudioRunnable(this));
    }

    @Override
    public AudioChunk onGetAudioChunk(int maxSamples) {
        // Blocks the engine thread until audio arrives; null ends the pull.
        return outer.operation.pullChunk(maxSamples);
    }

    @Override
    public void onCanceled() {
        outer.operation.identifier.handler.post(new DisconnectAudioOnCancelRunnable(this));
    }

    @Override
    public void onSignalUpdate(AudioInfoJni audioInfo) {
        if (outer.operation.updateListener != null) {
            outer.operation.identifier.handler.post(new NotifyUpdateRunnable(this, audioInfo.toAudioInfo()));
        }
    }
}
