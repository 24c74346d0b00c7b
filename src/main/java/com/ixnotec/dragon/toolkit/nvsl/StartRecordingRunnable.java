/*
 * Plays a stored segment file into the operation. It opens the file at path for reading, wraps it
 * in a BurstFileRecorderSource of the voiceprint's audio type, starts it and connects it.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;

/**
 * Starts recording audio for the user.
 */
class StartRecordingRunnable implements Runnable {
    final String path;
    final EnrollmentListener outer;

    StartRecordingRunnable(final EnrollmentListener outer, final String path) {
        this.outer = outer;
        this.path = path;
    }

    /**
     * Sets currentPath first; that is the path the enrollment start-failure cleanup passes to
     * removeAudioSegFile.
     */
    @Override
    public void run() {
        // setup the recorder
        outer.outer.operation.currentPath = path;
        outer.outer.operation.recorder = new BurstFileRecorderSource(outer.outer.voiceprint.audioType,
                outer.outer.operation.identifier.fileManager.openFileForReading(path), true);
        outer.outer.operation.recorder.startRecording();
        outer.outer.operation.connectAudioSource(outer.outer.operation.recorder);
    }
}//Runnable for Starting recording user's audio
