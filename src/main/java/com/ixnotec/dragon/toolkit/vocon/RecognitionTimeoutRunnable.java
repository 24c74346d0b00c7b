package com.ixnotec.dragon.toolkit.vocon;

final class RecognitionTimeoutRunnable implements Runnable {

    final VoconRecognizer2.RecognitionTask task;

    RecognitionTimeoutRunnable(VoconRecognizer2.RecognitionTask recognitionTask) {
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
