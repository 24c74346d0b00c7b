/*
 * Connects the native engine's recognition callbacks for one wakeup start to the recognizer that
 * started it. Audio is pulled from the starter's task, and a cancel or a result is posted to the
 * recognizer's handler. Speech, signal and audio-pull notices are ignored.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

final class WakeupEngineListener implements NativeVocon.RecognitionListener {

    final StartWakeupRunnable starter;

    WakeupEngineListener(StartWakeupRunnable starter) {
        this.starter = starter;
    }

    /**
     * Every delivery, even a null one, is wrapped with its task in an Outcome and run on the
     * recognizer's handler rather than on the thread that called this listener.
     */
    private void post(Runnable delivery) {
        starter.task.recognizer.handler.post(new VoconRecognizer2.RecognitionTask.Outcome(starter.task, delivery, null));
    }

    /**
     * The listener may be null: the task then ends without telling anyone.
     */
    public final void onCanceled() {
        post(starter.listener != null ? new WakeupCanceledRunnable(this) : null);
    }

    public final void onStartAudioPull() {
    }

    public final void onStopAudioPull() {
    }

    public final boolean onHasAudioChunk() {
        return starter.task.hasAudio();
    }

    /**
     * The requested count is ignored; each call takes the task's next chunk.
     */
    public final AudioChunk onGetAudioChunk(int count) {
        return starter.task.nextChunk();
    }

    public final void onStartOfSpeech() {
    }

    public final void onEndOfSpeech() {
    }

    public final void onRecognitionResult(String result) {
        // The result is built even when no listener will hear it.
        final VoconResult wakeup = starter.task.wakeupResult(result);
        post(starter.listener != null ? new WakeupResultRunnable(this, wakeup) : null);
    }

    public final void onSignalUpdate(int level) {
    }

    public final void onSignalWarning(int warning) {
    }
}
