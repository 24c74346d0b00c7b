package com.ixnotec.dragon.toolkit.vocon;

final class DisconnectAudioRunnable implements Runnable {

    final RecognitionEngineListener outer;

    DisconnectAudioRunnable(RecognitionEngineListener parent) {
        outer = parent;
    }

    /**
     * Only detaches the audio source. Nothing is reported to the listener.
     */
    public final void run() {
        outer.outer.outer.disconnectAudioSource();
    }
}
