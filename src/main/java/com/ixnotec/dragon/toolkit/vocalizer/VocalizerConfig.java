/*
 * Holds the settings used to load the engine: a language code, an optional voice name, a sample
 * rate in kHz and a gender, where 0 means unspecified for the last two. Constructors pass their
 * arguments to Checker, together with the condition that rates and genders match the
 * Vocalizer.Frequencies and Vocalizer.Genders values. toJSON and createFromJSON convert the
 * settings to and from a JSON object with the keys language, voice, frequency and gender.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

public final class VocalizerConfig implements JSONCompliant {
    final String language;
    final int frequency;
    final int gender;
    final String voice;

    public VocalizerConfig(VocalizerLanguage language) {
        Checker.checkNotNull("language", language);
        this.language = language.name;
        this.voice = null;
        this.frequency = 0;
        this.gender = 0;
    }

    /**
     * Takes the language from the voice's own language, so the two always match; voice.language
     * must be non-null here.
     */
    public VocalizerConfig(VocalizerVoice voice) {
        Checker.checkNotNull("voice", voice);
        this.language = voice.language.name;
        this.voice = voice.name;
        this.frequency = 0;
        this.gender = 0;
    }

    public VocalizerConfig(String language) {
        Checker.checkNotNull("language", language);
        this.language = language;
        this.voice = null;
        this.frequency = 0;
        this.gender = 0;
    }

    public VocalizerConfig(String language, String voice) {
        // Both strings go to Checker in one array under a single combined label.
        Checker.checkNotNull("language and voice", new String[]{language, voice});
        this.language = language;
        this.voice = voice;
        this.frequency = 0;
        this.gender = 0;
    }

    public VocalizerConfig(String language, int freqKhz) {
        Checker.checkNotNull("language", language);
        // Example: freqKhz 44 fails this condition, while 0 keeps the rate unspecified.
        Checker.checkArg("freqKhz", "equals to one of the values from \"Vocalizer.Frequencies\" class", freqKhz == 0 || freqKhz == 8 || freqKhz == 11 || freqKhz == 16 || freqKhz == 22);
        this.language = language;
        this.voice = null;
        this.frequency = freqKhz;
        this.gender = 0;
    }

    public VocalizerConfig(String language, String voice, int freqKhz) {
        Checker.checkNotNull("language and voice", new String[]{language, voice});
        Checker.checkArg("freqKhz", "equals to one of the values from \"Vocalizer.Frequencies\" class", freqKhz == 0 || freqKhz == 8 || freqKhz == 11 || freqKhz == 16 || freqKhz == 22);
        this.language = language;
        this.voice = voice;
        this.frequency = freqKhz;
        this.gender = 0;
    }

    public VocalizerConfig(String language, String voice, int freqKhz, int gender) {
        Checker.checkNotNull("language and voice", new String[]{language, voice});
        Checker.checkArg("freqKhz", "equals to one of the values from \"Vocalizer.Frequencies\" class", freqKhz == 0 || freqKhz == 8 || freqKhz == 11 || freqKhz == 16 || freqKhz == 22);
        Checker.checkArg("gender", "equals to one of the values from \"Vocalizer.Genders\" class", gender == 0 || gender == 1 || gender == 2);
        this.language = language;
        this.voice = voice;
        this.gender = gender;
        this.frequency = freqKhz;
    }

    /**
     * Writes all four keys, including frequency and gender when they are 0; createFromJSON reads
     * those back as the same defaults.
     */
    public final JSONObject toJSON() {
        CompliantJSONObject options = new CompliantJSONObject();
        options.putSafe("language", this.language);
        options.putSafe("voice", this.voice);
        options.putSafe("frequency", Integer.valueOf(this.frequency));
        options.putSafe("gender", Integer.valueOf(this.gender));
        return options;
    }

    public static VocalizerConfig createFromJSON(JSONObject json) throws JSONException {
        // Missing numbers default to 0; for example, {"language":"enu"} passes frequency 0, gender
        // 0 and a null voice to the constructor.
        int frequency = json.optInt("frequency", 0);
        int gender = json.optInt("gender", 0);
        String language = json.optString("language", null);
        // Without a language the voice is mandatory
        return new VocalizerConfig(language, language == null ? json.getString("voice") : json.optString("voice", null), frequency, gender);
    }
}
