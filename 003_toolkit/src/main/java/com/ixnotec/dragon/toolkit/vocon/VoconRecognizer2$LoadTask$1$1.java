package com.ixnotec.dragon.toolkit.vocon;

final class VoconRecognizer2$LoadTask$1$1 implements Runnable {

    final VoconRecognizer2$LoadTask$1 outer;
    final boolean flag;

    VoconRecognizer2$LoadTask$1$1(VoconRecognizer2$LoadTask$1 parent, boolean flag) {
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
