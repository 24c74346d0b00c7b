/*
 * Holds one immutable voice model description: its voice, its sample rate in kHz and its model
 * string. toString() renders it as "<voice>, 22KHz, <model>".
 */
package com.ixnotec.dragon.toolkit.vocalizer;

public final class VocalizerModelInfo {
    public final VocalizerVoice voice;
    public final int frequencyKhz;
    public final String model;

    VocalizerModelInfo(VocalizerVoice voice, int frequencyKhz, String model) {
        this.voice = voice;
        this.frequencyKhz = frequencyKhz;
        this.model = model;
    }

    @Override
    public final String toString() {
        return this.voice.toString() + ", " + this.frequencyKhz + "KHz, " + this.model;
    }
}
