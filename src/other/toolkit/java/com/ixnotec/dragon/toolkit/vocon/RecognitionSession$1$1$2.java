/*
 * Runnable that holds an integer and, when run, passes it divided by 100 to the session listener's
 * onUpdate.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class RecognitionSession$1$1$2 implements Runnable {
    final int value;
    final RecognitionSession$1$1 outer;

    RecognitionSession$1$1$2(RecognitionSession$1$1 outer, int value) {
        this.outer = outer;
        this.value = value;
    }

    @Override
    public final void run() {
        // With no listener set, the update is dropped.
        if (outer.outer.outer.listener != null) {
            // Integer division truncates, so 250 reports 2 and 99 reports 0.
            outer.outer.outer.listener.onUpdate(value / 100);
        }
    }
}
