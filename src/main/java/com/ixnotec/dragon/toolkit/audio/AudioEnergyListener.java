package com.ixnotec.dragon.toolkit.audio;

/**
 * Receives the energy level of the audio passing by.
 */
public interface AudioEnergyListener {
    /**
     * @param level energy level of the last chunk
     * @param isSpeech whether the level is above the speech threshold
     */
    void onEnergyLevelAvailable(float level, boolean isSpeech);
}
