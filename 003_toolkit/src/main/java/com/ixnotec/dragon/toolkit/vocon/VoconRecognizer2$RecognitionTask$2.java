package com.ixnotec.dragon.toolkit.vocon;

final class VoconRecognizer2$RecognitionTask$2 implements Runnable {

    final VoconRecognizer2.RecognitionTask outer;

    VoconRecognizer2$RecognitionTask$2(VoconRecognizer2.RecognitionTask task) {
        outer = task;
    }

    /**
     * Starts speech detection (endpointing) without any context.
     */
    public final void run() {
        if (!outer.outer.vocon.startRecognitionWithoutContexts(outer.params, outer.audioType(), outer.hasFx,
                new VoconRecognizer2$RecognitionTask$2$1(this))) {
            outer.stop(false);
            VoconRecognizer2.RecognitionTask.reportError(outer, new VoconError(VoconError.Reason.CANT_START));
        }
    }
}
