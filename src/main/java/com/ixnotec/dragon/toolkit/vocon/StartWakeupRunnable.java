package com.ixnotec.dragon.toolkit.vocon;

final class StartWakeupRunnable implements Runnable {

    final VoconRecognizer2.RecognitionTask task;
    final VoconRecognizer.ResultListener listener;

    StartWakeupRunnable(VoconRecognizer2.RecognitionTask task, VoconRecognizer.ResultListener listener) {
        this.task = task;
        this.listener = listener;
    }

    /**
     * Starts a wake-up mode on the task's wake-up contexts. The seamless mode lets the engine go on
     * past the wake-up word, so it is not started as a plain wake-up decode.
     */
    public final void run() {
        if (!task.activateContexts(true)) {
            task.stop(false);
            VoconRecognizer2.RecognitionTask.reportError(task, new VoconError(VoconError.Reason.CONTEXT_DEF_ERROR));
            return;
        }
        if (!task.recognizer.vocon.startRecognition(task.params, task.contexts, task.audioType(), !task.seamless,
                new WakeupEngineListener(this))) {
            task.stop(false);
            VoconRecognizer2.RecognitionTask.reportError(task, new VoconError(VoconError.Reason.CANT_START));
        }
    }
}
