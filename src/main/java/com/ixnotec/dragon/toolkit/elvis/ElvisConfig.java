package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration that specifies which compiled language/acoustic model data and the recognition parameters to use.
 * 
 * Use this constructor with a default recognition mode:<br>
 * <code>public ElvisConfig(ElvisLanguage language, int samplingRate)</code><br>
 * <p>
 * Use this constructor with a specific recognition mode:<br>
 * <code>public ElvisConfig(ElvisLanguage language, String quality, int samplingRate)</code>
 * <p>
 * Use this constructor to load a binary configuration file:<br>
 * <code>public ElvisConfig(String binFile)</code><br>
 */
public final class ElvisConfig implements JSONCompliant
{
    /**
     * Language/acoustic model to use.
     */
    final String language;

    /**
     * Name of the recognition mode to use.
     */
    final String quality;

    /**
     * Sample rate of the acoustic model to use in Hz.
     */
    final int samplingRate;
    
    /**
     * Name of the binary configuration file to load.
     */
    final String binFile;

    /**
     * Create an ElvisConfig that loads a binary configuration file.
     * @param binFile Name of the binary configuration file to load.
     */
    public ElvisConfig(String binFile)
    {
        // In binary-file mode the language and quality are null and the sampling rate is 0.
        Checker.checkString("binfile", binFile);
        language = null;
        quality = null;
        samplingRate = 0;
        this.binFile = binFile;
    }

    /**
     * Create an ElvisConfig that loads the default language/acoustic model using the default recognition mode.
     * @param samplingRate Sampling rate to use in Hz.
     */
    public ElvisConfig(int samplingRate)
    {
        // "unspecified" is the quality value used when no recognition mode is given.
        this(ElvisLanguages.UNSPECIFIED, "unspecified", samplingRate);
    }

    /**
     * Create an ElvisConfig that loads the given language/acoustic model using the default recognition mode.
     * @param language Language to load.
     * @param samplingRate Sampling rate to use in Hz.
     */
    public ElvisConfig(ElvisLanguage language, int samplingRate)
    {
        this(language, "unspecified", samplingRate);
    }

    /**
     * Create an ElvisConfig that loads the given language/acoustic model using the given recognition mode.
     * 
     * @param language Language to load.
     * @param quality Name of the recognition mode to use.
     * @param samplingRate Sampling rate to use in Hz.
     */
    public ElvisConfig(ElvisLanguage language, String quality, int samplingRate)
    {
        Checker.checkNotNull("language", language);
        Checker.checkNotNull("quality", quality);
        this.language = language.name;
        this.quality = quality;
        this.samplingRate = samplingRate;
        binFile = null;
    }

    /**
     * Create an ElvisConfig that loads the given language/acoustic model using the default recognition mode.
     * @param language Language to load.
     * @param samplingRate Sampling rate to use in Hz.
     */
    public ElvisConfig(Language language, int samplingRate)
    {
        this(language, "unspecified", samplingRate);
    }

    /**
     * Create an ElvisConfig that loads the given language/acoustic model using the given recognition mode.
     * 
     * @param language Language to load.
     * @param quality Name of the recognition mode to use.
     * @param samplingRate Sampling rate to use in Hz.
     */
    public ElvisConfig(Language language, String quality, int samplingRate)
    {
        Checker.checkNotNull("language", language);
        Checker.checkNotNull("quality", quality);
        // Only the name of the mapped ElvisLanguage is stored, so a config built from a Language
        // matches one built from that ElvisLanguage.
        this.language = language.getElvisLanguage().name;
        this.quality = quality;
        this.samplingRate = samplingRate;
        binFile = null;
    }

    // inner constructor for createFromJSON()
    private ElvisConfig(String language, String quality, int samplingRate)
    {
        this.language = language;
        this.samplingRate = samplingRate;
        this.quality = quality;
        binFile = null;
    }
    
    public final JSONObject toJSON()
    {
        CompliantJSONObject json = new CompliantJSONObject();
        if(language != null)
        {
            json.tryPut("language", language);
            json.tryPut("quality", quality);
            json.tryPut("sampling_rate", samplingRate);
        }
        else
        {
            json.tryPut("binfile", binFile);
        }
        return json;
    }
    
    public static ElvisConfig createFromJSON(JSONObject json) throws JSONException
    {
        // A missing "binfile" key yields null here, which selects the language form. In that form
        // "language", "quality" and "sampling_rate" are all required, and a missing key throws
        // JSONException.
        String binFile = json.optString("binfile", null);
        if(binFile != null)
        {
            return new ElvisConfig(binFile);
        }
        else
        {
        
            String language = json.getString("language");
            String quality = json.getString("quality");
            int samplingRate = json.getInt("sampling_rate");
            return new ElvisConfig(language, quality, samplingRate);
        }
    }

}
