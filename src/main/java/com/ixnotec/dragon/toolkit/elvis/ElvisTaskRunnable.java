/*
 * Ends a recognition task on the handler's thread. It aborts or stops the engine, fetches a result
 * if one is wanted, then commits (batch) or ends the audio stream (streaming). Afterwards it calls
 * onTaskDone and, unless stopping silently, posts onDone to the listener.
 */
package com.ixnotec.dragon.toolkit.elvis;

final class ElvisTaskRunnable implements Runnable {

    final AbstractElvis.Task task;
    final boolean stop;

    ElvisTaskRunnable(final AbstractElvis.Task task, final boolean stop) {
        this.task = task;
        this.stop = stop;
    }

    @Override
    public final void run() {
        // A feed runnable that already reached end of speech sets finished, so the session is not
        // stopped a second time.
        if (task.finished) return;

        // Stop the recording session.
        boolean stopped = false;
        if (task.aborted) {
            stopped = this.task.elvis.engine.abort();
        } else if (task.batch) {
            // Batch mode has no listening session to stop, so it counts as stopped.
            stopped = true;
        } else {
            stopped = this.task.elvis.engine.stopListening(this.stop);
        }

        // Set before the result is fetched so that any feed runnable still queued returns at once.
        task.finished = true;

        // Get the recognition result.
        ElvisResult result = null;
        // An aborted or failed stop, or a silent stop, yields a null result.
        if (!this.stop && stopped) {
            result = task.batch ? this.task.elvis.engine.getResult() : this.task.elvis.engine.recognize(task.grammar);
        }

        // Commit in batch mode, otherwise end the audio stream.
        final ElvisEngine engine = this.task.elvis.engine;
        if (task.batch) {
            // A failed commit discards the result, so the listener receives null.
            if (!engine.commit()) {
                result = null;
            }
        } else {
            engine.endAudio();
        }

        // We're done!
        this.task.elvis.onTaskDone();
        if (this.stop) return; // no need to tell client we've completed
                               // that task
        final ElvisResult finalResult = result;
        this.task.elvis.handler.post(new Runnable() {
            @Override
            public final void run() {
                task.elvis.listener.onDone(task, finalResult, null);
            }
        });
    }
}
