/*
 * Runs on the recognizer's handler to pass a speech detection signal level, divided by 100, to the
 * task's signal listener, if one was given.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class SpeechDetectionSignalUpdateRunnable implements Runnable {

    final SpeechDetectionEngineListener engineListener;
    final int level;

    SpeechDetectionSignalUpdateRunnable(SpeechDetectionEngineListener engineListener, int level) {
        this.engineListener = engineListener;
        this.level = level;
    }

    public final void run() {
        // Skipped when no listener is set. Integer division truncates, so 199 becomes 1.
        if (engineListener.starter.task.listener != null) {
            // For negative levels the division truncates toward zero, so -199 becomes -1.
            engineListener.starter.task.listener.onUpdate(level / 100);
        }
    }
}
