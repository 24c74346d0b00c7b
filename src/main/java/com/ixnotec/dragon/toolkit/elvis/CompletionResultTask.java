/*
 * Reports on the listener handler how a task ended, using the recognition or adaptation result
 * handed over with its RecognitionCompletionTask.
 */
package com.ixnotec.dragon.toolkit.elvis;

/**
 * Delivers the end of a task to its listener: the recognition result (or NO_RESULT), the
 * adaptation result, or NO_RESULT for a wake-up that detected nothing.
 */
final class CompletionResultTask implements Runnable
{
    final RecognitionCompletionTask completion;
    final ElvisAdaptationResult adaptationResult;
    final ElvisResult result;

    CompletionResultTask(RecognitionCompletionTask completion, ElvisAdaptationResult adaptationResult, ElvisResult result)
    {
        this.completion = completion;
        this.adaptationResult = adaptationResult;
        this.result = result;
    }

    @Override
    public final void run()
    {
        ElvisRecognizerBase.RecognitionTask task = this.completion.task;
        // An adaptation always gets an answer, false when no result came.
        if (task.kind == ElvisRecognizerBase.TaskKind.ADAPTATION)
        {
            task.base.notifyAdaptation(task.adaptationListener,
                    this.adaptationResult != null ? this.adaptationResult : new ElvisAdaptationResult(false, null));
        }
        else if (task.resultListener != null && task.kind != ElvisRecognizerBase.TaskKind.ENDPOINTING)
        {
            // A missing result gives NO_RESULT to recognition always, and to wake-up only if no
            // result was posted earlier.
            if (this.result != null)
                task.resultListener.onResult(this.result);
            else if (task.kind == ElvisRecognizerBase.TaskKind.RECOGNITION || !task.resultPosted)
                task.resultListener.onError(new ElvisError(ElvisError.Reason.NO_RESULT));
        }
    }
}
