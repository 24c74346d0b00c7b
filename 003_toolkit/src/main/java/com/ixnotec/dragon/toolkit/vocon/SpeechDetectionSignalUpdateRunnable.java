package com.ixnotec.dragon.toolkit.vocon;

final class SpeechDetectionSignalUpdateRunnable implements Runnable {

    final SpeechDetectionEngineListener outer;
    final int value;

    SpeechDetectionSignalUpdateRunnable(SpeechDetectionEngineListener parent, int i) {
        outer = parent;
        value = i;
    }

    public final void run() {
        // Skipped when no listener is set. Integer division truncates, so 199 becomes 1.
        if (outer.outer.outer.listener != null) {
            outer.outer.outer.listener.onUpdate(value / 100);
        }
    }
}
