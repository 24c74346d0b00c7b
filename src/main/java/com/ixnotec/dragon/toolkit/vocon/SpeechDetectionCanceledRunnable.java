package com.ixnotec.dragon.toolkit.vocon;

final class SpeechDetectionCanceledRunnable implements Runnable {

    final SpeechDetectionEngineListener engineListener;

    SpeechDetectionCanceledRunnable(SpeechDetectionEngineListener engineListener) {
        this.engineListener = engineListener;
    }

    /**
     * The audio source is disconnected before the cancellation is passed to the task.
     */
    public final void run() {
        engineListener.starter.task.disconnectAudioSource();
        VoconRecognizer2.RecognitionTask.reportError(engineListener.starter.task, new VoconError(VoconError.Reason.CANCELED));
    }
}
