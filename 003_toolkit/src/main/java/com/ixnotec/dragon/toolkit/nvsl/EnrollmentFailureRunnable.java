package com.ixnotec.dragon.toolkit.nvsl;

/**
 * Handle failure during the Enrollment.
 */
class EnrollmentFailureRunnable implements Runnable {

    EnrollmentFailureRunnable(final NVSLIdentifierBase.VoiceprintOperation op) {
        this.operation = op;
    }

    @Override
    public void run() {
        // Finishes the operation before reporting error 3, the same order as the enrollment
        // start-failure path.
        operation.finish(true);
        operation.notifyError(new NVSLError(3));
    }

    protected final NVSLIdentifierBase.VoiceprintOperation operation;
}//EnrollmentFailureRunnable
