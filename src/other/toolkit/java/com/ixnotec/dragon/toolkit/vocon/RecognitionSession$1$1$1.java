/*
 * Runnable that, when run, disconnects the audio source of the session reached through three outer
 * links.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class RecognitionSession$1$1$1 implements Runnable {
    final RecognitionSession$1$1 outer;

    RecognitionSession$1$1$1(RecognitionSession$1$1 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.outer.outer.disconnectAudioSource();
    }
}
