/*
 * Adapts the native engine's callbacks for a normal recognition started by
 * StartRecognitionRunnable. Events arrive on the engine's thread and are posted as runnables to
 * the recognizer's handler, where the task state lives. The two audio queries are answered
 * directly on the engine thread from the task's chunk queue, and hasAudio may block there.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

final class RecognitionEngineListener implements NativeVocon.RecognitionListener {

    final StartRecognitionRunnable starter;

    RecognitionEngineListener(StartRecognitionRunnable starter) {
        this.starter = starter;
    }

    /**
     * Called by the engine on its own thread; everything reported goes through the recognizer's
     * handler.
     */
    private void post(Runnable runnable) {
        starter.task.recognizer.handler.post(runnable);
    }

    /**
     * Follows a stop(true), which calls stopRecognition; the posted runnable ends the task with
     * CANCELED unless it has already ended.
     */
    public final void onCanceled() {
        post(new RecognitionCanceledRunnable(this));
    }

    public final void onStartAudioPull() {
    }

    public final void onStopAudioPull() {
        // Only the source is disconnected here: a recognition ends through its results or an
        // error, not through the end of audio pulling.
        post(new DisconnectAudioRunnable(this));
    }

    public final boolean onHasAudioChunk() {
        // Blocks the engine thread until a chunk is queued or the audio has ended; false tells the
        // engine no more audio will come.
        return starter.task.hasAudio();
    }

    public final AudioChunk onGetAudioChunk(int count) {
        // The requested count is not used: each call hands over at most one queued chunk, or null
        // if the queue is empty.
        return starter.task.nextChunk();
    }

    public final void onStartOfSpeech() {
        post(new VoconRecognizer2.RecognitionTask.Speech(starter.task, true));
    }

    public final void onEndOfSpeech() {
        post(new VoconRecognizer2.RecognitionTask.Speech(starter.task, false));
    }

    public final void onRecognitionResult(String result) {
        // Each result goes through an Outcome, which counts down the task's pending results.
        post(new VoconRecognizer2.RecognitionTask.Outcome(starter.task, null, result));
    }

    public final void onSignalUpdate(int level) {
        post(new RecognitionSignalUpdateRunnable(this, level));
    }

    public final void onSignalWarning(int warning) {
        post(new RecognitionSignalWarningRunnable(this, warning));
    }
}
