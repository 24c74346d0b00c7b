package com.ixnotec.dragon.toolkit.vocon;

final class WakeupResultRunnable implements Runnable {

    final WakeupEngineListener outer;
    final VoconResult result;

    WakeupResultRunnable(WakeupEngineListener parent, VoconResult vocontresult) {
        outer = parent;
        result = vocontresult;
    }

    /**
     * There is no null check here, so a listener must be set when this runs.
     */
    public final void run() {
        outer.outer.listener.onResult(result);
    }
}
