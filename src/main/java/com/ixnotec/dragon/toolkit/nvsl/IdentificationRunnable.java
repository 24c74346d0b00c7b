package com.ixnotec.dragon.toolkit.nvsl;

import java.util.List;

/**
 * Runs an identification against voiceprint files, or a language detection when there are none.
 */
class IdentificationRunnable implements Runnable {
    final NVSLIdentifierBase.VoiceprintOperation operation;
    /** The voiceprint files to identify from; null for a language detection. */
    final List<String> voiceprints;
    final IdentifyParam param;

    IdentificationRunnable(final NVSLIdentifierBase.VoiceprintOperation operation, final List<String> voiceprints,
            final IdentifyParam param) {
        this.operation = operation;
        this.voiceprints = voiceprints;
        this.param = param;
    }

    @Override
    public void run() {
        final IdentificationListener audioListener = new IdentificationListener(this);
        final IdentificationResultListener resultListener = new IdentificationResultListener(this);
        // A partial result comes every partialResultTimerMs of audio; multi-ident looks for up to
        // maxResults speakers and refines their segments.
        final boolean started;
        if (voiceprints == null) {
            started = operation.identifier.nativeNvsl.startLanguageDetection(param.getPartialResultTimerMs(),
                    audioListener, resultListener);
        } else {
            started = operation.identifier.nativeNvsl.startIdentification(voiceprints,
                    param.isMultiIdent() ? param.getMaxResults() : 1, param.getPartialResultTimerMs(),
                    param.isMultiIdent(), 0, audioListener, resultListener);
        }
        // The run is over: after a final result this report is dropped.
        final int reason = started ? NVSLError.Reason.NO_RESULT : NVSLError.Reason.CANT_START;
        operation.identifier.handler.post(new Runnable() {
            @Override
            public void run() {
                operation.notifyError(new NVSLError(reason));
            }
        });
    }
}
