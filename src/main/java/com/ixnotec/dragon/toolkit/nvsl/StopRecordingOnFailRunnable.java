/*
 * Detaches the operation's audio source, then stops and clears any recorder, in the same order as
 * StopRecordingRunnable.
 */
package com.ixnotec.dragon.toolkit.nvsl;

class StopRecordingOnFailRunnable implements Runnable {
    final EnrollmentListener outer;

    StopRecordingOnFailRunnable(final EnrollmentListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.outer.operation.disconnectAudioSource();
        // Skipped when no recorder was set or one was already cleared.
        if (null != outer.outer.operation.recorder) {
            outer.outer.operation.recorder.stopRecording();
            outer.outer.operation.recorder = null;
        }
    }
}//Runnable for stopping recording on failure
