/*
 * Runs on the handler once start has made the task current, and starts context-free speech
 * detection with a SpeechDetectionEngineListener bound to this runnable.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class StartSpeechDetectionRunnable implements Runnable {

    final VoconRecognizer2.RecognitionTask task;

    StartSpeechDetectionRunnable(VoconRecognizer2.RecognitionTask task) {
        this.task = task;
    }

    /**
     * Starts speech detection (endpointing) without any context.
     */
    public final void run() {
        // hasFx comes from startSpeechDetection and is false for the overloads that do not take
        // it.
        if (!task.recognizer.vocon.startRecognitionWithoutContexts(task.params, task.audioType(), task.hasFx,
                new SpeechDetectionEngineListener(this))) {
            // No contexts were activated, so ending the task only releases audio and the timeout.
            task.stop(false);
            VoconRecognizer2.RecognitionTask.reportError(task, new VoconError(VoconError.Reason.CANT_START));
        }
    }
}
