/*
 * Feeds one task's audio to the native recognizer across two threads. chunksAvailable drains the
 * source on the signalling thread and posts the batch to the worker handler. On the worker, feed
 * passes each chunk to the recognizer and reads back its status code. Listener notifications go
 * out through the base's other handler. feed reads and sets the task's done, speechStarted,
 * speechEnded and resultPosted flags. It ends the task by running a RecognitionCompletionTask
 * inline, while sourceClosed posts the same completion to the worker.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.util.ArrayList;

/**
 * The audio sink of one task: takes the source's chunks, feeds them to the engine on the worker
 * and posts what the engine reports (speech start and end, energy, results) to the listeners.
 */
final class RecognitionTaskCallback extends AudioSink<AudioChunk>
{
    final ElvisRecognizerBase.RecognitionTask task;
    /**
     * Makes detach call disconnectAudioSource at most once after each attach.
     */
    private boolean attached;

    RecognitionTaskCallback(ElvisRecognizerBase.RecognitionTask task)
    {
        this.task = task;
    }

    final void attach(AudioSource<AudioChunk> source)
    {
        connectAudioSource(source);
        this.attached = true;
    }

    final void detach()
    {
        if (this.attached)
        {
            this.attached = false;
            disconnectAudioSource();
        }
    }

    @Override
    public void chunksAvailable(AudioSource<AudioChunk> source)
    {
        // The source is emptied here, on the signalling thread, and the worker only sees this
        // private list.
        final ArrayList<AudioChunk> chunks = new ArrayList<AudioChunk>();
        while (!source.isEmptyForSink(this))
            chunks.add(source.getAudioChunkForSink(this));
        this.task.base.workerHandler.post(new Runnable() {
            @Override
            public void run()
            {
                for (AudioChunk chunk : chunks)
                    feed(chunk);
            }
        });
    }

    @Override
    public void framesDropped(AudioSource<AudioChunk> source)
    {
        Logger.warn(this, "Audio frames dropped.");
    }

    @Override
    public void sourceClosed(AudioSource<AudioChunk> source)
    {
        // No more audio: the task ends as if listening had been stopped.
        this.task.base.workerHandler.post(new RecognitionCompletionTask(this.task, false));
    }

    /** Worker thread. */
    final void feed(AudioChunk chunk)
    {
        // Once the task is done, any chunks still queued on the worker are dropped.
        if (this.task.done)
            return;
        ElvisRecognizer2 impl = this.task.base.impl;
        int status;
        // The task kind picks the native call. Wake-up passes the chunk's end timestamp,
        // endpointing uses processAudio, and any other kind uses plain feedAudio.
        if (this.task.kind == ElvisRecognizerBase.TaskKind.WAKEUP)
            status = impl.feedAudioAt(chunk.audioShorts, chunk.audioEndTimestamp);
        else if (this.task.kind == ElvisRecognizerBase.TaskKind.ENDPOINTING)
            status = impl.processAudio(chunk.audioShorts);
        else
            status = impl.feedAudio(chunk.audioShorts);

        boolean end = false;
        if (this.task.kind == ElvisRecognizerBase.TaskKind.WAKEUP)
        {
            // 2: phrase detected, 3: command started, 4: command ended, 5: no command.
            ElvisResult result = status >= 2 && status <= 5 ? impl.getResult(this.task.commandMode) : null;
            if (result != null)
            {
                // Outside command mode, the first result ends the task. In command mode, statuses
                // 2 and 3 post an intermediate result and 4 or 5 a final one. For example, command
                // mode with status 3 gives end false and a PostRecognitionResultTask.
                end = !this.task.commandMode || status >= 4;
                this.task.resultPosted = true;
                this.task.base.handler.post(end ? new PostFinalResultTask(this, result) : new PostRecognitionResultTask(this, result));
            }
        }
        else
        {
            // 1: speech, 2: end of speech, 3: engine error.
            if ((status == 1 || status == 2) && !this.task.speechStarted)
            {
                // A status 2 with no earlier 1 still marks speech as started, so the start is
                // reported before the end.
                this.task.speechStarted = true;
                if (this.task.reportStartOfSpeech)
                    postSpeech(true);
            }
            if (status == 2 && !this.task.speechEnded)
            {
                this.task.speechEnded = true;
                postSpeech(false);
                // The task ends at end of speech only when stopAtEndOfSpeech is set, and otherwise
                // feeding goes on.
                end = this.task.stopAtEndOfSpeech;
            }
            // Status 3 ends the task whatever the speech state.
            end |= status == 3;
        }
        // Energy is posted after every fed chunk, with the recorded count and whether speech is in
        // progress, meaning started but not ended.
        if (this.task.energyListener != null)
            this.task.base.handler.post(new EnergyLevelNotifyTask(this, impl.getRecordedCount(),
                    this.task.speechStarted && !this.task.speechEnded));
        // Runs at once on the worker instead of being posted behind other queued work.
        if (end)
            new RecognitionCompletionTask(this.task, false).run();
    }

    private void postSpeech(final boolean start)
    {
        if (this.task.speechListener == null)
            return;
        this.task.base.handler.post(new Runnable() {
            @Override
            public void run()
            {
                // A notification that runs after another task has become current is dropped.
                if (task.base.currentTask != task)
                    return;
                if (start)
                    task.speechListener.onStartOfSpeech();
                else
                    task.speechListener.onEndOfSpeech();
            }
        });
    }
}
