package com.ixnotec.dragon.toolkit.nvsl;

/**
 * Disconnects the audio source of the identification operation.
 */
class DisconnectAudioRunnable implements Runnable {
    final IdentificationListener outer;

    DisconnectAudioRunnable(final IdentificationListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Reaches the operation through two outer links, so both must be non-null when this runs.
        outer.outer.operation.disconnectAudioSource();
    }
}
