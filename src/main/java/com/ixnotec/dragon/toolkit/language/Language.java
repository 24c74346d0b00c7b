package com.ixnotec.dragon.toolkit.language;

import com.ixnotec.dragon.toolkit.elvis.ElvisLanguage;
import com.ixnotec.dragon.toolkit.util.internal.EqualityUtils;
import com.ixnotec.dragon.toolkit.vocalizer.VocalizerLanguage;
import com.ixnotec.dragon.toolkit.vocon.VoconLanguage;

import java.util.Locale;

/**
 * Represents a language code inside the toolkit. This defines a language between the 
 * different SDKs.
 * 
 * @see Languages
 */
public class Language {

	/**
	 * The Elvis, Vocalizer and Vocon values may each be null. The cloud language is dereferenced
	 * directly in equals and hashCode, so it must be non-null.
	 */
	private final ElvisLanguage elvisLanguage;
	private final VocalizerLanguage vocalizerLanguage;
	private final VoconLanguage voconLanguage;
	private final String cloudLanguage;
	private final String displayName;

	/**
	 * Package-private, so only code in this package can create instances.
	 */
	Language(ElvisLanguage elvisLang, VocalizerLanguage vocLang, VoconLanguage vcnLanguage, String cloudLang, String displayName) {
		this.elvisLanguage = elvisLang;
		this.vocalizerLanguage = vocLang;
		this.voconLanguage = vcnLanguage;
		this.cloudLanguage = cloudLang;
		this.displayName = displayName;
	}
	
	/**
	 * Returns the language represented in the Elvis SDK
	 */
	public ElvisLanguage getElvisLanguage() {
		return elvisLanguage;
	}

	/**
	 * Retrieves the language represented in the Vocalizer SDK. This can return null.
	 */
	public VocalizerLanguage getVocalizerLanguage() {
		return vocalizerLanguage;
	}
	
	/**
	 * Retrieves the language represented in the Vocon SDK. This can return null.
	 */
	public VoconLanguage getVoconLanguage() {
		return voconLanguage;
	}
	
	/**
	 * Retrieves the language represented in the cloud services.
	 */
	public String getCloudLanguage() {
		return cloudLanguage;
	}

	/**
	 * Return the language used in resource sets and dynamic temp data identifiers.
	 */
	public String getGrammarLanguage() {
		// The grammar language is the cloud language string, so lookups by either one resolve the
		// same way.
		return cloudLanguage;
	}
	
	/**
	 * Returns the resource set / dynamic identification string associated with the current locale
	 * @param currentLocale The locale for which to fetch the grammar language
	 * @return The grammar language string
	 */
	public static String getGrammarLanguage(Locale currentLocale) {
		if (currentLocale == null)
			return null;
		String lang = currentLocale.getLanguage();
		String country = currentLocale.getCountry();

		// An unset language or country comes back from Locale as an empty string. The length check
		// rejects that, and also 3-letter codes. Example: Locale("en", "US") gives "eng-USA".
		if (lang == null || country == null || lang.length() != 2 || country.length() != 2) {
			// invalid data
			return null;
		}

		// look for the 3-character language code
		String ret = "";
		// An unlisted language returns null before the country is examined.
		if (lang.equals("de")) {
			ret += "deu";
		} else if (lang.equals("en")) {
			ret += "eng";
		} else if (lang.equals("es")) {
			ret += "spa";
		} else if (lang.equals("fr")) {
			ret += "fra";
		} else if (lang.equals("it")) {
			ret += "ita";
		} else if (lang.equals("ja")) {
			ret += "jpn";
		} else if (lang.equals("ko")) {
			ret += "kor";
		} else if (lang.equals("zh")) {
			// For Chinese, countries CT, GD and HK select "yue" and any other country selects
			// "cmn". Example: zh_HK gives "yue-CHN", and zh_TW gives "cmn-TWN".
			if (country.equals("CT") || country.equals("GD") || country.equals("HK")) {
				ret += "yue";
			} else {
				ret += "cmn";
			}
		} else if (lang.equals("tr")) {
			ret += "tur";
		} else if (lang.equals("no")) {
			ret += "nor";
		} else if (lang.equals("sv")) {
			ret += "swe";
		} else if (lang.equals("pl")) {
			ret += "pol";
		} else if (lang.equals("pt")) {
			ret += "por";
		} else if (lang.equals("fi")) {
			ret += "fin";
		} else if (lang.equals("da")) {
			ret += "dan";
		} else if (lang.equals("nl")) {
			ret += "nld";
		} else if (lang.equals("uk")) {
			ret += "ukr";
		} else if (lang.equals("el")) {
			ret += "ell";
		} else if (lang.equals("ru")) {
			ret += "rus";
		} else {
			return null;
		}
		// Every non-null result has the form "lll-CCC", 7 characters long.
		ret += "-";

		// look for the 3-character country code
		if (country.equals("CA")) {
			ret += "CAN";
		} else if (country.equals("CN")) {
			ret += "CHN";
		} else if (country.equals("DE")) {
			ret += "DEU";
		} else if (country.equals("ES")) {
			ret += "ESP";
		} else if (country.equals("FR")) {
			ret += "FRA";
		} else if (country.equals("GB")) {
			ret += "GBR";
		} else if (country.equals("IT")) {
			ret += "ITA";
		} else if (country.equals("JP")) {
			ret += "JPN";
		} else if (country.equals("KR")) {
			ret += "KOR";
		} else if (country.equals("TW")) {
			ret += "TWN";
		} else if (country.equals("US")) {
			// Spanish in the US maps to "spa-XLA", while English in the US gives "eng-USA".
			if (lang.equals("es")) {
				ret += "XLA";
			} else {
				ret += "USA";
			}

		} else if (country.equals("TR")) {
			ret += "TUR";
		} else if (country.equals("NO")) {
			ret += "NOR";
		} else if (country.equals("SE")) {
			ret += "SWE";
		} else if (country.equals("AU")) {
			ret += "AUS";
		} else if (country.equals("PL")) {
			ret += "POL";
		} else if (country.equals("BR")) {
			ret += "BRA";
		} else if (country.equals("PT")) {
			ret += "PRT";
		} else if (country.equals("FI")) {
			ret += "FIN";
		} else if (country.equals("DK")) {
			ret += "DNK";
		} else if (country.equals("NL")) {
			ret += "NLD";
		} else if (country.equals("UA")) {
			ret += "UKR";
		} else if (country.equals("GR")) {
			ret += "GRC";
		} else if (country.equals("RU")) {
			ret += "RUS";
		} else if (country.equals("CT") || country.equals("GD")) {
			ret += "CHS";
		} else if (country.equals("HK")) {
			ret += "CHN";
		} else {
			// An unlisted country returns null even for a known language, e.g. en_IE. Language and
			// country are not cross-checked, so fr_JP still gives "fra-JPN".
			return null;
		}
		return ret;
	}

	/**
	 * Returns the readable name for this language. 
	 */
	@Override
	public final String toString() {
		return displayName;
	}

	/**
	 * The display name is ignored, so two instances that differ only in their name are equal.
	 */
	@Override
	public final boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (!(other instanceof Language)) {
			return false;
		}

		Language otherLang = (Language) other;

		if (!this.cloudLanguage.equals(otherLang.cloudLanguage))
			return false;
		if (!EqualityUtils.areEqual(this.elvisLanguage, otherLang.elvisLanguage))
			return false;
		if (!EqualityUtils.areEqual(this.vocalizerLanguage, otherLang.vocalizerLanguage))
			return false;
		if (!EqualityUtils.areEqual(this.voconLanguage, otherLang.voconLanguage))
			return false;

		return true;
	}

	@Override
	public final int hashCode() {
		// Sums the hashes of the same fields equals compares, with null components adding 0, so
		// equal objects hash equally.
		int ret = cloudLanguage.hashCode();
		ret += (elvisLanguage == null) ? 0 : elvisLanguage.hashCode();
		ret += (vocalizerLanguage == null) ? 0 : vocalizerLanguage.hashCode();
		ret += (voconLanguage == null) ? 0 : voconLanguage.hashCode();
		return ret;
	}
}
