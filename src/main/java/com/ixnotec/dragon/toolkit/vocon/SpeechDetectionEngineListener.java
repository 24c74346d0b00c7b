/*
 * Adapts the native engine's callbacks for a speech detection run started by
 * StartSpeechDetectionRunnable. Engine-thread events are posted to the recognizer's handler, while
 * audio queries are answered on the engine thread from the task's chunk queue. Recognition results
 * are ignored; the end of audio pulling posts an Outcome with no json, which finishes the task
 * without calling any result listener.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

final class SpeechDetectionEngineListener implements NativeVocon.RecognitionListener {

    final StartSpeechDetectionRunnable starter;

    SpeechDetectionEngineListener(StartSpeechDetectionRunnable starter) {
        this.starter = starter;
    }

    private void post(Runnable runnable) {
        starter.task.recognizer.handler.post(runnable);
    }

    public final void onCanceled() {
        post(new SpeechDetectionCanceledRunnable(this));
    }

    public final void onStartAudioPull() {
    }

    /**
     * Speech detection has no result: the engine stopping to take audio ends it.
     */
    public final void onStopAudioPull() {
        // With a null delivery and null json, Outcome only finishes the task.
        post(new VoconRecognizer2.RecognitionTask.Outcome(starter.task, null, null));
    }

    public final boolean onHasAudioChunk() {
        return starter.task.hasAudio();
    }

    public final AudioChunk onGetAudioChunk(int count) {
        // The requested count is not used; one queued chunk or null is returned per call.
        return starter.task.nextChunk();
    }

    public final void onStartOfSpeech() {
        post(new VoconRecognizer2.RecognitionTask.Speech(starter.task, true));
    }

    public final void onEndOfSpeech() {
        post(new VoconRecognizer2.RecognitionTask.Speech(starter.task, false));
    }

    /**
     * Left empty: a speech detection task delivers no recognition result.
     */
    public final void onRecognitionResult(String result) {
    }

    public final void onSignalUpdate(int level) {
        post(new SpeechDetectionSignalUpdateRunnable(this, level));
    }

    public final void onSignalWarning(int warning) {
        post(new SpeechDetectionSignalWarningRunnable(this, warning));
    }
}
