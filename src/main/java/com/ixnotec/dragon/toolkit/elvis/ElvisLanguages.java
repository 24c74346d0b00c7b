/*
 * Holds the fixed table of recognizer languages, plus three regex group accessors and a builder
 * that turns a language code, quality and sample rate into a model file name. Each language is an
 * ElvisLanguage built from a short code and a display name. The constants are created during class
 * initialization in declaration order and then gathered into ALL_LANGUAGES, so the array sees
 * every one of them already built.
 */
package com.ixnotec.dragon.toolkit.elvis;

import java.util.regex.Matcher;

/**
 * Contains static constants for each language supported by ELVIS.
 *
 */
class ElvisLanguages {
  /**
   * Fills the template by plain literal replacement, type first and rate last. For example,
   * language enus, quality high and rate 16 yield lvr_enus_high_16k.bin. The rate is written
   * exactly as given with a k appended, so passing 16000 would produce 16000k. A null language or
   * quality makes String.replace throw NullPointerException.
   */
  static String buildModelFileName(String language, String quality, int rateKhz) {
    return "~type~_~language~_~quality~_~rate_khz~k.bin".replace("~type~", "lvr")
      .replace("~language~", language)
      .replace("~quality~", quality)
      .replace("~rate_khz~", String.valueOf(rateKhz));
  }

  /**
   * Each of these accessors returns one fixed capture group of an already matched Matcher.
   * Matcher.group throws IllegalStateException if no successful match was made and
   * IndexOutOfBoundsException if the pattern has fewer groups. It returns null when the group took
   * no part in the match.
   */
  static String getSecondGroup(Matcher m) {
    return m.group(2);
  }

  static String getThirdGroup(Matcher m) {
    return m.group(3);
  }

  static String getFourthGroup(Matcher m) {
    return m.group(4);
  }

  /**
   * Every constant below pairs a four-character code with a display name, and UNSPECIFIED uses
   * xxxx rather than a code like the others.
   */
  public static final ElvisLanguage CANTONESE_TRADITIONAL = new ElvisLanguage("zhhk", "Cantonese Traditional");
  public static final ElvisLanguage EUROPEAN_FRENCH = new ElvisLanguage("frfr", "European French");
  public static final ElvisLanguage MANDARIN_TRADITIONAL = new ElvisLanguage("zhtw", "Mandarin Traditional");
  public static final ElvisLanguage FINNISH = new ElvisLanguage("fifi", "Finnish");
  public static final ElvisLanguage TURKISH = new ElvisLanguage("trtr", "Turkish");
  public static final ElvisLanguage BRITISH_ENGLISH = new ElvisLanguage("engb", "British English");
  public static final ElvisLanguage LATIN_AMERICAN_SPANISH = new ElvisLanguage("esus", "Latin American Spanish");
  public static final ElvisLanguage CANADIAN_FRENCH = new ElvisLanguage("frca", "Canadian French");
  public static final ElvisLanguage JAPANESE = new ElvisLanguage("jajp", "Japanese");
  public static final ElvisLanguage US_SPANISH = new ElvisLanguage("esus", "US Spanish");
  public static final ElvisLanguage UNITED_STATES_ENGLISH = new ElvisLanguage("enus", "United States English");
  public static final ElvisLanguage MANDARIN_ENGLISH_TRADITIONAL = new ElvisLanguage("zetw", "Mandarin/English Traditional");
  public static final ElvisLanguage AUSTRALIAN_ENGLISH = new ElvisLanguage("enau", "Australian English");
  public static final ElvisLanguage POLISH = new ElvisLanguage("plpl", "Polish");
  public static final ElvisLanguage SWEDISH = new ElvisLanguage("svse", "Swedish");
  public static final ElvisLanguage GERMAN = new ElvisLanguage("dede", "German");
  public static final ElvisLanguage UKRAINIAN = new ElvisLanguage("ukua", "Ukrainian");
  public static final ElvisLanguage UNSPECIFIED = new ElvisLanguage("xxxx", "Unspecified");
  public static final ElvisLanguage RUSSIAN = new ElvisLanguage("ruru", "Russian");
  public static final ElvisLanguage CANTONESE_SIMPLIFIED = new ElvisLanguage("zhct", "Cantonese Simplified");
  public static final ElvisLanguage EUROPEAN_SPANISH = new ElvisLanguage("eses", "European Spanish");
  public static final ElvisLanguage DANISH = new ElvisLanguage("dadk", "Danish");
  public static final ElvisLanguage DUTCH = new ElvisLanguage("nlnl", "Dutch");
  public static final ElvisLanguage NORWEGIAN = new ElvisLanguage("nono", "Norwegian");
  public static final ElvisLanguage ITALIAN = new ElvisLanguage("itit", "Italian");
  public static final ElvisLanguage MANDARIN_ENGLISH_SIMPLIFIED = new ElvisLanguage("zecn", "Mandarin/English Simplified");
  public static final ElvisLanguage CANTONESE_ENGLISH_TRADITIONAL = new ElvisLanguage("zehk", "Cantonese/English Traditional");
  public static final ElvisLanguage CANTONESE_ENGLISH_SIMPLIFIED = new ElvisLanguage("zect", "Cantonese/English Simplified");
  public static final ElvisLanguage EUROPEAN_PORTUGUESE = new ElvisLanguage("ptpt", "European Portuguese");
  public static final ElvisLanguage BRAZILIAN_PORTUGUESE = new ElvisLanguage("ptbr", "Brazilian Portuguese");
  public static final ElvisLanguage GREEK = new ElvisLanguage("elgr", "Greek");
  public static final ElvisLanguage KOREAN = new ElvisLanguage("kokr", "Korean");
  /**
   * Lists all 32 constants in their declaration order. It must stay below them, because a static
   * field read before its initializer has run is still null.
   */
  public static final ElvisLanguage[] ALL_LANGUAGES = {CANTONESE_TRADITIONAL, EUROPEAN_FRENCH, MANDARIN_TRADITIONAL, FINNISH, TURKISH, BRITISH_ENGLISH, LATIN_AMERICAN_SPANISH, CANADIAN_FRENCH, JAPANESE, US_SPANISH, UNITED_STATES_ENGLISH, MANDARIN_ENGLISH_TRADITIONAL, AUSTRALIAN_ENGLISH, POLISH, SWEDISH, GERMAN, UKRAINIAN, UNSPECIFIED, RUSSIAN, CANTONESE_SIMPLIFIED, EUROPEAN_SPANISH, DANISH, DUTCH, NORWEGIAN, ITALIAN, MANDARIN_ENGLISH_SIMPLIFIED, CANTONESE_ENGLISH_TRADITIONAL, CANTONESE_ENGLISH_SIMPLIFIED, EUROPEAN_PORTUGUESE, BRAZILIAN_PORTUGUESE, GREEK, KOREAN};
}
