/*
 * Stores a language given as a plain string together with a sample rate, exposed through read-only
 * getters with no checks.
 */
package com.ixnotec.dragon.toolkit.recognizer;

public class NativeModelInfo {

    private final String language;
    private final int sampleRate;

    public NativeModelInfo(String language, int sampleRate) {
        this.language = language;
        this.sampleRate = sampleRate;
    }

    public String getLanguage() {
        return language;
    }

    public int getSampleRate() {
        return sampleRate;
    }

}
