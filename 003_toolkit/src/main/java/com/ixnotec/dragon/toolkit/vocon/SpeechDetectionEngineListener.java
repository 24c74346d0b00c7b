package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

final class SpeechDetectionEngineListener implements NativeVocon.RecognitionListener {

    final StartSpeechDetectionRunnable outer;

    SpeechDetectionEngineListener(StartSpeechDetectionRunnable parent) {
        outer = parent;
    }

    private void post(Runnable runnable) {
        outer.outer.outer.handler.post(runnable);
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
        post(new VoconRecognizer2.RecognitionTask.Outcome(outer.outer, null, null));
    }

    public final boolean onHasAudioChunk() {
        return outer.outer.hasAudio();
    }

    public final AudioChunk onGetAudioChunk(int count) {
        return outer.outer.nextChunk();
    }

    public final void onStartOfSpeech() {
        post(new VoconRecognizer2.RecognitionTask.Speech(outer.outer, true));
    }

    public final void onEndOfSpeech() {
        post(new VoconRecognizer2.RecognitionTask.Speech(outer.outer, false));
    }

    public final void onRecognitionResult(String result) {
    }

    public final void onSignalUpdate(int level) {
        post(new SpeechDetectionSignalUpdateRunnable(this, level));
    }

    public final void onSignalWarning(int warning) {
        post(new SpeechDetectionSignalWarningRunnable(this, warning));
    }
}
