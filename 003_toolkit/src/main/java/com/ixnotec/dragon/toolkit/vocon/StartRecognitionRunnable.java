package com.ixnotec.dragon.toolkit.vocon;

final class StartRecognitionRunnable implements Runnable {

    final VoconRecognizer2.RecognitionTask outer;

    StartRecognitionRunnable(VoconRecognizer2.RecognitionTask task) {
        outer = task;
    }

    /**
     * Starts a recognition on the task's contexts, activating those not preloaded.
     */
    public final void run() {
        if (!outer.activateContexts(false)) {
            outer.stop(false);
            VoconRecognizer2.RecognitionTask.reportError(outer, new VoconError(VoconError.Reason.CONTEXT_DEF_ERROR));
            return;
        }
        if (!outer.outer.vocon.startRecognition(outer.params, outer.contexts, outer.audioType(), false,
                new RecognitionEngineListener(this))) {
            outer.stop(false);
            VoconRecognizer2.RecognitionTask.reportError(outer, new VoconError(VoconError.Reason.CANT_START));
        }
    }
}
