package com.ixnotec.dragon.toolkit.vocon;

final class VoconRecognizer2$RecognitionTask$4$1$2 implements Runnable {

    final VoconRecognizer2$RecognitionTask$4$1 outer;
    final VoconResult result;

    VoconRecognizer2$RecognitionTask$4$1$2(VoconRecognizer2$RecognitionTask$4$1 parent, VoconResult vocontresult) {
        outer = parent;
        result = vocontresult;
    }

    /**
     * There is no null check here, so a listener must be set when this runs.
     */
    public final void run() {
        outer.outer.listener.onResult(result);
    }
}
