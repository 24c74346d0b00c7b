package com.ixnotec.dragon.toolkit.nvsl;

/**
 * Delivers a result of the identification or language detection; no result is an error.
 */
class IdentificationResultRunnable implements Runnable {
    final IdentificationResultListener outer;
    final NVSLResult result;

    IdentificationResultRunnable(final IdentificationResultListener outer, final NVSLResult result) {
        this.outer = outer;
        this.result = result;
    }

    @Override
    public void run() {
        if (result == null) {
            outer.outer.operation.notifyError(new NVSLError(NVSLError.Reason.NO_RESULT));
        } else {
            outer.outer.operation.notifyResult(result);
        }
    }
}
