package com.ixnotec.dragon.toolkit.vocon;

final class SpeechDetectionCanceledRunnable implements Runnable {

    final SpeechDetectionEngineListener outer;

    SpeechDetectionCanceledRunnable(SpeechDetectionEngineListener parent) {
        outer = parent;
    }

    /**
     * The audio source is disconnected before the cancellation is passed to the task.
     */
    public final void run() {
        outer.outer.outer.disconnectAudioSource();
        VoconRecognizer2.RecognitionTask.reportError(outer.outer.outer, new VoconError(VoconError.Reason.CANCELED));
    }
}
