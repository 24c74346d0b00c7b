package com.ixnotec.dragon.toolkit.nvsl;

/**
 * The audio information that native code fills and passes to
 * {@link NativeNVSL.NVSLAudioListener#onSignalUpdate(AudioInfoJni)}.
 */
class AudioInfoJni {
    final float processedAudio;
    final float processedSpeech;
    final float totalAudioDuration;
    final float speechLevel;
    final float saturationLevel;
    final float snr;
    /** The {@link NVSLError.Reason} the audio check found against the config's limits, 0 if none. */
    final int checkResult;

    AudioInfoJni(float processedAudio, float processedSpeech, float totalAudioDuration, float speechLevel,
            float saturationLevel, float snr, int checkResult) {
        this.processedAudio = processedAudio;
        this.processedSpeech = processedSpeech;
        this.totalAudioDuration = totalAudioDuration;
        this.speechLevel = speechLevel;
        this.saturationLevel = saturationLevel;
        this.snr = snr;
        this.checkResult = checkResult;
    }

    NVSLAudioInfo toAudioInfo() {
        NVSLAudioInfo info = new NVSLAudioInfo();
        info.processedAudio = processedAudio;
        info.processedSpeech = processedSpeech;
        info.totalAudioDuration = totalAudioDuration;
        info.speechLevel = speechLevel;
        info.saturationLevel = saturationLevel;
        info.snr = snr;
        return info;
    }
}
