package com.ixnotec.dragon.toolkit.nvsl;

/**
 * The native enrollment or adaptation has run: it is complete when it wrote the voiceprint file.
 */
class EnrollmentStartedRunnable implements Runnable {
    final EnrollmentRunnable outer;

    EnrollmentStartedRunnable(final EnrollmentRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (!outer.operation.identifier.fileManager.exists(outer.fileName)) {
            new EnrollmentFailureRunnable(outer.operation).run();
            return;
        }
        outer.voiceprint.setVpFileName(outer.fileName);
        outer.operation.notifyComplete();
    }
}
