package com.ixnotec.dragon.toolkit.nvsl;

/**
 * Stops the audio recording on the user's audio if there was a failure event.
 */
class StopConsistencyRecordingOnFailRunnable implements Runnable {

    @Override
    public void run() {

        // Same steps as StopConsistencyRecordingRunnable; clearing the recorder makes a second run
        // only disconnect again.
        if (outer.outer.operation.recorder != null) {
            outer.outer.operation.recorder.stopRecording();
            outer.outer.operation.recorder = null;
        }
        outer.outer.operation.disconnectAudioSource();
    }

    final protected ConsistencyCheckListener outer;

    StopConsistencyRecordingOnFailRunnable(final ConsistencyCheckListener outer) {
        this.outer = outer;
    }

}//Runnable that stops recording on the user's audio for consistency check on failure
