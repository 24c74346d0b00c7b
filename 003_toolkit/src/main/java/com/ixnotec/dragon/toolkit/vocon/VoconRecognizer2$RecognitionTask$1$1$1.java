package com.ixnotec.dragon.toolkit.vocon;

final class VoconRecognizer2$RecognitionTask$1$1$1 implements Runnable {

    final VoconRecognizer2$RecognitionTask$1$1 outer;

    VoconRecognizer2$RecognitionTask$1$1$1(VoconRecognizer2$RecognitionTask$1$1 parent) {
        outer = parent;
    }

    /**
     * Only detaches the audio source. Nothing is reported to the listener.
     */
    public final void run() {
        outer.outer.outer.disconnectAudioSource();
    }
}
