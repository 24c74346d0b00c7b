package com.ixnotec.dragon.toolkit.vocalizer;

/**
 * One installed Vocalizer model, as reported by the native getVocalizerModels(FileManager, List)
 * call, which creates these objects and adds them to the list.
 */
final class VocalizerModelJni {
    final String language;
    final String voice;
    /** "male" or "female" */
    final String gender;
    /** kHz code, as in Vocalizer.Frequencies */
    final int frequency;
    /** model or quality name */
    final String model;

    VocalizerModelJni(String language, String voice, String gender, int frequency, String model) {
        this.language = language;
        this.voice = voice;
        this.gender = gender;
        this.frequency = frequency;
        this.model = model;
    }
}
