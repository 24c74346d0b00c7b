package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.util.Logger;

/**
 * Starts audio check.
 */
class AudioCheckRunnable implements Runnable {

    @Override
    public void run() {
        // setup the audio check
        final AudioCheckListener myAudioCheckListener = new AudioCheckListener(this);
        
        //Perform audio checking
        boolean audioCheckStart = operation.identifier.nativeNvsl.startAudioCheck(
                audioSource.getAudioType().frequency, mode,
                myAudioCheckListener);

        // Notify the voiceprint listeners and return on failure and treat audioCheck as failed
        if (!audioCheckStart || operation.errorCode > 0) {
            // Reached when the check failed to start or a positive errorCode was already set; the
            // recorded file is deleted before reporting.
            operation.identifier.fileManager.delete(audioPath);
            operation.identifier.handler.post(new AudioCheckErrorRunnable(this));
            return;
        }

        // Enforce Audio Segments upperlimit and then notify the voiceprint
        // listeners and treat audioCheck as failed.
        if (voiceprint.getNumOfAudioSegFiles() >= voiceprint.getMaxAudioSegNum()) {
            // The segment limit is checked only after the check starts; at count >= max, e.g. 5 of
            // 5, the file is deleted and MAX_AUDIO_NUM posted.
            final String errmsg = "Registered audio files in voiceprint: " +
                  voiceprint.getVoiceTag() + " are full";
            Logger.error(this, errmsg);

            operation.identifier.fileManager.delete(audioPath);
            operation.identifier.handler.post(new AudioCheckFullRunnable(this));
            return;
        }

        // all is okay. It will be callbacked.
        operation.identifier.handler.post(new AudioCheckSuccessRunnable(this));
    }

    final AudioSource audioSource;
    final int mode;
    final String audioPath;
    final NVSLVoiceprint voiceprint;
    final NVSLIdentifierBase.VoiceprintListener listener;
    final NVSLIdentifierBase.VoiceprintOperation operation;

    AudioCheckRunnable(final NVSLIdentifierBase.VoiceprintOperation operation, final AudioSource source, final String audioPath, final NVSLVoiceprint voiceprint, final NVSLIdentifierBase.VoiceprintListener listener) {
        this.operation = operation;
        this.audioSource = source;
        // Mode is always 1 and is passed to the native audio check unchanged.
        this.mode = 1;
        this.audioPath = audioPath;
        this.voiceprint = voiceprint;
        this.listener = listener;
    }
}//Runnable for audio Check
