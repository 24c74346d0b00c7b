package com.ixnotec.dragon.toolkit.recognizer.vocon;

import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.recognizer.NMTLanguage;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

/**
 * Used to specify the configuration of a Vocon recognizer, either by a language and context id or, for foreign
 * language recognition, by the {@link #VoconConfig(String, String)} constructor with a primary acoustic model for
 * the native language and a secondary acoustic model for the foreign language.
 */

public class VoconConfig
{
    /**
     * The language constructors set languageName and contextId. The file constructor sets only the
     * model file names, leaving languageName null and contextId 0.
     */
    private String languageName;
    private int contextId;
    private String acModFileName;
    private String secondaryFileName;

    /**
     * The foreign language configuration constructor.
     * 
     * @param acModFileName
     *            - The primary acoustic model filename for the native language. Must not be null.
     * @param secondaryAcModFileName
     *            - The secondary acoustic model filename for the (foreign) language of interest.
     */
    public VoconConfig(String acModFileName, String secondaryAcModFileName)
    {
        Checker.checkNotNull("acModFileName", acModFileName);
        this.acModFileName = acModFileName;
        // The secondary model may be null; only the primary is checked.
        this.secondaryFileName = secondaryAcModFileName;
    }

    /**
     * Specifies the recognizer configuration by language and context id.
     * 
     * @param language
     *            - The Vocon language to recognize. Must not be null.
     * @param contextId
     *            - The context id that selects which context to use.
     */
    public VoconConfig(NMTLanguage language, int contextId)
    {
        Checker.checkNotNull("language", language);
        this.languageName = language.name;
        this.contextId = contextId;
        this.acModFileName = null;
        this.secondaryFileName = null;
    }

    /**
     * Specifies the recognizer configuration by language and context id.
     * 
     * @param language
     *            - The language to recognize; its Vocon language is used. Must not be null.
     * @param contextId
     *            - The context id that selects which context to use.
     */
    public VoconConfig(Language language, int contextId)
    {
        Checker.checkNotNull("language", language);
        // getVoconLanguage() must not return null, or this line throws.
        this.languageName = language.getVoconLanguage().name;
        this.contextId = contextId;
        this.acModFileName = null;
        this.secondaryFileName = null;
    }

    /**
     * Null when the config was built from a language.
     */
    final String getAcModFileName()
    {
        return acModFileName;
    }

    final String getSecondaryFileName()
    {
        return secondaryFileName;
    }

    final String getLanguageName()
    {
        return languageName;
    }

    final int getContextId()
    {
        return contextId;
    }
}
