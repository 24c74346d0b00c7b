package com.ixnotec.dragon.toolkit.vocon;

final class VoconRecognizer2$RecognitionTask$1$1$3 implements Runnable {

    final VoconRecognizer2$RecognitionTask$1$1 outer;
    final int value;

    VoconRecognizer2$RecognitionTask$1$1$3(VoconRecognizer2$RecognitionTask$1$1 parent, int i) {
        outer = parent;
        value = i;
    }

    public final void run() {
        // Skipped when no listener is set. The raw code is wrapped in a VoconWarning unchanged.
        if (outer.outer.outer.listener != null) {
            outer.outer.outer.listener.onWarning(new VoconWarning(value));
        }
    }
}
