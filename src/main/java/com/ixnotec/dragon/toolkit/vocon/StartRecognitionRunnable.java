/*
 * Runs on the handler once start has made the task current and checked initialization. It first
 * activates the task's contexts and then starts the engine with a RecognitionEngineListener bound
 * to this runnable.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class StartRecognitionRunnable implements Runnable {

    final VoconRecognizer2.RecognitionTask task;

    StartRecognitionRunnable(VoconRecognizer2.RecognitionTask task) {
        this.task = task;
    }

    /**
     * Starts a recognition on the task's contexts, activating those not preloaded.
     */
    public final void run() {
        // Nothing has been started yet, so stop(false) only releases the audio source; the task
        // then ends with CONTEXT_DEF_ERROR.
        if (!task.activateContexts(false)) {
            task.stop(false);
            VoconRecognizer2.RecognitionTask.reportError(task, new VoconError(VoconError.Reason.CONTEXT_DEF_ERROR));
            return;
        }
        // The wake-up runner passes !seamless as the fourth argument; a recognition always passes
        // false there.
        if (!task.recognizer.vocon.startRecognition(task.params, task.contexts, task.audioType(), false,
                new RecognitionEngineListener(this))) {
            // Contexts already activated are undone when reportError finishes the task.
            task.stop(false);
            VoconRecognizer2.RecognitionTask.reportError(task, new VoconError(VoconError.Reason.CANT_START));
        }
    }
}
