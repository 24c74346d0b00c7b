/*
 * Ends a recognition, adaptation, endpointing or wakeup task: it stops or checks the engine,
 * gathers a result or adaptation result, then releases the engine or reloads the model. It
 * finishes the task on the base and, unless cancelled, posts a CompletionResultTask to the
 * handler.
 */
package com.ixnotec.dragon.toolkit.elvis;

final class RecognitionCompletionTask implements Runnable
{
    final boolean cancelled;
    final ElvisRecognizerBase.RecognitionTask task;

    RecognitionCompletionTask(ElvisRecognizerBase.RecognitionTask task, boolean cancelled)
    {
        this.task = task;
        this.cancelled = cancelled;
    }

    @Override
    public final void run()
    {
        // The done flag turns repeat runs into no-ops, so a second completion for the same task
        // does nothing.
        if(this.task.done)
        {
            // this task has already completed
            return;
        }

        boolean success = true;
        // Any other kind, such as WAKEUP, keeps success true.
        if(this.task.kind == ElvisRecognizerBase.TaskKind.RECOGNITION || this.task.kind == ElvisRecognizerBase.TaskKind.ADAPTATION)
        {
            success = this.task.base.impl.stopAdaptation(this.cancelled);
        }
        else if(this.task.kind == ElvisRecognizerBase.TaskKind.ENDPOINTING)
        {
            success = this.task.base.impl.isInitialized();
        }

        this.task.done = true;
        ElvisResult result = null;
        ElvisAdaptationResult adaptationResult = null;

        if(!this.cancelled && success && this.task.kind == ElvisRecognizerBase.TaskKind.RECOGNITION)
        {
            result = this.task.base.impl.recognize(this.task.grammar);
        }
        
        if (this.task.kind == ElvisRecognizerBase.TaskKind.WAKEUP)
        {
            this.task.base.impl.loadModel(this.task.base.grammarId);
        }
        else
        {
            if(!this.cancelled && success && this.task.kind == ElvisRecognizerBase.TaskKind.ADAPTATION)
            {
                adaptationResult = this.task.base.impl.getAdaptationResult();
                // When a recheck is needed and the grammar cannot be set active again, the
                // successful result is replaced by a failed one that keeps its logging.
                if(adaptationResult != null && adaptationResult.getStatus() && this.task.needsRecheck)
                {
                    if(!this.task.base.impl.setGrammarActive(this.task.base.grammarId, false))
                    {
                        adaptationResult = new ElvisAdaptationResult(false, adaptationResult.getMiscLogging());
                    }
                }
            }
            
            this.task.base.impl.release();
        }
        
        this.task.base.finishTask();

        if(this.cancelled)
            return;
        
        this.task.base.handler.post(new CompletionResultTask(this, adaptationResult, result));
    }
}
