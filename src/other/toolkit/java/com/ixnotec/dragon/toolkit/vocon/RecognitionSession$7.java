/*
 * Runnable that marks its session as cancelled and then reports a VoconError with code 3 through
 * the static reportError.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class RecognitionSession$7 implements Runnable {
    final VoconRecognizer2.RecognitionSession session;

    RecognitionSession$7(VoconRecognizer2.RecognitionSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        // Setting the flag before reporting means the session already reads as cancelled when
        // reportError runs.
        session.setCancelled(true);
        VoconRecognizer2.RecognitionSession.reportError(session, new VoconError(
                3));
    }
}
