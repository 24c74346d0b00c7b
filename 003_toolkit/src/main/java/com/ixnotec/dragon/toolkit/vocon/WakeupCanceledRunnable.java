package com.ixnotec.dragon.toolkit.vocon;

final class WakeupCanceledRunnable implements Runnable {

    final WakeupEngineListener outer;

    WakeupCanceledRunnable(WakeupEngineListener parent) {
        outer = parent;
    }

    /**
     * There is no null check here, so a listener must be set when this runs.
     */
    public final void run() {
        outer.outer.listener.onError(new VoconError(VoconError.Reason.CANCELED));
    }
}
