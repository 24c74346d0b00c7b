package com.ixnotec.dragon.toolkit.vocon;

final class VoconRecognizer2$RecognitionTask$2$1$2 implements Runnable {

    final VoconRecognizer2$RecognitionTask$2$1 outer;
    final int value;

    VoconRecognizer2$RecognitionTask$2$1$2(VoconRecognizer2$RecognitionTask$2$1 parent, int i) {
        outer = parent;
        value = i;
    }

    public final void run() {
        // Skipped when no listener is set. Integer division truncates, so 199 becomes 1.
        if (outer.outer.outer.listener != null) {
            outer.outer.outer.listener.onUpdate(value / 100);
        }
    }
}
