package com.ixnotec.dragon.toolkit.vocon;

final class StartSpeechDetectionRunnable implements Runnable {

    final VoconRecognizer2.RecognitionTask outer;

    StartSpeechDetectionRunnable(VoconRecognizer2.RecognitionTask task) {
        outer = task;
    }

    /**
     * Starts speech detection (endpointing) without any context.
     */
    public final void run() {
        if (!outer.outer.vocon.startRecognitionWithoutContexts(outer.params, outer.audioType(), outer.hasFx,
                new SpeechDetectionEngineListener(this))) {
            outer.stop(false);
            VoconRecognizer2.RecognitionTask.reportError(outer, new VoconError(VoconError.Reason.CANT_START));
        }
    }
}
