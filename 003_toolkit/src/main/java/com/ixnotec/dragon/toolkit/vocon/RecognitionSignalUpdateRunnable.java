package com.ixnotec.dragon.toolkit.vocon;

final class RecognitionSignalUpdateRunnable implements Runnable {

    final RecognitionEngineListener outer;
    final int value;

    RecognitionSignalUpdateRunnable(RecognitionEngineListener parent, int i) {
        outer = parent;
        value = i;
    }

    public final void run() {
        // Skipped when no listener is set. Integer division truncates, so 250 becomes 2.
        if (outer.outer.outer.listener != null) {
            outer.outer.outer.listener.onUpdate(value / 100);
        }
    }
}
