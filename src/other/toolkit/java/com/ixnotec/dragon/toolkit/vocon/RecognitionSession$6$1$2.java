/*
 * Runnable that wraps its stored code in a VoconWarning and delivers it to the session listener's
 * onWarning.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class RecognitionSession$6$1$2 implements Runnable {
    final int code;
    final RecognitionSession$6$1 outer;

    RecognitionSession$6$1$2(RecognitionSession$6$1 outer, int code) {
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
