package com.ixnotec.dragon.toolkit.recognition;

/**
 * Combines a local and a remote {@link InterpretedRecognition} (either may be null) into one.
 */
public interface InterpretedRecognitionCombiner {
    InterpretedRecognition combine(InterpretedRecognition local, InterpretedRecognition remote) throws InterpretException;
}
