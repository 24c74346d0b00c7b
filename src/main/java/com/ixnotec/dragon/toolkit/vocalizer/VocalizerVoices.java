/*
 * Names voices by reading fixed positions in the voices arrays of LanguageRegistry languages, so
 * each constant holds the registry's own voice object. All 70 constants are collected once each
 * into ALL_VOICES. Every value is resolved during static initialization in textual order.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

class VocalizerVoices {
    /**
     * Each index refers to the order of the language's voices array, so reordering that array
     * changes which voice a name denotes. An index past the end of the array throws during class
     * initialization, which makes the first use of this class fail.
     */
    public static final VocalizerVoice AMELIE = LanguageRegistry.CANADIAN_FRENCH.voices[0];
    public static final VocalizerVoice ANNA = LanguageRegistry.GERMAN.voices[0];
    public static final VocalizerVoice ALICE = LanguageRegistry.ITALIAN.voices[0];
    public static final VocalizerVoice ALVA = LanguageRegistry.SWEDISH.voices[0];
    /**
     * United States English is indexed 0 through 4 by ALLISON, AVA, SAMANTHA, TOM and ZOE, which
     * are spread through this list.
     */
    public static final VocalizerVoice ALLISON = LanguageRegistry.UNITED_STATES_ENGLISH.voices[0];
    public static final VocalizerVoice AUDREY = LanguageRegistry.EUROPEAN_FRENCH.voices[0];
    public static final VocalizerVoice AVA = LanguageRegistry.UNITED_STATES_ENGLISH.voices[1];
    public static final VocalizerVoice CATARINA = LanguageRegistry.EUROPEAN_PORTUGUESE.voices[0];
    public static final VocalizerVoice CARMIT = LanguageRegistry.HEBREW.voices[0];
    public static final VocalizerVoice CLAIRE = LanguageRegistry.DUTCH.voices[0];
    public static final VocalizerVoice CEM = LanguageRegistry.TURKISH.voices[0];
    public static final VocalizerVoice CARLOS = LanguageRegistry.COLOMBIAN_SPANISH.voices[0];
    public static final VocalizerVoice CARMELA = LanguageRegistry.GAELIC.voices[0];
    public static final VocalizerVoice DANIEL = LanguageRegistry.BRITISH_ENGLISH.voices[0];
    public static final VocalizerVoice DIEGO = LanguageRegistry.ARGENTINIAN_SPANISH.voices[0];
    public static final VocalizerVoice DAMAYANTI = LanguageRegistry.HINDI.voices[0];
    public static final VocalizerVoice ELLEN = LanguageRegistry.BELGIAN_DUTCH.voices[0];
    public static final VocalizerVoice EWA = LanguageRegistry.POLISH.voices[0];
    /**
     * Italian fills indices 0 to 3 with ALICE, FEDERICA, LUCA and PAOLA.
     */
    public static final VocalizerVoice FEDERICA = LanguageRegistry.ITALIAN.voices[1];
    public static final VocalizerVoice FELIPE = LanguageRegistry.BRAZILIAN_PORTUGUESE.voices[0];
    public static final VocalizerVoice FIONA = LanguageRegistry.SOUTH_AFRICAN_ENGLISH.voices[0];
    public static final VocalizerVoice HENRIK = LanguageRegistry.NORWEGIAN.voices[0];
    public static final VocalizerVoice IOANA = LanguageRegistry.ROMANIAN.voices[0];
    public static final VocalizerVoice IVETA = LanguageRegistry.CZECH.voices[0];
    public static final VocalizerVoice JOANA = LanguageRegistry.EUROPEAN_PORTUGUESE.voices[1];
    public static final VocalizerVoice JORDI = LanguageRegistry.CANADIAN_ENGLISH.voices[0];
    public static final VocalizerVoice JORGE = LanguageRegistry.EUROPEAN_SPANISH.voices[0];
    public static final VocalizerVoice JUAN = LanguageRegistry.LATIN_AMERICAN_SPANISH.voices[0];
    public static final VocalizerVoice KANYA = LanguageRegistry.THAI.voices[0];
    public static final VocalizerVoice KAREN = LanguageRegistry.AUSTRALIAN_ENGLISH.voices[0];
    public static final VocalizerVoice KYOKO = LanguageRegistry.JAPANESE.voices[0];
    public static final VocalizerVoice LUCA = LanguageRegistry.ITALIAN.voices[2];
    public static final VocalizerVoice LAURA = LanguageRegistry.SLOVAK.voices[0];
    public static final VocalizerVoice LUCIANA = LanguageRegistry.BRAZILIAN_PORTUGUESE.voices[1];
    public static final VocalizerVoice LEE = LanguageRegistry.AUSTRALIAN_ENGLISH.voices[1];
    public static final VocalizerVoice MELINA = LanguageRegistry.GREEK.voices[0];
    public static final VocalizerVoice MAGNUS = LanguageRegistry.DANISH.voices[0];
    public static final VocalizerVoice MILENA = LanguageRegistry.RUSSIAN.voices[0];
    public static final VocalizerVoice MIREN = LanguageRegistry.BASQUE.voices[0];
    public static final VocalizerVoice MOIRA = LanguageRegistry.IRISH_ENGLISH.voices[0];
    public static final VocalizerVoice MONICA = LanguageRegistry.EUROPEAN_SPANISH.voices[1];
    public static final VocalizerVoice MONTSERRAT = LanguageRegistry.CANADIAN_ENGLISH.voices[1];
    public static final VocalizerVoice MARISKA = LanguageRegistry.HUNGARIAN.voices[0];
    public static final VocalizerVoice MEI_JIA = LanguageRegistry.MANDARIN_TRADITIONAL.voices[0];
    public static final VocalizerVoice NORA = LanguageRegistry.NORWEGIAN.voices[1];
    public static final VocalizerVoice NICOLAS = LanguageRegistry.CANADIAN_FRENCH.voices[1];
    public static final VocalizerVoice NIKOS = LanguageRegistry.GREEK.voices[1];
    public static final VocalizerVoice OSKAR = LanguageRegistry.SWEDISH.voices[1];
    public static final VocalizerVoice OTOYA = LanguageRegistry.JAPANESE.voices[1];
    public static final VocalizerVoice PAOLA = LanguageRegistry.ITALIAN.voices[3];
    public static final VocalizerVoice PAULINA = LanguageRegistry.LATIN_AMERICAN_SPANISH.voices[1];
    /**
     * German index 2 is used here, with YANNICK at 1 and ANNA at 0, so the declaration order in
     * this class doesn't follow array order.
     */
    public static final VocalizerVoice PETRA = LanguageRegistry.GERMAN.voices[2];
    public static final VocalizerVoice SAMANTHA = LanguageRegistry.UNITED_STATES_ENGLISH.voices[2];
    public static final VocalizerVoice SARA = LanguageRegistry.DANISH.voices[1];
    public static final VocalizerVoice SATU = LanguageRegistry.FINNISH.voices[0];
    public static final VocalizerVoice SERENA = LanguageRegistry.BRITISH_ENGLISH.voices[1];
    public static final VocalizerVoice SIN_JI = LanguageRegistry.CANTONESE_TRADITIONAL.voices[0];
    public static final VocalizerVoice SORA = LanguageRegistry.KOREAN.voices[0];
    public static final VocalizerVoice TARIK = LanguageRegistry.ARABIC.voices[0];
    public static final VocalizerVoice TESSA = LanguageRegistry.NEW_ZEALAND_ENGLISH.voices[0];
    public static final VocalizerVoice TIAN_TIAN = LanguageRegistry.MANDARIN_SIMPLIFIED.voices[0];
    public static final VocalizerVoice THOMAS = LanguageRegistry.EUROPEAN_FRENCH.voices[1];
    public static final VocalizerVoice TOM = LanguageRegistry.UNITED_STATES_ENGLISH.voices[3];
    /**
     * Comes from the registry's UNSPECIFIED language and is also listed in ALL_VOICES, so code
     * iterating that array meets it like any other voice.
     */
    public static final VocalizerVoice UNSPECIFIED = LanguageRegistry.UNSPECIFIED.voices[0];
    public static final VocalizerVoice XANDER = LanguageRegistry.DUTCH.voices[1];
    public static final VocalizerVoice YANNICK = LanguageRegistry.GERMAN.voices[1];
    public static final VocalizerVoice YELDA = LanguageRegistry.TURKISH.voices[1];
    public static final VocalizerVoice YURI = LanguageRegistry.RUSSIAN.voices[1];
    public static final VocalizerVoice ZUZANA = LanguageRegistry.CZECH.voices[1];
    public static final VocalizerVoice ZOE = LanguageRegistry.UNITED_STATES_ENGLISH.voices[4];
    /**
     * Declared last because static fields initialize in textual order; placed earlier, it would
     * capture null for every constant not yet assigned. The sequence is fixed here and isn't
     * alphabetical, and each of the 70 constants appears exactly once.
     */
    public static final VocalizerVoice[] ALL_VOICES = {ALICE, FEDERICA, LUCA, PAOLA, MEI_JIA, FELIPE, LUCIANA, IOANA, TIAN_TIAN, CATARINA, JOANA, AMELIE, NICOLAS, SORA, AUDREY, THOMAS, LAURA, ELLEN, SATU, ALVA, OSKAR, CARMIT, MAGNUS, SARA, HENRIK, NORA, UNSPECIFIED, MARISKA, ANNA, YANNICK, PETRA, SIN_JI, CEM, YELDA, JORDI, MONTSERRAT, KYOKO, OTOYA, TARIK, JUAN, PAULINA, DIEGO, IVETA, ZUZANA, CARLOS, JORGE, MONICA, KAREN, LEE, MIREN, MOIRA, DANIEL, SERENA, MELINA, NIKOS, FIONA, ALLISON, AVA, SAMANTHA, TOM, ZOE, TESSA, EWA, MILENA, YURI, CLAIRE, XANDER, KANYA, CARMELA, DAMAYANTI};
}
