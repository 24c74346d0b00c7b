package com.ixnotec.dragon.toolkit.nvsl;

/**
 * Disconnects the audio source of the identification operation.
 */
class DisconnectAudioOnCancelRunnable implements Runnable {
    final IdentificationListener outer;

    DisconnectAudioOnCancelRunnable(final IdentificationListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Does the same disconnect as DisconnectAudioRunnable, reaching the operation through two
        // outer links.
        outer.outer.operation.disconnectAudioSource();
    }
}
