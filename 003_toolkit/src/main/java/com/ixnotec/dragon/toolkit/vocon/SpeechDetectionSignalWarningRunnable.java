package com.ixnotec.dragon.toolkit.vocon;

final class SpeechDetectionSignalWarningRunnable implements Runnable {

    final SpeechDetectionEngineListener outer;
    final int value;

    SpeechDetectionSignalWarningRunnable(SpeechDetectionEngineListener parent, int i) {
        outer = parent;
        value = i;
    }

    public final void run() {
        // Skipped when no listener is set. The raw code is wrapped in a VoconWarning unchanged.
        if (outer.outer.outer.listener != null) {
            outer.outer.outer.listener.onWarning(new VoconWarning(value));
        }
    }
}
