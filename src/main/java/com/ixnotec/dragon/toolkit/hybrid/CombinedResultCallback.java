/*
 * Merges one session's local and cloud interpretations through an InterpretedRecognitionCombiner
 * as a TaskRunner task and passes the outcome to the listener given by VoconCloudHybridRecognizer.
 * compute calls buildResult, which returns a pair holding either a HybridRecognitionResult or a
 * HybridRecognitionError. onComputed takes that pair and delivers it only if its session is still
 * the recognizer's current one, clearing the recognizer's shared fields first. Either
 * interpretation may be null when its side failed; the recognizer's error handlers pass null for
 * the missing side.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import android.util.Pair;

import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.util.internal.TaskRunner;

/**
 * Task that merges the local and cloud interpretations of one session through the combiner.
 * compute produces a result/error pair, and onComputed delivers it if the session is still
 * current.
 */
final class CombinedResultCallback extends TaskRunner.Task {
    final InterpretedRecognition cloudRecognition;
    final InterpretedRecognition localRecognition;
    /**
     * Compared by identity with outer.currentSession in onComputed; its updateRequiredList is read
     * when compute runs, not when this task is built.
     */
    final VoconCloudHybridRecognizer.RecognitionState session;
    final InterpretedRecognitionCombiner combiner;
    final HybridRecognizer.Listener listener;
    /**
     * Recognizer whose package-visible fields currentSession, combinedPending and cloudTransaction
     * this task reads and clears.
     */
    final VoconCloudHybridRecognizer outer;

    CombinedResultCallback(VoconCloudHybridRecognizer outer, InterpretedRecognition localRecognition, InterpretedRecognition cloudRecognition,
                           InterpretedRecognitionCombiner combiner, VoconCloudHybridRecognizer.RecognitionState session, HybridRecognizer.Listener listener) {
        this.outer = outer;
        this.localRecognition = localRecognition;
        this.cloudRecognition = cloudRecognition;
        this.combiner = combiner;
        this.session = session;
        this.listener = listener;
    }

    private Pair<HybridRecognitionResult, HybridRecognitionError> buildResult() {
        Pair<HybridRecognitionResult, HybridRecognitionError> resultPair;
        HybridRecognitionResult compositeRecogResult;
        try {
            // The constructor does the combining and may throw InterpretException, which turns the
            // whole outcome into an error.
            compositeRecogResult = new HybridRecognitionResult(this.localRecognition, this.cloudRecognition, this.combiner, this.session.updateRequiredList);
            resultPair = new Pair<HybridRecognitionResult, HybridRecognitionError>(compositeRecogResult, null);
        } catch (InterpretException interpretException) {
            HybridRecognitionError hybridRecogError = new HybridRecognitionError();
            hybridRecogError.setCloudInterpretException(interpretException);
            hybridRecogError.setLocalInterpretException(interpretException);
            // Exactly one slot of the pair is non-null: the result on success, the error on
            // failure.
            resultPair = new Pair<HybridRecognitionResult, HybridRecognitionError>(null, hybridRecogError);
        }
        return resultPair;
    }

    @Override
    public final Object compute() {
        return buildResult();
    }

    @Override
    public final void onComputed(Object resultObj) {
        Pair<HybridRecognitionResult, HybridRecognitionError> compositePair;
        // Cast back to the pair type that compute returned.
        compositePair = (Pair<HybridRecognitionResult, HybridRecognitionError>) resultObj;
        // A stale session delivers nothing and leaves the flag to a newer session's combination:
        // cancel() has already reported it and cleared the flag.
        if (this.session == this.outer.currentSession) {
            // Shared state is cleared before the listener runs, so a listener that starts a new
            // recognition from inside onResult or onError does not have that new session wiped
            // afterwards.
            this.outer.combinedPending = false;
            this.outer.currentSession = null;
            this.outer.cloudTransaction = null;
            if (compositePair.first != null) {
                this.listener.onResult(compositePair.first);
            } else {
                this.listener.onError(compositePair.second);
            }
        }
    }
}
