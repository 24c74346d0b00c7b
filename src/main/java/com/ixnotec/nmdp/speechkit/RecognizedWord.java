/*
 * One word with confidence, start and end values, and spacing flags.
 */
package com.ixnotec.nmdp.speechkit;

public interface RecognizedWord {
    double getConfidence();

    long getEnd();

    boolean noSpaceAfter();

    boolean noSpaceBefore();

    long getStart();

    String getText();
}
