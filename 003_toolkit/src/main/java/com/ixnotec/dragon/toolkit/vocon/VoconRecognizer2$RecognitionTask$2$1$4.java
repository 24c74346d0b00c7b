package com.ixnotec.dragon.toolkit.vocon;

final class VoconRecognizer2$RecognitionTask$2$1$4 implements Runnable {

    final VoconRecognizer2$RecognitionTask$2$1 outer;

    VoconRecognizer2$RecognitionTask$2$1$4(VoconRecognizer2$RecognitionTask$2$1 parent) {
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
