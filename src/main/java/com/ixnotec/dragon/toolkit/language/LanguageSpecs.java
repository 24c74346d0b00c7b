/*
 * Holds one shared Language constant for each of 28 spoken languages, built once when the class
 * loads, plus ALL_LANGUAGES, which lists them for the lookups in Languages. Each constant ties one
 * entry of each engine's Languages class to a cloud code. The lookups scan the array in order and
 * compare one field, so a constant left out of ALL_LANGUAGES can't be found, and where two entries
 * share an engine language the earlier one wins. The 28 cloud codes are all distinct, so a cloud
 * or grammar lookup has at most one answer.
 */
package com.ixnotec.dragon.toolkit.language;

import com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer;

/**
 * The languages the toolkit knows, each joining the Elvis, Vocalizer and Vocon language of one
 * spoken language with its cloud code, which has the form Language.getGrammarLanguage(Locale)
 * gives ("eng-USA"). An engine without the language has null there. Languages extends this
 * class, so callers reach the constants as Languages.X.
 */
abstract class LanguageSpecs {

    /**
     * The arguments are, in order, the Elvis, Vocalizer and Vocon languages, the cloud code and a
     * readable label; as the first entry of ALL_LANGUAGES this constant wins any tie in a lookup.
     */
    public static final Language UNITED_STATES_ENGLISH = new Language(ElvisRecognizer.Languages.UNITED_STATES_ENGLISH,
            Vocalizer.Languages.UNITED_STATES_ENGLISH, VoconRecognizer.Languages.UNITED_STATES_ENGLISH, "eng-USA", "United States English");
    public static final Language BRITISH_ENGLISH = new Language(ElvisRecognizer.Languages.BRITISH_ENGLISH,
            Vocalizer.Languages.BRITISH_ENGLISH, VoconRecognizer.Languages.BRITISH_ENGLISH, "eng-GBR", "British English");
    public static final Language AUSTRALIAN_ENGLISH = new Language(ElvisRecognizer.Languages.AUSTRALIAN_ENGLISH,
            Vocalizer.Languages.AUSTRALIAN_ENGLISH, VoconRecognizer.Languages.AUSTRALIAN_ENGLISH, "eng-AUS", "Australian English");
    /**
     * With no Elvis or Vocon language, lookupFromElvisLanguage and lookupFromVoconLanguage skip
     * this entry, so only its Vocalizer language or eng-CAN finds it.
     */
    public static final Language CANADIAN_ENGLISH = new Language(null,
            Vocalizer.Languages.CANADIAN_ENGLISH, null, "eng-CAN", "Canadian English");
    public static final Language EUROPEAN_FRENCH = new Language(ElvisRecognizer.Languages.EUROPEAN_FRENCH,
            Vocalizer.Languages.EUROPEAN_FRENCH, VoconRecognizer.Languages.EUROPEAN_FRENCH, "fra-FRA", "European French");
    /**
     * Shares the fra prefix with EUROPEAN_FRENCH; the lookups compare whole codes, so fra-CAN and
     * fra-FRA find different constants.
     */
    public static final Language CANADIAN_FRENCH = new Language(ElvisRecognizer.Languages.CANADIAN_FRENCH,
            Vocalizer.Languages.CANADIAN_FRENCH, VoconRecognizer.Languages.CANADIAN_FRENCH, "fra-CAN", "Canadian French");
    public static final Language GERMAN = new Language(ElvisRecognizer.Languages.GERMAN,
            Vocalizer.Languages.GERMAN, VoconRecognizer.Languages.GERMAN, "deu-DEU", "German");
    public static final Language ITALIAN = new Language(ElvisRecognizer.Languages.ITALIAN,
            Vocalizer.Languages.ITALIAN, VoconRecognizer.Languages.ITALIAN, "ita-ITA", "Italian");
    public static final Language EUROPEAN_SPANISH = new Language(ElvisRecognizer.Languages.EUROPEAN_SPANISH,
            Vocalizer.Languages.EUROPEAN_SPANISH, VoconRecognizer.Languages.EUROPEAN_SPANISH, "spa-ESP", "European Spanish");
    /**
     * Pairs with Vocon's US_SPANISH entry rather than one of the same name, so
     * lookupFromVoconLanguage(VoconRecognizer.Languages.US_SPANISH) returns this constant,
     * provided no earlier entry holds an equal value.
     */
    public static final Language LATIN_AMERICAN_SPANISH = new Language(ElvisRecognizer.Languages.LATIN_AMERICAN_SPANISH,
            Vocalizer.Languages.LATIN_AMERICAN_SPANISH, VoconRecognizer.Languages.US_SPANISH, "spa-XLA", "Latin American Spanish");
    public static final Language EUROPEAN_PORTUGUESE = new Language(ElvisRecognizer.Languages.EUROPEAN_PORTUGUESE,
            Vocalizer.Languages.EUROPEAN_PORTUGUESE, VoconRecognizer.Languages.EUROPEAN_PORTUGUESE, "por-PRT", "European Portuguese");
    public static final Language BRAZILIAN_PORTUGUESE = new Language(ElvisRecognizer.Languages.BRAZILIAN_PORTUGUESE,
            Vocalizer.Languages.BRAZILIAN_PORTUGUESE, VoconRecognizer.Languages.BRAZILIAN_PORTUGUESE, "por-BRA", "Brazilian Portuguese");
    public static final Language DUTCH = new Language(ElvisRecognizer.Languages.DUTCH,
            Vocalizer.Languages.DUTCH, VoconRecognizer.Languages.DUTCH, "nld-NLD", "Dutch");
    public static final Language DANISH = new Language(ElvisRecognizer.Languages.DANISH,
            Vocalizer.Languages.DANISH, VoconRecognizer.Languages.DANISH, "dan-DNK", "Danish");
    public static final Language SWEDISH = new Language(ElvisRecognizer.Languages.SWEDISH,
            Vocalizer.Languages.SWEDISH, VoconRecognizer.Languages.SWEDISH, "swe-SWE", "Swedish");
    public static final Language NORWEGIAN = new Language(ElvisRecognizer.Languages.NORWEGIAN,
            Vocalizer.Languages.NORWEGIAN, VoconRecognizer.Languages.NORWEGIAN, "nor-NOR", "Norwegian");
    public static final Language FINNISH = new Language(ElvisRecognizer.Languages.FINNISH,
            Vocalizer.Languages.FINNISH, VoconRecognizer.Languages.FINNISH, "fin-FIN", "Finnish");
    public static final Language POLISH = new Language(ElvisRecognizer.Languages.POLISH,
            Vocalizer.Languages.POLISH, VoconRecognizer.Languages.POLISH, "pol-POL", "Polish");
    public static final Language RUSSIAN = new Language(ElvisRecognizer.Languages.RUSSIAN,
            Vocalizer.Languages.RUSSIAN, VoconRecognizer.Languages.RUSSIAN, "rus-RUS", "Russian");
    /**
     * Without a Vocalizer language, lookupFromVocalizerLanguage never returns this entry; its
     * Elvis and Vocon languages and ukr-UKR still reach it.
     */
    public static final Language UKRAINIAN = new Language(ElvisRecognizer.Languages.UKRAINIAN,
            null, VoconRecognizer.Languages.UKRAINIAN, "ukr-UKR", "Ukrainian");
    public static final Language GREEK = new Language(ElvisRecognizer.Languages.GREEK,
            Vocalizer.Languages.GREEK, VoconRecognizer.Languages.GREEK, "ell-GRC", "Greek");
    public static final Language TURKISH = new Language(ElvisRecognizer.Languages.TURKISH,
            Vocalizer.Languages.TURKISH, VoconRecognizer.Languages.TURKISH, "tur-TUR", "Turkish");
    public static final Language JAPANESE = new Language(ElvisRecognizer.Languages.JAPANESE,
            Vocalizer.Languages.JAPANESE, VoconRecognizer.Languages.JAPANESE, "jpn-JPN", "Japanese");
    public static final Language KOREAN = new Language(ElvisRecognizer.Languages.KOREAN,
            Vocalizer.Languages.KOREAN, VoconRecognizer.Languages.KOREAN, "kor-KOR", "Korean");
    public static final Language MANDARIN_TRADITIONAL = new Language(ElvisRecognizer.Languages.MANDARIN_TRADITIONAL,
            Vocalizer.Languages.MANDARIN_TRADITIONAL, VoconRecognizer.Languages.MANDARIN_TRADITIONAL, "cmn-TWN", "Mandarin Traditional");
    /**
     * The Elvis side is the MANDARIN_ENGLISH_SIMPLIFIED entry, so an Elvis lookup with that value,
     * not with a MANDARIN_SIMPLIFIED one, yields this constant.
     */
    public static final Language MANDARIN_SIMPLIFIED = new Language(ElvisRecognizer.Languages.MANDARIN_ENGLISH_SIMPLIFIED,
            Vocalizer.Languages.MANDARIN_SIMPLIFIED, VoconRecognizer.Languages.MANDARIN_SIMPLIFIED, "cmn-CHN", "Mandarin Simplified");
    public static final Language CANTONESE_TRADITIONAL = new Language(ElvisRecognizer.Languages.CANTONESE_TRADITIONAL,
            Vocalizer.Languages.CANTONESE_TRADITIONAL, VoconRecognizer.Languages.CANTONESE_TRADITIONAL, "yue-CHN", "Cantonese Traditional");
    /**
     * Like UKRAINIAN it has no Vocalizer language; as the last entry of ALL_LANGUAGES it loses any
     * tie with an earlier constant.
     */
    public static final Language CANTONESE_SIMPLIFIED = new Language(ElvisRecognizer.Languages.CANTONESE_SIMPLIFIED,
            null, VoconRecognizer.Languages.CANTONESE_SIMPLIFIED, "yue-CHS", "Cantonese Simplified");

    /**
     * Every constant above, which the lookups of Languages scan in this order.
     */
    public static final Language[] ALL_LANGUAGES = {
            UNITED_STATES_ENGLISH, BRITISH_ENGLISH, AUSTRALIAN_ENGLISH, CANADIAN_ENGLISH,
            EUROPEAN_FRENCH, CANADIAN_FRENCH, GERMAN, ITALIAN, EUROPEAN_SPANISH,
            LATIN_AMERICAN_SPANISH, EUROPEAN_PORTUGUESE, BRAZILIAN_PORTUGUESE, DUTCH, DANISH,
            SWEDISH, NORWEGIAN, FINNISH, POLISH, RUSSIAN, UKRAINIAN, GREEK, TURKISH, JAPANESE,
            KOREAN, MANDARIN_TRADITIONAL, MANDARIN_SIMPLIFIED, CANTONESE_TRADITIONAL,
            CANTONESE_SIMPLIFIED
    };
}
