/*
 * Runs on the recognizer's handler to pass an engine signal level, divided by 100, to the task's
 * signal listener.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class RecognitionSignalUpdateRunnable implements Runnable {

    final RecognitionEngineListener engineListener;
    final int level;

    RecognitionSignalUpdateRunnable(RecognitionEngineListener engineListener, int level) {
        this.engineListener = engineListener;
        this.level = level;
    }

    public final void run() {
        // Skipped when no listener is set. Integer division truncates, so 250 becomes 2.
        if (engineListener.starter.task.listener != null) {
            // For negative levels the division truncates toward zero, so -150 becomes -1.
            engineListener.starter.task.listener.onUpdate(level / 100);
        }
    }
}
