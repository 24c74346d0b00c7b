/*
 * Runnable that runs the recognizer's checker on a text, then posts the boolean outcome to the
 * recognizer's handler inside a StringCheckTask$1$1. The check itself happens on whatever thread
 * executes this task.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class StringCheckTask$1 implements Runnable {
    final String         text;
    final String         label;
    final VoconRecognizer2.StringCheckTask outer;

    StringCheckTask$1(VoconRecognizer2.StringCheckTask outer, String text, String label) {
        this.outer = outer;
        this.text = text;
        this.label = label;
    }

    @Override
    public final void run() {
        // The outer reference is cast to VoconRecognizer2 to reach its checker field.
        boolean valid = ((VoconRecognizer2) outer.outer).checker
        .check(text);
        // Only the boolean result is handed on, so any follow-up work runs through the handler
        // rather than here.
        outer.outer.handler.post(new StringCheckTask$1$1(this, valid));
    }
}
