/*
 * Serves the audio the native consistency check pulls: each start clears the operation's audio and
 * posts a step for the named source to the handler, onGetAudioChunk reads the operation's queue,
 * and stop or cancel post their steps to the handler.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

/**
 * Replays the audio segment files that the native consistency check asks for.
 */
class ConsistencyCheckListener implements NativeNVSL.NVSLAudioListener {
    final ConsistencyCheckRunnable outer;

    ConsistencyCheckListener(final ConsistencyCheckRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void onStartAudioPull(String audioSource) {
        // Cleared first, so chunks left from the audio check, or a late call of an earlier source,
        // aren't heard as this source's audio.
        outer.operation.resetAudio();
        outer.operation.identifier.handler.post(new StartConsistencyRecordingRunnable(this, audioSource));
    }

    @Override
    public void onStopAudioPull(String audioSource) {
        outer.operation.identifier.handler.post(new StopConsistencyRecordingRunnable(this));
    }

    @Override
    public AudioChunk onGetAudioChunk(int maxSamples) {
        // Blocks the engine thread until audio arrives or the audio ends.
        return outer.operation.pullChunk(maxSamples);
    }

    @Override
    public void onCanceled() {
        outer.operation.identifier.handler.post(new StopConsistencyRecordingOnFailRunnable(this));
    }

    @Override
    public void onSignalUpdate(AudioInfoJni audioInfo) {
    }
}
