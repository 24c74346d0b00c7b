/*
 * Result text plus per-phrase details, each a RecognizedPhrase.
 */
package com.ixnotec.nmdp.speechkit;

import java.util.List;

public interface Recognition {
    List<RecognizedPhrase> getDetails();

    String getText();
}
