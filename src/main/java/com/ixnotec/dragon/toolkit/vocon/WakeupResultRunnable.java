/*
 * Holds a wakeup result from the moment the runnable is built and hands it to the wakeup starter's
 * listener through onResult when run.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class WakeupResultRunnable implements Runnable {

    final WakeupEngineListener engineListener;
    final VoconResult result;

    WakeupResultRunnable(WakeupEngineListener engineListener, VoconResult result) {
        this.engineListener = engineListener;
        this.result = result;
    }

    public final void run() {
        engineListener.starter.listener.onResult(result);
    }
}
