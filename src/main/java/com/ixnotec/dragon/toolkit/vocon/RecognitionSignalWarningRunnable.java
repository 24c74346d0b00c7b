/*
 * Wraps a numeric signal warning from the recognition engine in a VoconWarning and delivers it to
 * the task's listener.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class RecognitionSignalWarningRunnable implements Runnable {

    final RecognitionEngineListener engineListener;
    final int warning;

    RecognitionSignalWarningRunnable(RecognitionEngineListener engineListener, int warning) {
        this.engineListener = engineListener;
        this.warning = warning;
    }

    public final void run() {
        // Without a listener the warning is dropped.
        if (engineListener.starter.task.listener != null) {
            engineListener.starter.task.listener.onWarning(new VoconWarning(warning));
        }
    }
}
