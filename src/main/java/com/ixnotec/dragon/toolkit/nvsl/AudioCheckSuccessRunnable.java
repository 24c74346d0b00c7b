/*
 * Posted to the handler by AudioCheckRunnable once the check has started and the segment limit
 * holds, and reports the voiceprint and recorded path.
 */
package com.ixnotec.dragon.toolkit.nvsl;

/**
 * Notify listeners that audioCheck has succeeded.
 */
class AudioCheckSuccessRunnable implements Runnable {

    @Override
    public void run() {
        // With no listener, the success is dropped.
        if (null != outer.listener) {
            outer.listener.onAudioCheckDone(outer.voiceprint, outer.audioPath);
        }
    }

    final protected AudioCheckRunnable outer;

    AudioCheckSuccessRunnable(final AudioCheckRunnable outer) {
        this.outer = outer;
    }
}//AudioCheckSuccessRunnable
