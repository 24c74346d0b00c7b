/*
 * Runnable that disconnects the session's audio source and then reports a VoconError with code 0
 * through the static reportError.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class RecognitionSession$1$1$4 implements Runnable {
    final RecognitionSession$1$1 outer;

    RecognitionSession$1$1$4(RecognitionSession$1$1 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Disconnecting comes first, so the audio source is already detached when reportError
        // runs.
        outer.outer.outer.disconnectAudioSource();
        VoconRecognizer2.RecognitionSession.reportError(outer.outer.outer, new VoconError(
                0));
    }
}
