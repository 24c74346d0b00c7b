/*
 * Reports a CANCELED error to the wakeup starter's listener; unlike the recognition cancel path,
 * it disconnects no audio source first.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class WakeupCanceledRunnable implements Runnable {

    final WakeupEngineListener engineListener;

    WakeupCanceledRunnable(WakeupEngineListener engineListener) {
        this.engineListener = engineListener;
    }

    public final void run() {
        engineListener.starter.listener.onError(new VoconError(VoconError.Reason.CANCELED));
    }
}
