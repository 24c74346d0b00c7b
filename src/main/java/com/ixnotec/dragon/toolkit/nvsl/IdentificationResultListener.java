/*
 * Converts native identification results with the identifier's manager on the calling thread, then
 * posts the finished NVSLResult to the identifier's handler for delivery.
 */
package com.ixnotec.dragon.toolkit.nvsl;

class IdentificationResultListener implements NativeNVSL.NVSLResultListener {
    final IdentificationRunnable outer;

    IdentificationResultListener(final IdentificationRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void onIdentificationResult(final ResultJni nvslResults) {
        final NVSLResult results = nvslResults.createNVSLResult(outer.operation.identifier.manager);
        outer.operation.identifier.handler.post(new IdentificationResultRunnable(this, results));
    }
}
