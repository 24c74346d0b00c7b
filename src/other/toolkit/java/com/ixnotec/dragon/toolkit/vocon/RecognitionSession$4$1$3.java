/*
 * Runnable that sends a VoconError with code 0 straight to a listener's onError, without
 * disconnecting any audio source.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class RecognitionSession$4$1$3 implements Runnable {
    final RecognitionSession$4$1 outer;

    RecognitionSession$4$1$3(RecognitionSession$4$1 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // The listener is reached through two outer links here, not the three its sibling tasks
        // use.
        outer.outer.listener.onError(new VoconError(
                0));
    }
}
