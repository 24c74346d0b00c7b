package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the consistency check.
 */
class ConsistencyCheckRunnable implements Runnable {

    @Override
    public void run() {
        // Setup the Consistency Check
        final ConsistencyCheckListener myConsistencyCheckListener = new ConsistencyCheckListener(this);

        // At most two files are compared: the newest stored segment, if any, then the new
        // recording. With 3 stored segments, that is index 2 plus audioPath.
        final List<String> audioURIs = new ArrayList<String>();
        int idx = voiceprint.getNumOfAudioSegFiles();
        if (idx > 0) {
            audioURIs.add(voiceprint.getAudioSegFile(idx - 1));
        }
        audioURIs.add(audioPath);

        final boolean consistencyCheckStart = operation.identifier.nativeNvsl.startConsistencyCheck(
                audioURIs, voiceprint.audioType.frequency,
                myConsistencyCheckListener);

        // Notify the voiceprint listeners and return on failure and treat consistency check as failed
        if (!consistencyCheckStart) {
            Logger.error(this, "Unable to start audio consistency check.");
            // On a failed start the new recording is deleted here and AUDIO_INCONSISTENT is posted
            // to the handler.
            operation.identifier.fileManager.delete(audioPath);
            operation.identifier.handler.post(new Runnable() {
                @Override
                public void run() {
                    operation.notifyError(new NVSLError(NVSLError.Reason.AUDIO_INCONSISTENT));
                }
            });
            return;
        }

        // consistency check is okay. It will be callbacked.
        operation.identifier.handler.post(new Runnable() {
            @Override
            public void run() {
                // Done is posted as soon as the native check starts; a null listener skips the
                // callback.
                if (null != listener) {
                    listener.onConsistencyCheckDone(voiceprint, audioPath);
                }
            }
        });
    }

    final protected NVSLVoiceprint voiceprint;
    final protected String audioPath;
    final protected NVSLIdentifierBase.VoiceprintListener listener;
    final protected NVSLIdentifierBase.VoiceprintOperation operation;

    ConsistencyCheckRunnable(final NVSLIdentifierBase.VoiceprintOperation operation, final NVSLVoiceprint voiceprint, final String audioPath,
                             final NVSLIdentifierBase.VoiceprintListener listener) {
        this.operation = operation;
        this.voiceprint = voiceprint;
        this.audioPath = audioPath;
        this.listener = listener;
    }

}//Runnable for Consistency check
