package com.ixnotec.dragon.toolkit.vocon;

final class CheckSlotLoadedRunnable implements Runnable {

    final VoconRecognizer2.LoadTask outer;
    final String name;
    final String value;

    CheckSlotLoadedRunnable(VoconRecognizer2.LoadTask task, String name, String value) {
        outer = task;
        this.name = name;
        this.value = value;
    }

    /**
     * The slot check runs on the calling thread, and the result is posted to the recognizer's
     * handler, so the follow-up runs there.
     */
    public final void run() {
        boolean flag = ((VoconRecognizer2) (outer.outer)).vocon.isSlotLoaded(name);
        outer.outer.handler.post(new CompileFinishedRunnable(this, flag));
    }


}
