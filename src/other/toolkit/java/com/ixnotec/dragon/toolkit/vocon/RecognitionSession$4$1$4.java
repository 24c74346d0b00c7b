/*
 * Runnable holding a VoconResult that, when run, hands that result to the listener's onResult.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class RecognitionSession$4$1$4 implements Runnable {
    final VoconResult             result;
    final RecognitionSession$4$1 outer;

    RecognitionSession$4$1$4(RecognitionSession$4$1 outer, VoconResult result) {
        this.outer = outer;
        this.result = result;
    }

    @Override
    public final void run() {
        // The listener is reached through two outer links and must be non-null when this runs.
        outer.outer.listener.onResult(result);
    }
}
