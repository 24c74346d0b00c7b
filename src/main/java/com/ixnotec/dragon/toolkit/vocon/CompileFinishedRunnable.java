package com.ixnotec.dragon.toolkit.vocon;

final class CompileFinishedRunnable implements Runnable {

    final CheckSlotLoadedRunnable check;
    final boolean slotLoaded;

    CompileFinishedRunnable(CheckSlotLoadedRunnable check, boolean slotLoaded) {
        this.check = check;
        this.slotLoaded = slotLoaded;
    }

    /**
     * Reports the compiled table under its name, or a compilation error when it could not be
     * completed.
     */
    public final void run() {
        check.task.finished(slotLoaded, check.compiledName);
    }
}
