package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds configuration information to be used for Vocon initialization.
 */
public class VoconConfig implements JSONCompliant {
    /**
     * The path to an ACMod file, or null if a language is used.
     */
    final String acmodFile;
    /**
     * Set only together with acmodFile; both are null when the config is built from a language.
     */
    final String clcFile;

    /**
     * Non-null only in language mode; toJSON uses it to choose which keys to write.
     */
    final String language;
    /**
     * 0 in file mode, -1 when a language is given without a size.
     */
    final int size;
    final String domain;

    /**
     * Used to initialize the service using unmarshaled VOCON files.
     *
     * @param acmodFile The path to an AcMod file (.amo)
     * @param clcFile   The path to a countmap file (.clc)
     */
    public VoconConfig(final String acmodFile, final String clcFile) {
        Checker.checkStringArg("acmodfile", acmodFile);
        Checker.checkStringArg("clcfile", clcFile);

        this.acmodFile = acmodFile;
        this.clcFile = clcFile;

        this.language = null;
        this.size = 0;
        this.domain = null;
    }

    /**
     * Used to initialize the service with a language.
     *
     * @param language a {@link VoconLanguage} to define the language
     */
    public VoconConfig(final VoconLanguage language) {
        // Delegates with size -1 and domain "unspecified"; toJSON writes both out as given.
        this(language, -1, "unspecified");
    }

    /**
     * Used to initialize the service with a language.
     *
     * @param language a {@link Language} to define the language
     */
    public VoconConfig(final Language language) {
        this(language, -1, "unspecified");
    }

    /**
     * Used to initialize the service with a language.
     *
     * @param language a {@code VoconLanguage} to define the language
     * @param size     an {@code int} to define the size of the model in KiB
     * @param domain   a {@code string} to define the domain
     */
    @Deprecated
    public VoconConfig(final VoconLanguage language, final int size, final String domain) {
        Checker.checkArg("language", language);
        Checker.checkStringArg("domain", domain);

        this.acmodFile = null;
        this.clcFile = null;

        // Only the name is kept, so a JSON round trip rebuilds the config from that string.
        this.language = language.name;
        this.size = size;
        this.domain = domain;
    }

    /**
     * Used to initialize the service with a language.
     *
     * @param language a {@code Language} to define the language
     * @param size     an {@code int} to define the size of the model in KiB
     * @param domain   a {@code string} to define the domain
     */
    @Deprecated
    public VoconConfig(final Language language, final int size, final String domain) {
        Checker.checkArg("language", language);
        Checker.checkStringArg("domain", domain);

        this.acmodFile = null;
        this.clcFile = null;

        this.language = language.getVoconLanguage().name;
        this.size = size;
        this.domain = domain;
    }

    /**
     * Creates an instance from the given language infos
     * @param language The language string, matching a VoconLanguage.name
     * @param size The size of the model
     * @param domain The domain of the model
     */
    private VoconConfig(final String language, final int size, final String domain) {
        // Performs no argument checks; createFromJSON passes values straight from the JSON.
        this.acmodFile = null;
        this.clcFile = null;

        this.language = language;
        this.size = size;
        this.domain = domain;
    }

    @Override
    public JSONObject toJSON() {
        final CompliantJSONObject json = new CompliantJSONObject();

        if (this.language != null) {
            json.putValue("language", this.language);
            json.putValue("size", this.size);
            json.putValue("domain", this.domain);
        } else {
            json.putValue("acmodfile", this.acmodFile);
            json.putValue("clcfile", this.clcFile);
        }

        return json;
    }

    public static VoconConfig createFromJSON(final JSONObject encodedConfig) throws JSONException {
        // optString with a null default yields null when the key is absent.
        final String acmodFile = encodedConfig.optString("acmodfile", null);
        final String clcFile = encodedConfig.optString("clcfile", null);

        // Unless both file keys are present, the language keys are required, and getString or
        // getInt throws JSONException when one is missing.
        if (acmodFile == null || clcFile == null) {
            return new VoconConfig(encodedConfig.getString("language"),
                                   encodedConfig.getInt("size"),
                                   encodedConfig.getString("domain"));
        } else {
            return new VoconConfig(acmodFile, clcFile);
        }
    }
}
