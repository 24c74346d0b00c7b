package com.ixnotec.dragon.toolkit.vocon;

final class VoconRecognizer2$RecognitionTask$5 implements Runnable {

    final VoconRecognizer2.RecognitionTask task;

    VoconRecognizer2$RecognitionTask$5(VoconRecognizer2.RecognitionTask recognitionTask) {
        task = recognitionTask;
    }

    /**
     * The task is stopped first, and only then is CANT_START reported.
     */
    public final void run() {
        task.stop(true);
        VoconRecognizer2.RecognitionTask.reportError(task, new VoconError(VoconError.Reason.CANT_START));
    }
}
