/*
 * Serves the audio the native enrollment pulls, one file per pull: each start clears the
 * operation's audio and posts the recording step to the handler, chunks come from the operation's
 * queue, and stop or cancel post their steps to the handler.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

/**
 * Replays the audio segment files that the native enrollment asks for; an adaptation gets the
 * newest segment of the voiceprint.
 */
class EnrollmentListener implements NativeNVSL.NVSLAudioListener {
    final EnrollmentRunnable outer;

    EnrollmentListener(final EnrollmentRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void onStartAudioPull(String audioSource) {
        // With 3 segment files an adaptation uses index 2, the segment onConsistencyCheckDone just
        // added, whatever source the native side names.
        final String path = outer.adapt
                ? outer.voiceprint.getAudioSegFile(outer.voiceprint.getNumOfAudioSegFiles() - 1) : audioSource;
        // Drops audio left from the previous pull before the new one starts.
        outer.operation.resetAudio();
        outer.operation.identifier.handler.post(new StartRecordingRunnable(this, path));
    }

    @Override
    public void onStopAudioPull(String audioSource) {
        outer.operation.identifier.handler.post(new StopRecordingRunnable(this));
    }

    @Override
    public AudioChunk onGetAudioChunk(int maxSamples) {
        return outer.operation.pullChunk(maxSamples);
    }

    @Override
    public void onCanceled() {
        outer.operation.identifier.handler.post(new StopRecordingOnFailRunnable(this));
    }

    @Override
    public void onSignalUpdate(AudioInfoJni audioInfo) {
    }
}
