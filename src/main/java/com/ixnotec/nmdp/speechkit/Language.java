/*
 * Wraps a language code string that toString returns. The constants fix four codes; the public
 * constructor accepts any other string unchecked.
 */
package com.ixnotec.nmdp.speechkit;

public class Language {
    public static final Language ENG_USA = new Language("eng-USA");
    public static final Language FRA_CAN = new Language("fra-CAN");
    public static final Language FRA_FRA = new Language("fra-FRA");
    public static final Language RUS_RUS = new Language("rus-RUS");
    private String value;

    public Language(String languageName) {
        this.value = languageName;
    }

    public final String toString() {
        return this.value;
    }
}
