package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.util.Logger;

import java.io.File;

/**
 * Starts enrollment or adaption of a voiceprint.
 */
class EnrollmentRunnable implements Runnable {

    @Override
    public void run() {
        // A null or empty config set name schedules the audio segments for deletion through the
        // manager.
        if (null == voiceprint.getConfigSetName() || voiceprint.getConfigSetName().equals("")) {
            voiceprint.scheduleAudioSegDeletion(operation.identifier.fileManager);
        }

        // A voiceprint that has a file keeps its name. A new one is named in its group's folder (the
        // last group created when it has none), e.g. "g1/" + name; the name is set once the
        // session has written the file.
        fileName = voiceprint.getVpFileName();
        if (null == fileName || fileName.length() == 0) {
            final String groupId = (null != voiceprint.groupId) ? voiceprint.groupId
                    : (null == operation.identifier.group) ? null : operation.identifier.group.getGroupId();
            fileName = ((null == groupId) ? "" : groupId + File.separator) + voiceprint.makeVpFileName();
        }
        EnrollmentListener myEnrollmentListener = new EnrollmentListener(this);
        boolean enrollStarted = false;
        if (adapt) {
            //Just adapt with the newly added audio segment
            String newAudioFile = voiceprint.getAudioSegFile(voiceprint.getNumOfAudioSegFiles() - 1);
            // Adaption uses only the newest segment at index count minus one, so at least one
            // segment must exist. EnrollmentListener replays it when the native side pulls audio.
            enrollStarted = operation.identifier.nativeNvsl.startAdaptation(fileName, fileName, voiceprint.audioType.frequency, myEnrollmentListener);
        } else {
            //Process all the audio segment files
            enrollStarted = operation.identifier.nativeNvsl.startEnrollment(fileName, voiceprint
                    .getAudioSegFiles(), voiceprint.audioType.frequency, myEnrollmentListener);
        }

        // Notify the voiceprint listeners on failure and return
        if (!enrollStarted) {
            Logger.error(this, "Unable to start enrollment/adaption.");
            operation.identifier.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Start-failure cleanup runs on the handler: remove the segment at
                    // currentPath, finish the operation, then report CANT_START.
                    voiceprint.removeAudioSegFile(operation.identifier.fileManager, operation.currentPath);
                    operation.finish(true);
                    operation.notifyError(new NVSLError(NVSLError.Reason.CANT_START));
                }
            });
            return;
        }

        // Enrollment started
        operation.identifier.handler.post(new EnrollmentStartedRunnable(this));
    }

    final NVSLVoiceprint voiceprint;
    String fileName;
    final boolean adapt;
    final NVSLIdentifierBase.VoiceprintOperation operation;

    EnrollmentRunnable(final NVSLIdentifierBase.VoiceprintOperation operation, final NVSLVoiceprint voiceprint, final boolean adapt) {
        this.operation = operation;
        this.voiceprint = voiceprint;
        this.adapt = adapt;
    }
}//Runnable for enrollment and adaption
