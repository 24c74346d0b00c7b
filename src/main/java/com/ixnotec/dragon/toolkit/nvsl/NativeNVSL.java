/*
 * Declares the operations of the native voiceprint engine: create and destroy an instance, then
 * start enrollment, adaptation, identification, language detection, consistency checks or audio
 * checks. Each start call takes an audio listener through which the engine pulls audio and reports
 * signal updates. Identification and language detection also take a result listener.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

import java.util.List;

interface NativeNVSL {
    public interface NVSLAudioListener {

        public abstract void onStartAudioPull(String audioSource);

        public abstract void onStopAudioPull(String audioSource);

        /**
         * Asked for the next chunk of audio; maxSamples is the most samples the caller can take.
         */
        public abstract AudioChunk onGetAudioChunk(int maxSamples);

        public abstract void onCanceled();

        public abstract void onSignalUpdate(AudioInfoJni audioInfo);

    }

    /**
     * Receives identification and language detection results.
     */
    public interface NVSLResultListener {

        public abstract void onIdentificationResult(ResultJni result);
    }

    // initialize/create NVSL
    public boolean create(NVSLConfig config);

    // destroy/delete NVSL
    public void destroy();

    // start enrolling voiceprint
    public boolean startEnrollment(String voiceprintName, List<String> audioFileNames, int noiseOption,
            NVSLAudioListener audioListener);

    // start adapting voiceprint
    public boolean startAdaptation(String inputVoiceprintName, String outputVoiceprintName, int timeout,
            NVSLAudioListener listener);

    // start identifying with multiple voiceprints
    public boolean startIdentification(List<String> voiceprintNames, int numSpeakers, int maxAudioDurationMS,
            boolean refineSegments, int noiseOption, NVSLAudioListener listener, NVSLResultListener result

    );

    // start detecting languages
    public boolean startLanguageDetection(int audioDurationMS, NVSLAudioListener listener, NVSLResultListener result);

    // Enable the verbose logging for debugging purpose
    public void setVerboseLogging(boolean enable);

    // cancel the current operation
    public void cancel();

    // check the consistency of multiple audios
    public boolean startConsistencyCheck(List<String> audioFileNames, int timeout, NVSLAudioListener audioListener);

    /**
     * Starts a check of incoming audio with the given timeout and filter value.
     */
    public boolean startAudioCheck(int timeout, int audionFilter, NVSLAudioListener audioListener);

}
