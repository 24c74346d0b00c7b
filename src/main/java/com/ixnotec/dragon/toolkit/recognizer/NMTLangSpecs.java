/*
 * Keeps one shared NMTLanguage instance per supported language as static constants and gathers all
 * of them in ALL_LANGUAGES. NMTLanguage.createFromJSON scans that array to turn a stored short
 * name back into one of these instances. The class is abstract and holds only constants, so it
 * serves as a namespace rather than being created.
 */
package com.ixnotec.dragon.toolkit.recognizer;

/**
 * This class represents all the NMT languages supported by the 
 * platform.
 *
 */
public abstract class NMTLangSpecs {

	/**
	 * Each constant pairs a short name, which NMTLanguage uses alone for equality, hashing and
	 * JSON, with a description that toString shows to users.
	 */
	public static final NMTLanguage EUROPEAN_FRENCH =
		new NMTLanguage("frf", "European French");
	public static final NMTLanguage CANADIAN_FRENCH = 
		new NMTLanguage("frc", "Canadian French");
	public static final NMTLanguage FINNISH =
	    new NMTLanguage("fif", "Finnish");
	public static final NMTLanguage BRITISH_ENGLISH =
		new NMTLanguage("eng", "British English");
	public static final NMTLanguage AUSTRALIAN_ENGLISH =
	    new NMTLanguage("ena", "Australian English");
	public static final NMTLanguage UNITED_STATES_ENGLISH =
		new NMTLanguage("enu", "United States English");
	public static final NMTLanguage JAPANESE =
		new NMTLanguage("jpj", "Japanese");
	public static final NMTLanguage KOREAN =
		new NMTLanguage("kok", "Korean");
	public static final NMTLanguage EUROPEAN_SPANISH =
		new NMTLanguage("spe", "European Spanish");
	public static final NMTLanguage MEXICAN_SPANISH =
	    new NMTLanguage("spm", "Spanish Mexico");
	public static final NMTLanguage US_SPANISH =
        new NMTLanguage("spu", "US Spanish");
	public static final NMTLanguage SWEDISH = 
		new NMTLanguage("sws", "Swedish");
	public static final NMTLanguage RUSSIAN = 
		new NMTLanguage("rur", "Russian");
	public static final NMTLanguage EUROPEAN_PORTUGUESE =
		new NMTLanguage("ptp", "European Portuguese");
	public static final NMTLanguage BRAZILIAN_PORTUGUESE =
	    new NMTLanguage("ptb", "Brazilian Portuguese");
	public static final NMTLanguage POLISH = 
		new NMTLanguage("plp", "Polish");
	public static final NMTLanguage GERMAN = 
		new NMTLanguage("ged", "German");
	public static final NMTLanguage DUTCH = 
		new NMTLanguage("dun", "Dutch");
	/**
	 * All 28 short names here are distinct; reusing a name would make the two languages equal and
	 * let createFromJSON return only whichever comes first in ALL_LANGUAGES.
	 */
	public static final NMTLanguage CANTONESE_SIMPLIFIED = new NMTLanguage("cac", "Cantonese Simplified");
	public static final NMTLanguage CANTONESE_TRADITIONAL = new NMTLanguage("cah", "Cantonese Traditional");
	public static final NMTLanguage MANDARIN_TRADITIONAL = new NMTLanguage("mnt", "Mandarin Traditional");
	public static final NMTLanguage MANDARIN_SIMPLIFIED = new NMTLanguage("mnc", "Mandarin Simplified");
    public static final NMTLanguage UKRAINIAN = new NMTLanguage("uku", "Ukrainian");
    public static final NMTLanguage DANISH = new NMTLanguage("dad", "Danish");
    public static final NMTLanguage NORWEGIAN = new NMTLanguage("non", "Norwegian");
    public static final NMTLanguage ITALIAN = new NMTLanguage("iti", "Italian");
    public static final NMTLanguage GREEK = new NMTLanguage("grg", "Greek");
    public static final NMTLanguage TURKISH = new NMTLanguage("trt", "Turkish");
	
	/**
	 * All 28 constants above appear here exactly once, in an order unrelated to their declaration;
	 * lookup matches by name, so the order does not matter while names stay unique. The array must
	 * stay below the constants, since static fields initialise top to bottom and an earlier array
	 * would capture nulls. A language missing from this array cannot be read back from JSON.
	 */
	public static final NMTLanguage[] ALL_LANGUAGES = new NMTLanguage[] {
	    
	    CANTONESE_TRADITIONAL,
	    EUROPEAN_FRENCH, 
	    FINNISH, 
	    BRITISH_ENGLISH, 
	    AUSTRALIAN_ENGLISH,
	    JAPANESE,   
	    SWEDISH, 
	    RUSSIAN,
	    EUROPEAN_PORTUGUESE,
	    POLISH, 
	    GERMAN, 
	    DUTCH, MANDARIN_TRADITIONAL, CANADIAN_FRENCH,
	    US_SPANISH, UNITED_STATES_ENGLISH,
	    EUROPEAN_SPANISH, MEXICAN_SPANISH, BRAZILIAN_PORTUGUESE, UKRAINIAN,
        CANTONESE_SIMPLIFIED, DANISH, NORWEGIAN, ITALIAN, MANDARIN_SIMPLIFIED, GREEK, KOREAN, TURKISH
	};
}
