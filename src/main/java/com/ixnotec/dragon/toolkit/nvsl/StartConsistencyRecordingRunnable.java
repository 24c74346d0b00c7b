package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;

/**
 * Starts recording on the user's audio.
 */
class StartConsistencyRecordingRunnable implements Runnable {

    @Override
    public void run() {
        // setup the recorder
        outer.outer.operation.recorder = new BurstFileRecorderSource(outer.outer.voiceprint.audioType,
                outer.outer.operation.identifier.fileManager.openFileForReading(path), true);
        // Unlike StartRecordingRunnable, this leaves operation.currentPath unchanged; the recorder
        // writes only to path.
        outer.outer.operation.recorder.startRecording();
        outer.outer.operation.connectAudioSource(outer.outer.operation.recorder);
    }

    final protected String path;
    final protected ConsistencyCheckListener outer;

    StartConsistencyRecordingRunnable(final ConsistencyCheckListener outer, final String path) {
        this.outer = outer;
        this.path = path;
    }
}//Runnable for recording on user's audio for consistency check
