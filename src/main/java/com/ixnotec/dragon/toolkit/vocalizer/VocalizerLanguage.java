/*
 * Describes one speech language by its code and display text, and owns the voices built for it.
 * Equality and hashing use only the code, and the JSON form holds just the code. createFromJSON
 * resolves that code back to the shared instance in LanguageRegistry.ALL_LANGUAGES.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

public final class VocalizerLanguage implements JSONCompliant {
    public final String description;
    public final String name;
    public final VocalizerVoice[] voices;

    private static VocalizerVoice[] createVoices(String[] names, String[] descriptions, VocalizerLanguage language) {
        VocalizerVoice[] result = new VocalizerVoice[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = new VocalizerVoice(names[i], descriptions[i], language);
        }
        return result;
    }

    /**
     * name and description are assigned before this is handed to createVoices, so the voices
     * receive a language whose code and description are already set.
     */
    VocalizerLanguage(String name, String description, String[] names, String[] descriptions) {
        this.name = name;
        this.description = description;
        this.voices = createVoices(names, descriptions, this);
    }

    @Override
    public final String toString() {
        return this.description;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof VocalizerLanguage)) {
            return false;
        }
        return this.name.equals(((VocalizerLanguage) o).name);
    }

    @Override
    public final int hashCode() {
        return this.name.hashCode();
    }

    public final JSONObject toJSON() {
        CompliantJSONObject options = new CompliantJSONObject();
        options.putSafe("name", this.name);
        return options;
    }

    /**
     * Example: {"name":"enu"} returns the UNITED_STATES_ENGLISH instance itself. An unknown code
     * throws JSONException, and a missing key throws from getString.
     */
    public static VocalizerLanguage createFromJSON(JSONObject json) throws JSONException {
        String name = json.getString("name");
        for (VocalizerLanguage language : LanguageRegistry.ALL_LANGUAGES) {
            if (language.name.equals(name)) {
                return language;
            }
        }
        throw new JSONException("Invalid language name: " + name);
    }
}
