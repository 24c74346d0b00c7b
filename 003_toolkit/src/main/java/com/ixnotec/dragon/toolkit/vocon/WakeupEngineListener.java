package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

final class WakeupEngineListener implements NativeVocon.RecognitionListener {

    final StartWakeupRunnable outer;

    WakeupEngineListener(StartWakeupRunnable parent) {
        outer = parent;
    }

    private void post(Runnable delivery) {
        outer.outer.outer.handler.post(new VoconRecognizer2.RecognitionTask.Outcome(outer.outer, delivery, null));
    }

    /**
     * The listener may be null: the task then ends without telling anyone.
     */
    public final void onCanceled() {
        post(outer.listener != null ? new WakeupCanceledRunnable(this) : null);
    }

    public final void onStartAudioPull() {
    }

    public final void onStopAudioPull() {
    }

    public final boolean onHasAudioChunk() {
        return outer.outer.hasAudio();
    }

    public final AudioChunk onGetAudioChunk(int count) {
        return outer.outer.nextChunk();
    }

    public final void onStartOfSpeech() {
    }

    public final void onEndOfSpeech() {
    }

    public final void onRecognitionResult(String result) {
        final VoconResult wakeup = outer.outer.wakeupResult(result);
        post(outer.listener != null ? new WakeupResultRunnable(this, wakeup) : null);
    }

    public final void onSignalUpdate(int level) {
    }

    public final void onSignalWarning(int warning) {
    }
}
