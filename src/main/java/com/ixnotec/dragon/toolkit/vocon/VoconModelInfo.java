package com.ixnotec.dragon.toolkit.vocon;

/**
 * Holds information about a particular model available in a {@link VoconRecognizer}.
 */
public final class VoconModelInfo {
	/** The language for this model. */
	public final VoconLanguage language;
	/** The size of this model in Kb. */
	public final int sizeKb;
	
	/** Defines the size and the language of a VOCON model. */
	VoconModelInfo(final VoconLanguage language, final int sizeKb) {
		this.language = language;
		this.sizeKb = sizeKb;
	}

    @Override
    public final String toString() {
        // Uses the language description, for example "US English" with 512 gives "US English,
        // 512Kb"; a null language throws NullPointerException.
        return language.toString() + ", " + sizeKb + "Kb";
    }
}
