package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;

import java.util.List;

/**
 * Turns a raw recognition result of type T into an {@link InterpretedRecognition}, and tells a
 * hybrid recognizer whether the cloud result is still needed.
 *
 * @param <T> the raw result type (a local or a cloud recognition result)
 */
public interface RecognitionInterpreter<T> {
    /** Interprets the raw result; throws when it cannot be interpreted. */
    InterpretedRecognition getInterpretedResult(T result) throws InterpretException;

    /**
     * Returns true when the cloud result should still be awaited. Params added to cloudParams are
     * sent to the cloud recognizer before it is asked for its result.
     */
    boolean processForCloud(T result, List<DataParam> cloudParams);

    /** Returns the ids of the word lists the result asks to upload again. */
    List<String> getUpdateRequiredList(T result);
}
