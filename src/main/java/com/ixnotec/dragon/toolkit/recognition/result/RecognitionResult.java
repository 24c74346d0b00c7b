package com.ixnotec.dragon.toolkit.recognition.result;

import com.ixnotec.dragon.toolkit.oem.platform.JsonSerializable;

/**
 * A recognition result: an ordered list of sentences (phrases), best first.
 */
public abstract class RecognitionResult implements JsonSerializable {

    /**
     * @return the sentence at the index, or null when the index is out of range.
     */
    public abstract ResultItem getSentence(int sentenceIndex);

    public abstract int sentenceCount();
}
