package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

final class VoconRecognizer2$RecognitionTask$4$1 implements NativeVocon.RecognitionListener {

    final VoconRecognizer2$RecognitionTask$4 outer;

    VoconRecognizer2$RecognitionTask$4$1(VoconRecognizer2$RecognitionTask$4 parent) {
        outer = parent;
    }

    private void post(Runnable delivery) {
        outer.outer.outer.handler.post(new VoconRecognizer2.RecognitionTask.Outcome(outer.outer, delivery, null));
    }

    /**
     * The listener may be null: the task then ends without telling anyone.
     */
    public final void onCanceled() {
        post(outer.listener != null ? new VoconRecognizer2$RecognitionTask$4$1$1(this) : null);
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
        post(outer.listener != null ? new VoconRecognizer2$RecognitionTask$4$1$2(this, wakeup) : null);
    }

    public final void onSignalUpdate(int level) {
    }

    public final void onSignalWarning(int warning) {
    }
}
