/*
 * Runnable that passes its stored value, divided by 100, to the session listener's onUpdate.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class RecognitionSession$6$1$1 implements Runnable {
    final int value;
    final RecognitionSession$6$1 outer;

    RecognitionSession$6$1$1(RecognitionSession$6$1 outer, int value) {
        this.outer = outer;
        this.value = value;
    }

    @Override
    public final void run() {
        // The listener is dereferenced directly and must be set when this runs. Integer division
        // makes 1234 report 12.
        outer.outer.outer.listener.onUpdate(value / 100);
    }
}
