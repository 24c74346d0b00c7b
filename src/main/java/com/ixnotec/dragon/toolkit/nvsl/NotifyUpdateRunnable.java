package com.ixnotec.dragon.toolkit.nvsl;

/**
 * Forwards an audio info update of the identification operation to its update listener.
 */
class NotifyUpdateRunnable implements Runnable {
    final NVSLAudioInfo info;
    final IdentificationListener outer;

    NotifyUpdateRunnable(final IdentificationListener outer, final NVSLAudioInfo info) {
        this.outer = outer;
        this.info = info;
    }

    @Override
    public void run() {
        // Delivers the info captured at construction; the operation's update listener must be
        // non-null here.
        outer.outer.operation.updateListener.onUpdate(info);
    }
}
