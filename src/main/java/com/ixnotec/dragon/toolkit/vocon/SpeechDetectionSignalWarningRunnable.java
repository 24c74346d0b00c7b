/*
 * Passes a numeric signal warning raised during speech detection to the task's listener as a
 * VoconWarning.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class SpeechDetectionSignalWarningRunnable implements Runnable {

    final SpeechDetectionEngineListener engineListener;
    final int warning;

    SpeechDetectionSignalWarningRunnable(SpeechDetectionEngineListener engineListener, int warning) {
        this.engineListener = engineListener;
        this.warning = warning;
    }

    public final void run() {
        // When the task has no listener, the warning is discarded.
        if (engineListener.starter.task.listener != null) {
            engineListener.starter.task.listener.onWarning(new VoconWarning(warning));
        }
    }
}
