/*
 * Describes one voice by its name, display text and owning language. Equality, hashing and the
 * JSON form use only the name. createFromJSON resolves a name back to a shared voice through
 * findByName.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

public final class VocalizerVoice implements JSONCompliant {
    public final String description;
    public final VocalizerLanguage language;
    public final String name;

    VocalizerVoice(String name, String description, VocalizerLanguage language) {
        this.name = name;
        this.description = description;
        this.language = language;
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
        if (!(o instanceof VocalizerVoice)) {
            return false;
        }
        // The comparison is case-sensitive and ignores the language, so two voices with the same
        // name in different languages compare equal.
        return this.name.equals(((VocalizerVoice) o).name);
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

    public static VocalizerVoice createFromJSON(JSONObject json) throws JSONException {
        String name = json.getString("name");
        VocalizerVoice voice = findByName(name);
        if (voice != null) {
            return voice;
        }
        throw new JSONException("Invalid voice name: " + name);
    }

    /**
     * A linear scan of VocalizerVoices.ALL_VOICES that ignores case and returns the first match or
     * null. For example, "Allison" matches an entry named "allison", and a null name matches
     * nothing because equalsIgnoreCase(null) is false.
     */
    static VocalizerVoice findByName(String name) {
        for (VocalizerVoice voice : VocalizerVoices.ALL_VOICES) {
            if (voice.name.equalsIgnoreCase(name)) {
                return voice;
            }
        }
        return null;
    }
}
