/*
 * Represents one language by a name, which serves as its identity, and a description, which
 * toString shows. Equality compares only names, and toJSON writes only the name. createFromJSON
 * reads the name back by searching VoconLanguages.ALL_LANGUAGES and returns the matching shared
 * instance, so decoding never makes a new object.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple representation of a language supported by Vocon recognizer.
 */
public class VoconLanguage implements JSONCompliant {

    public final String name;
    public final String description;

    VoconLanguage(final String name, final String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public final String toString() {
        return this.description;
    }

    @Override
    public final boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof VoconLanguage)) {
            return false;
        }
        // The description is ignored here, so two languages with equal names but different
        // descriptions are equal.
        if (!((VoconLanguage) o).name.equals(this.name)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        assert (false) : "hashCode not designed";
        return -1;
    }

    @Override
    public JSONObject toJSON() {
        CompliantJSONObject json = new CompliantJSONObject();
        json.putValue("name", this.name);
        return json;
    }

    public static VoconLanguage createFromJSON(final JSONObject encodedLanguage) throws JSONException {
        final String name = encodedLanguage.getString("name");
        for (VoconLanguage lang : VoconLanguages.ALL_LANGUAGES) {
            if (lang.name.equals(name)) {
                return lang;
            }
        }
        // Reached when no listed language has the name; it throws instead of returning null.
        throw new JSONException("Invalid language name: " + name);
    }
}
