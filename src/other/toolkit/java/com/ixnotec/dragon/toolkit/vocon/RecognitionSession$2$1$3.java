/*
 * Runnable that holds a warning code and, when run, wraps it in a VoconWarning for the session
 * listener's onWarning.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class RecognitionSession$2$1$3 implements Runnable {
    final int code;
    final RecognitionSession$2$1 outer;

    RecognitionSession$2$1$3(RecognitionSession$2$1 outer, int code) {
        this.outer = outer;
        this.code = code;
    }

    @Override
    public final void run() {
        // The null check keeps this task from throwing when no listener is registered at the
        // moment it runs.
        if (outer.outer.outer.listener != null) {
            outer.outer.outer.listener.onWarning(new VoconWarning(code));
        }
    }
}
