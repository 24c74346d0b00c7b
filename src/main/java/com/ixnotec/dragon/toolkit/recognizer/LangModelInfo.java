/*
 * Holds an immutable pairing of an NMTLanguage and a sample frequency in hertz; toString gives
 * e.g. "German, 16000Hz" from the language description.
 */
package com.ixnotec.dragon.toolkit.recognizer;

public final class LangModelInfo {
    
    public final NMTLanguage language;
    public final int frequencyHz;
    
    public LangModelInfo(NMTLanguage language, int frequencyHz) {
        this.language = language;
        this.frequencyHz = frequencyHz;
    }
    
    @Override
    public final String toString() {
        return (language.toString() + ", " + frequencyHz + "Hz");
    }

}
