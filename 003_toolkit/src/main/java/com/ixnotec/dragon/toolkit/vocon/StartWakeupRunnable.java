package com.ixnotec.dragon.toolkit.vocon;

final class StartWakeupRunnable implements Runnable {

    final VoconRecognizer2.RecognitionTask outer;
    final VoconRecognizer.ResultListener listener;

    StartWakeupRunnable(VoconRecognizer2.RecognitionTask task, VoconRecognizer.ResultListener listener) {
        outer = task;
        this.listener = listener;
    }

    /**
     * Starts a wake-up mode on the task's wake-up contexts. The seamless mode lets the engine go on
     * past the wake-up word, so it is not started as a plain wake-up decode.
     */
    public final void run() {
        if (!outer.activateContexts(true)) {
            outer.stop(false);
            VoconRecognizer2.RecognitionTask.reportError(outer, new VoconError(VoconError.Reason.CONTEXT_DEF_ERROR));
            return;
        }
        if (!outer.outer.vocon.startRecognition(outer.params, outer.contexts, outer.audioType(), !outer.seamless,
                new WakeupEngineListener(this))) {
            outer.stop(false);
            VoconRecognizer2.RecognitionTask.reportError(outer, new VoconError(VoconError.Reason.CANT_START));
        }
    }
}
