/*
 * Combines the interpreted Elvis and cloud recognitions of one hybrid run on the TaskRunner and
 * reports the outcome. compute builds a HybridRecognitionResult from both recognitions, the
 * combiner and the state's update list, and turns an InterpretException into a
 * HybridRecognitionError. onComputed delivers it only if the captured run is still the
 * recognizer's current one.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import android.util.Pair;

import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.util.internal.TaskRunner;

/**
 * compute builds the combined result and onComputed reports it. Exactly one of the pair's two entries
 * is non-null.
 */
final class HybridResultTask extends TaskRunner.Task {
    /**
     * Clearing impl.state before calling the listener leaves the recognizer idle, so a later
     * stopRecognition or cancel does nothing to this finished run.
     */
    @Override
    public final void onComputed(Object value) {
        Pair result = (Pair) value;
        // Ignore result if we're not in the same recognition anymore
        if (state == impl.state) {
            impl.state = null;
            if (result.first != null) {
                listener.onResult((HybridRecognitionResult) result.first);
            } else {
                listener.onError((HybridRecognitionError) result.second);
            }

            return;
        }
    }

    @Override
    public final Object compute() {
        return this.buildResult();
    }

    /**
     * Either recognition may be null: the cloud error path passes no remote recognition, and
     * end-pointing-only runs have no local one.
     */
    private Pair<HybridRecognitionResult, HybridRecognitionError> buildResult() {
        Object result = null;
        HybridRecognitionError error = null;

        try {
            result = new HybridRecognitionResult(localRecognition, remoteRecognition, combiner, state.updateRequiredList);
        } catch (InterpretException e) {
            error = new HybridRecognitionError();
            error.setCloudException(e);
            error.setElvisException(e);
        }

        return new Pair(result, error);
    }

    /**
     * The captured state identifies the run that queued this task; onComputed compares it by
     * identity with impl.state.
     */
    HybridResultTask(HybridRecognizerImpl impl, InterpretedRecognition localRecognition, InterpretedRecognition remoteRecognition, InterpretedRecognitionCombiner combiner, HybridRecognizerImpl.RecognitionState state, HybridRecognizer.Listener listener) {
        super();
        this.impl = impl;
        this.localRecognition = localRecognition;
        this.remoteRecognition = remoteRecognition;
        this.combiner = combiner;
        this.state = state;
        this.listener = listener;
    }

    final HybridRecognizerImpl impl;
    final InterpretedRecognition localRecognition;
    final InterpretedRecognition remoteRecognition;
    final InterpretedRecognitionCombiner combiner;
    final HybridRecognizerImpl.RecognitionState state;
    final HybridRecognizer.Listener listener;
}
