package com.ixnotec.dragon.toolkit.recognizer.vocon;

import com.ixnotec.dragon.toolkit.recognizer.NMTLangSpecs;

import java.util.regex.Matcher;

/**
 * The language constants and the file name patterns of the acoustic models,
 * acmod&lt;n&gt;_&lt;size&gt;_&lt;language&gt;_&lt;x&gt;_&lt;y&gt;_f&lt;kHz&gt;&lt;suffix&gt;.dat.
 * Sample rates are in Hz here, and in kHz in the file names.
 */
abstract class AcModPatterns extends NMTLangSpecs {

    /** Group 3 of the listing pattern. */
    static String getLanguage(Matcher matcher) {
        return matcher.group(3);
    }

    /** Group 6 of the listing pattern (kHz), in Hz. */
    static String getSampleRate(Matcher matcher) {
        return String.valueOf(Integer.parseInt(matcher.group(6)) * 1000);
    }

    /** For example ("enu", 16000) gives "acmod(\\d+)_(\\d+)_enu_([a-z]+)_([a-z]+)_f16(.*)\\.dat". */
    static String buildFilePattern(String language, int sampleRate) {
        return "acmod(\\d+)_(\\d+)_" + language + "_([a-z]+)_([a-z]+)_f" + (sampleRate / 1000) + "(.*)\\.dat";
    }

    /** A file name or pattern given by the caller; the ".dat" extension may be left out. */
    static String buildPattern(String regexPattern) {
        return "(" + regexPattern + ")(\\.dat)?";
    }
}
