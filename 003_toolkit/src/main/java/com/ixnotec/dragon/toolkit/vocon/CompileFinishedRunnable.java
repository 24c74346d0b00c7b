package com.ixnotec.dragon.toolkit.vocon;

final class CompileFinishedRunnable implements Runnable {

    final CheckSlotLoadedRunnable outer;
    final boolean flag;

    CompileFinishedRunnable(CheckSlotLoadedRunnable parent, boolean flag) {
        outer = parent;
        this.flag = flag;
    }

    /**
     * Reports the compiled table under its name, or a compilation error when it could not be
     * completed.
     */
    public final void run() {
        outer.outer.finished(flag, outer.value);
    }
}
