/*
 * Builds regular-expression strings for finding acoustic model and CLC data files, and reads
 * fields from matchers that used such patterns. Each builder takes a template and swaps its
 * placeholder tokens by plain text replacement: a language code and a size in KiB, or a language
 * code and a domain. The capture groups in the template stay intact. The getters then read those
 * groups by fixed index, so each getter fits only the pattern family its group number was written
 * for. The class also defines one constant per supported language, each with a three-letter code
 * and a display name, gathered into one array.
 */
package com.ixnotec.dragon.toolkit.vocon;

import java.util.regex.Matcher;

/**
 * <p>
 * The supported Vocon languages, and the file name patterns of the acoustic model and CLC data files.
 * </p>
 */

class VoconLanguages {
    
    /**
     * Example: language "enu" and size 200 give
     * acmod(\d+)_200_enu_([a-z]+)_([a-z]+)_f(\d+)(.*)\.dat, whose groups are 1 the acmod number, 2
     * the lowercase group after the language, 3 the variant, 4 the number after f and 5 the rest
     * before .dat. String.replace is literal, so the arguments go into the regex as given and any
     * regex characters in them take effect.
     */
    static String acousticModelPattern(String language, int sizeKb) {
        return VoconAcousticModelPattern.replace(LANGUAGE_VAR, language)
                                        .replace(SIZE_KB_VAR, String.valueOf(sizeKb));
    }

    /**
     * Capture groups spliced into the templates below; the order in which they appear fixes the
     * group numbers the getters read.
     */
    private final static String VariantGroup = "([a-z]+)"; 
    private final static String LanguageGroup = "([a-z]+)"; 
    private final static String SuffixGroup = "(.*)";
    private final static String ModelDirSuffixGroup = "f(\\d+)(.*)";

    /**
     * Placeholder tokens contain no regex metacharacters, so they stay plain text in the templates
     * until a builder replaces them.
     */
    private static final String LANGUAGE_VAR = "~language~";
    private static final String SIZE_KB_VAR = "~size_kb~";
    private static final String DOMAIN_VAR = "~domain~";
    /**
     * Built only from string constants, so it is a compile-time constant and fully formed whatever
     * the declaration order in the class.
     */
    private static final String VoconAcousticModelPattern = "acmod(\\d+)_" + SIZE_KB_VAR + "_" + LANGUAGE_VAR + "_" + LanguageGroup + "_" + VariantGroup + "_"
            + ModelDirSuffixGroup + "\\.dat";
    /**
     * After substitution only one capture group remains, the trailing suffix, which getSuffix
     * reads as group 1; e.g. language "enu" and domain "nav" give clc_enu_nav(.*)\.dat.
     */
    private static final String ClcPattern = "clc_" + LANGUAGE_VAR + "_" + DOMAIN_VAR + SuffixGroup + "\\.dat";
    /**
     * Group 3 is the variant in the expanded acoustic model pattern, because the size and language
     * are literals there, not groups.
     */
    static String getVariant(Matcher matcher) {
        return matcher.group(3);
    }
    /**
     * Group 2 of the expanded acoustic model pattern: the lowercase group right after the inserted
     * language code.
     */
    static String getLanguage(Matcher matcher) {
        return matcher.group(2);
    }

    static String clcPattern(String language, String domain) {
        return ClcPattern.replace(LANGUAGE_VAR, language).replace(DOMAIN_VAR, domain);

    }
    /**
     * For the listing pattern "acmod(\\d+)_(\\d+)_([a-z]{3})_([a-z]+)_([a-z]+)_f(\\d+)(.*)\\.dat":
     * group 3 is the language and group 2 the size in KiB.
     */
    static String getAcmodLanguage(Matcher matcher) {
        return matcher.group(3);
    }
    /**
     * Returns group 2, the size in KiB under the listing pattern above, as text; it is not parsed
     * to a number here.
     */
    static String getAcmodScore(Matcher matcher) {
        return matcher.group(2);
    }
    /**
     * For the listing pattern "clc_([a-z]{3})_([a-z0-9]+)(.*)\\.dat": group 1 is the language and
     * group 2 the domain.
     */
    static String getClcLanguage(Matcher matcher) {
        return matcher.group(1);
    }
    /**
     * Group 2 of the CLC listing pattern, the domain.
     */
    static String getClcName(Matcher matcher) {
        return matcher.group(2);
    }
    /**
     * Group 1; in a pattern from clcPattern this is the text between the domain and .dat.
     */
    static String getSuffix(Matcher matcher) {
        return matcher.group(1);
    }
    /**
     * Group 2 of whatever matcher is passed; which field that is depends on the pattern the caller
     * compiled.
     */
    static String getModelSuffix(Matcher matcher) {
        return matcher.group(2);
    }
    
    /**
     * Each code is three lowercase letters, matching the [a-z]{3} language group of the listing
     * patterns.
     */
    public final static VoconLanguage EUROPEAN_FRENCH = new VoconLanguage("frf", "European French");
    public final static VoconLanguage CANADIAN_FRENCH = new VoconLanguage("frc", "Canadian French");
    public final static VoconLanguage FINNISH = new VoconLanguage("fif", "Finnish");
    public final static VoconLanguage BRITISH_ENGLISH = new VoconLanguage("eng", "British English");
    public final static VoconLanguage AUSTRALIAN_ENGLISH = new VoconLanguage("ena", "Australian English");
    public final static VoconLanguage UNITED_STATES_ENGLISH = new VoconLanguage("enu", "United States English");
    public final static VoconLanguage JAPANESE = new VoconLanguage("jpj", "Japanese");
    public final static VoconLanguage KOREAN = new VoconLanguage("kok", "Korean");
    public final static VoconLanguage EUROPEAN_SPANISH = new VoconLanguage("spe", "European Spanish");
    public final static VoconLanguage MEXICAN_SPANISH = new VoconLanguage("spm", "Spanish Mexico");
    public final static VoconLanguage US_SPANISH = new VoconLanguage("spu", "US Spanish");
    public final static VoconLanguage SWEDISH = new VoconLanguage("sws", "Swedish");
    public final static VoconLanguage RUSSIAN = new VoconLanguage("rur", "Russian");
    public final static VoconLanguage EUROPEAN_PORTUGUESE = new VoconLanguage("ptp", "European Portuguese");
    public final static VoconLanguage BRAZILIAN_PORTUGUESE = new VoconLanguage("ptb", "Brazilian Portuguese");
    public final static VoconLanguage POLISH = new VoconLanguage("plp", "Polish");
    public final static VoconLanguage GERMAN = new VoconLanguage("ged", "German");
    public final static VoconLanguage DUTCH = new VoconLanguage("dun", "Dutch");
    public final static VoconLanguage CANTONESE_SIMPLIFIED = new VoconLanguage("cac", "Cantonese Simplified");
    public final static VoconLanguage CANTONESE_TRADITIONAL = new VoconLanguage("cah", "Cantonese Traditional");
    public final static VoconLanguage MANDARIN_TRADITIONAL = new VoconLanguage("mnt", "Mandarin Traditional");
    public final static VoconLanguage MANDARIN_SIMPLIFIED = new VoconLanguage("mnc", "Mandarin Simplified");
    public final static VoconLanguage UKRAINIAN = new VoconLanguage("uku", "Ukrainian");
    public final static VoconLanguage DANISH = new VoconLanguage("dad", "Danish");
    public final static VoconLanguage NORWEGIAN = new VoconLanguage("non", "Norwegian");
    public final static VoconLanguage ITALIAN = new VoconLanguage("iti", "Italian");
    public final static VoconLanguage GREEK = new VoconLanguage("grg", "Greek");
    public final static VoconLanguage TURKISH = new VoconLanguage("trt", "Turkish");

    /**
     * Code for no particular language; it is the last entry of ALL_LANGUAGES.
     */
    public final static VoconLanguage UNSPECIFIED = new VoconLanguage("xxx", "Unspecified");
    /**
     * Declared after every language constant, so static initialisation sees them all non-null. It
     * holds each of the 29 constants once, not in alphabetical order, with UNSPECIFIED last.
     */
    public final static VoconLanguage[] ALL_LANGUAGES = { 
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
        DUTCH,
        MANDARIN_TRADITIONAL,
        CANADIAN_FRENCH,
        US_SPANISH,
        UNITED_STATES_ENGLISH,
        EUROPEAN_SPANISH,
        MEXICAN_SPANISH,
        BRAZILIAN_PORTUGUESE,
        UKRAINIAN,
        CANTONESE_SIMPLIFIED,
        DANISH,
        NORWEGIAN,
        ITALIAN,
        MANDARIN_SIMPLIFIED,
        GREEK,
        KOREAN,
        TURKISH,
        UNSPECIFIED
    };

}
