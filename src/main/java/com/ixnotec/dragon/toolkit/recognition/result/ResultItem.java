package com.ixnotec.dragon.toolkit.recognition.result;

/**
 * One sentence (phrase) of a recognition result: an ordered sequence of tokens.
 */
public interface ResultItem {

    double getConfidence();

    int tokenCount();

    WordInfo getToken(int tokenIndex);
}
