/*
 * Wraps a type string that toString returns. Note that SEARCH holds "websearch" and TV holds
 * "dtv", so the constant names differ from their values.
 */
package com.ixnotec.nmdp.speechkit;

public class RecognitionType {
    public static final RecognitionType DICTATION = new RecognitionType("dictation");
    public static final RecognitionType SEARCH = new RecognitionType("websearch");
    public static final RecognitionType TV = new RecognitionType("dtv");
    private String value;

    public RecognitionType(String type) {
        this.value = type;
    }

    public final String toString() {
        return this.value;
    }
}
