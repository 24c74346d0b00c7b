package com.ixnotec.dragon.toolkit.elvis;

/**
 * Feeds one audio buffer to the engine. Return code 2 from the engine finishes the task.
 */
final class ElvisFeedRunnable implements Runnable {

    final AbstractElvis.Task task;
    final short[] samples;

    ElvisFeedRunnable(final AbstractElvis.Task task, final short[] samples) {
        this.task = task;
        this.samples = samples;
    }

    @Override
    public final void run() {
        // Samples that arrive after the task has finished are dropped without reaching the engine.
        if (this.task.finished)return;

        // Feed the samples to the engine.
        final int feedResult = task.batch ? this.task.elvis.engine.recognizeAudio(this.samples) : this.task.elvis.engine.feedAudio(this.samples);
        // 2 signals end of speech.
        this.task.finished = feedResult == 2;

        // Get the recognition result if we have the EOS code.
        ElvisResult result = null;
        if (this.task.finished) {
            result = task.batch ? this.task.elvis.engine.getResult() : this.task.elvis.engine.recognize(task.grammar);
        }

        final ElvisEngine engine = this.task.elvis.engine;

        if (task.batch && this.task.finished) {
            // Commit once the batch task has reached end of speech.
            engine.commit();
        }

        // We're done!
        this.task.elvis.onTaskDone();
        // Code 0 posts nothing. Any other code tells the listener, with a null result unless the
        // code was 2.
        if (feedResult == 0) return; // nothing to report
        final ElvisResult finalResult = result;
        this.task.elvis.handler.post(new Runnable() {
            @Override
            public final void run() {
                task.elvis.listener.onDone(task, finalResult, null);
            }
        });
    }
}
