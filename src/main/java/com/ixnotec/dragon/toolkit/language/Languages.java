package com.ixnotec.dragon.toolkit.language;

import com.ixnotec.dragon.toolkit.elvis.ElvisLanguage;
import com.ixnotec.dragon.toolkit.vocalizer.VocalizerLanguage;
import com.ixnotec.dragon.toolkit.vocon.VoconLanguage;

/**
 * Each lookup scans ALL_LANGUAGES in order and returns the first match, so the earliest entry wins
 * when two share a key. No match returns null; an engine language that is null in a Language
 * never matches.
 */
public class Languages extends LanguageSpecs {

	/**
	 * Returns a Language object for a given ElvisLanguage.
	 * @param elvisLang The ElvisLanguage object to look for.
	 * @return The Language object for the given ElvisLanguage if it exists
	 * in the toolkit, and null otherwise.
	 */
	public static Language lookupFromElvisLanguage(ElvisLanguage elvisLang) {
		for (Language code : ALL_LANGUAGES) {
			if (code.getElvisLanguage() != null && code.getElvisLanguage().equals(elvisLang)) {
				return code;
			}
		}
		return null;
	}

	/**
	 * Returns a Language object for a given VocalizerLanguage.
	 * @param vocLang The VocalizerLanguage object to look for.
	 * @return The Language object for the given VocalizerLanguage if it
	 * exists in the toolkit, and null otherwise.
	 */
	public static Language lookupFromVocalizerLanguage(VocalizerLanguage vocLang) {
		for (Language code : ALL_LANGUAGES) {
			if (code.getVocalizerLanguage() != null && code.getVocalizerLanguage().equals(vocLang)) {
				return code;
			}
		}
		return null;
	}

	/**
	 * Returns a Language object for a given VoconLanguage.
	 * @param vocLang The VoconLanguage object to look for.
	 * @return The Language object for the given VoconLanguage if it
	 * exists in the toolkit, and null otherwise.
	 */
	public static Language lookupFromVoconLanguage(VoconLanguage vocLang) {
		for (Language code : ALL_LANGUAGES) {
			if (code.getVoconLanguage() != null && code.getVoconLanguage().equals(vocLang)) {
				return code;
			}
		}
		return null;
	}

	/**
	 * Returns a Language object for a given cloud language String.
	 * @param cloudLang The cloud language code to look up.
	 * @return The Language object for the given cloud language string
	 * if it exists in the toolkit, and null otherwise.
	 */
	public static Language lookupFromCloudLanguage(String cloudLang) {
		for (Language code : ALL_LANGUAGES) {
			// The comparison is case-sensitive. A null argument matches nothing, because
			// String.equals(null) is false.
			if (code.getCloudLanguage().equals(cloudLang)) {
				return code;
			}
		}
		return null;
	}


	/**
	 * Returns a Language object for a given resource set language.
	 * @param rsLang The resource set language code to look up.
	 * @return The Language object for the given resource set language string
	 * if it exists in the toolkit, and null otherwise.
	 */
	public static Language lookupFromGrammarLanguage(String rsLang) {
		for (Language code : ALL_LANGUAGES) {
			// The grammar language is the cloud language, so this returns the same result as
			// lookupFromCloudLanguage for the same string.
			if (code.getGrammarLanguage().equals(rsLang)) {
				return code;
			}
		}
		return null;
	}
}
