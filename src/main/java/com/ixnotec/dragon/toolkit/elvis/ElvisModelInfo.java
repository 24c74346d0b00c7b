package com.ixnotec.dragon.toolkit.elvis;

/**
 * A class used to represent information about a model used by Elvis.
 */
public final class ElvisModelInfo
{
    /**
     * The language of this model.
     */
    public final ElvisLanguage language;
    
    /**
     * The quality of this model.
     */
    public final String quality;
    
    /**
     * The frequency of this model in Hz.
     */
    public final int frequencyHz;
    
    ElvisModelInfo(ElvisLanguage language, String quality, int frequencyHz) 
    {
        this.language = language;
        this.quality = quality;
        this.frequencyHz = frequencyHz;
    }
    
    /**
     * Returns a string representing all of the parts of this model in the format "[language], [quality], [frequencyHz]Hz"
     */
    @Override
    public final String toString()
    {
        // The language part is its description, so a 16000 Hz model prints as "<description>,
        // <quality>, 16000Hz".
        return language.toString() + ", " + quality + ", " + frequencyHz + "Hz";
    }
}
