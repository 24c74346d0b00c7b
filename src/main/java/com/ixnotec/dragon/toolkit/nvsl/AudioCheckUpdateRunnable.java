package com.ixnotec.dragon.toolkit.nvsl;

/**
 * Forwards an audio info update of the audio check to the operation's update listener.
 */
class AudioCheckUpdateRunnable implements Runnable {
    final NVSLAudioInfo info;
    final AudioCheckListener outer;

    AudioCheckUpdateRunnable(final AudioCheckListener outer, final NVSLAudioInfo info) {
        this.outer = outer;
        this.info = info;
    }

    @Override
    public void run() {
        // Follows the outer chain down to the operation, whose update listener receives the info.
        outer.outer.operation.updateListener.onUpdate(info);
    }
}
