package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.util.Logger;

/**
 * Notify listeners of an error encountered during audioCheck.
 */
class AudioCheckErrorRunnable implements Runnable {

    @Override
    public void run() {
        // A positive errorCode takes precedence; otherwise the check never started and
        // AUDIO_CHECK_ERROR is reported.
        if (outer.operation.errorCode > 0) {
            final NVSLError error = new NVSLError(outer.operation.errorCode);
            final String errmsg = "audio check error: " + error.getReason();
            Logger.error(this, errmsg);
            outer.operation.notifyError(error);
        } else {
            final String errmsg = "Unable to start audio check.";
            Logger.error(this, errmsg);
            outer.operation.notifyError(new NVSLError(NVSLError.Reason.AUDIO_CHECK_ERROR));
        }
    }
    
    final protected AudioCheckRunnable outer;
    
    AudioCheckErrorRunnable(final AudioCheckRunnable outer) {
        this.outer = outer;
    }
}//AudioCheckErrorRunnable
