package com.ixnotec.dragon.toolkit.nvsl;

/**
 * Stops the audio recording on the user's audio.
 */
class StopConsistencyRecordingRunnable implements Runnable {

    @Override
    public void run() {

        // Stops and clears the recorder before disconnecting, the reverse of
        // StopRecordingRunnable; a null recorder only disconnects.
        if (outer.outer.operation.recorder != null) {
            outer.outer.operation.recorder.stopRecording();
            outer.outer.operation.recorder = null;
        }
        outer.outer.operation.disconnectAudioSource();
    }

    final protected ConsistencyCheckListener outer;

    StopConsistencyRecordingRunnable(final ConsistencyCheckListener outer) {
        this.outer = outer;
    }

}//Runnable that stops recording on the user's audio for consistency check
