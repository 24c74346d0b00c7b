package com.ixnotec.dragon.toolkit.vocon;

final class VoconRecognizer2$RecognitionTask$4$1$1 implements Runnable {

    final VoconRecognizer2$RecognitionTask$4$1 outer;

    VoconRecognizer2$RecognitionTask$4$1$1(VoconRecognizer2$RecognitionTask$4$1 parent) {
        outer = parent;
    }

    /**
     * There is no null check here, so a listener must be set when this runs.
     */
    public final void run() {
        outer.outer.listener.onError(new VoconError(VoconError.Reason.CANCELED));
    }
}
