package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

final class VoconRecognizer2$RecognitionTask$1$1 implements NativeVocon.RecognitionListener {

    final VoconRecognizer2$RecognitionTask$1 outer;

    VoconRecognizer2$RecognitionTask$1$1(VoconRecognizer2$RecognitionTask$1 parent) {
        outer = parent;
    }

    /**
     * Called by the engine on its own thread; everything reported goes through the recognizer's
     * handler.
     */
    private void post(Runnable runnable) {
        outer.outer.outer.handler.post(runnable);
    }

    public final void onCanceled() {
        post(new VoconRecognizer2$RecognitionTask$1$1$4(this));
    }

    public final void onStartAudioPull() {
    }

    public final void onStopAudioPull() {
        post(new VoconRecognizer2$RecognitionTask$1$1$1(this));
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
        post(new VoconRecognizer2.RecognitionTask.Outcome(outer.outer, null, result));
    }

    public final void onSignalUpdate(int level) {
        post(new VoconRecognizer2$RecognitionTask$1$1$2(this, level));
    }

    public final void onSignalWarning(int warning) {
        post(new VoconRecognizer2$RecognitionTask$1$1$3(this, warning));
    }
}
