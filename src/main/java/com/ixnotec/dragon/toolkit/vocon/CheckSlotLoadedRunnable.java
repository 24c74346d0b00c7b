/*
 * Asks the recognizer's engine whether a named slot is loaded, then passes the outcome on through
 * the recognizer's handler rather than reporting it directly.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class CheckSlotLoadedRunnable implements Runnable {

    final VoconRecognizer2.LoadTask task;
    final String name;
    final String compiledName;

    CheckSlotLoadedRunnable(VoconRecognizer2.LoadTask task, String name, String compiledName) {
        this.task = task;
        this.name = name;
        this.compiledName = compiledName;
    }

    public final void run() {
        boolean slotLoaded = task.recognizer.vocon.isSlotLoaded(name);
        // Passing this lets CompileFinishedRunnable reach the task and both slot names together
        // with the result.
        task.recognizer.handler.post(new CompileFinishedRunnable(this, slotLoaded));
    }


}
