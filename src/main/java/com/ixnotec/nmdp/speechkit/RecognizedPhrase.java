/*
 * A phrase is itself a list of RecognizedWord, with text and confidence.
 */
package com.ixnotec.nmdp.speechkit;

import java.util.List;

public interface RecognizedPhrase extends List<RecognizedWord> {
    double getConfidence();

    String getText();
}
