/*
 * Runnable that wraps its stored code in a VoconWarning and delivers it to the session listener's
 * onWarning.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class RecognitionSession$4$1$2 implements Runnable {
    final int code;
    final RecognitionSession$4$1 outer;

    RecognitionSession$4$1$2(RecognitionSession$4$1 outer, int code) {
        this.outer = outer;
        this.code = code;
    }

    @Override
    public final void run() {
        // The listener is dereferenced directly and must be non-null when this runs.
        outer.outer.outer.listener.onWarning(new VoconWarning(
                    code));
    }
}
