package com.ixnotec.dragon.toolkit.recognition.result;

/**
 * One recognized token (usually a word) with its timing, confidence and spacing.
 */
public interface WordInfo {

    long getStartTime();

    long getEndTime();

    double getConfidence();

    boolean isNoSpaceBefore();

    boolean isNoSpaceAfter();

    String getText();
}
