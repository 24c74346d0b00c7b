package com.ixnotec.dragon.toolkit.nvsl;

/**
 * Notify listeners that audio segments are full. No more is allowed.
 */
class AudioCheckFullRunnable implements Runnable {

    @Override
    public void run() {
        // Only notifies; the rejected audio file was deleted before this was posted.
        outer.operation.notifyError(new NVSLError(NVSLError.Reason.MAX_AUDIO_NUM));
    }

    final protected AudioCheckRunnable outer;

    AudioCheckFullRunnable(final AudioCheckRunnable outer) {
        this.outer = outer;
    }
}//AudioCheckFullRunnable
