package com.ixnotec.dragon.toolkit.audio;

/**
 * Told when speech starts and ends in an audio stream.
 */
public interface SpeechDetectionListener {
    void onStartOfSpeech();

    void onEndOfSpeech();
}
