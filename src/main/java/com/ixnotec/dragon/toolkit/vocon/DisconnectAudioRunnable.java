/*
 * Disconnects the audio source of the recognition task reached through the listener's starter, and
 * does nothing else.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class DisconnectAudioRunnable implements Runnable {

    final RecognitionEngineListener engineListener;

    DisconnectAudioRunnable(RecognitionEngineListener engineListener) {
        this.engineListener = engineListener;
    }

    public final void run() {
        engineListener.starter.task.disconnectAudioSource();
    }
}
