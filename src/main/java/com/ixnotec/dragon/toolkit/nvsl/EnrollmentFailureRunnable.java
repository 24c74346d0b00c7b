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
        // Finishes the operation before reporting CANT_START, the same order as the enrollment
        // start-failure path.
        operation.finish(true);
        operation.notifyError(new NVSLError(NVSLError.Reason.CANT_START));
    }

    protected final NVSLIdentifierBase.VoiceprintOperation operation;
}//EnrollmentFailureRunnable
