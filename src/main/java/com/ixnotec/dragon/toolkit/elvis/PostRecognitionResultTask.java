/*
 * Hands an ElvisResult to the owning task's result listener; the delivery is dropped when a
 * different task has become current or no listener is set.
 */
package com.ixnotec.dragon.toolkit.elvis;

final class PostRecognitionResultTask implements Runnable
{
    final ElvisResult result;
    final RecognitionTaskCallback owner;

    PostRecognitionResultTask(RecognitionTaskCallback owner, ElvisResult result)
    {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run()
    {
        if(owner.task.base.currentTask != owner.task)
        {
            return;
        }
        
        if(owner.task.resultListener != null)
            owner.task.resultListener.onResult(result);
    }
}
