package com.ixnotec.dragon.toolkit.nvsl;

/**
 * Stops recording audio for the user.
 */
class StopRecordingRunnable implements Runnable {
    final EnrollmentListener outer;

    StopRecordingRunnable(final EnrollmentListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.outer.operation.disconnectAudioSource();
        // Recorder may be null if never started or already stopped; clearing it makes a repeated
        // stop only disconnect.
        if (null != outer.outer.operation.recorder) {
            outer.outer.operation.recorder.stopRecording();
            outer.outer.operation.recorder = null;
        }
    }
}//Runnable for stopping recording user's audio
