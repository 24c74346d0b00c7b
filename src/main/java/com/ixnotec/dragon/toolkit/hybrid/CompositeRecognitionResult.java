/*
 * Wraps the raw local and cloud recognition outputs, plus any cloud error, in the hybrid result
 * type without interpreting them. The three values are only stored and handed back by the
 * overridden getters, while the inherited interpreted results stay empty.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;

import java.util.List;

/**
 * INTERNAL: Class representing Composite Recognition Results.
 *
 */
public class CompositeRecognitionResult extends HybridRecognitionResult {
    /**
     * Each raw field may be null and is returned exactly as passed in.
     */
    private final LocalRecognitionResult localResult;
    private final List<CloudRecognitionResult> remoteResults;
    private final CloudRecognitionError remoteError;
        
    CompositeRecognitionResult(LocalRecognitionResult localResult, List<CloudRecognitionResult> remoteResults, CloudRecognitionError remoteError, List<String> slotsToUpdate) throws InterpretException {
        // The parent's private constructor cannot be reached from here, so this call picks the
        // combiner overload with a null combiner: the combined result becomes a new empty
        // InterpretedRecognition, the local and remote interpreted results stay null, and only the
        // slot names are copied.
        super(null, null, null, slotsToUpdate);
                
        this.localResult = localResult;
        this.remoteResults = remoteResults;
        this.remoteError = remoteError;
    }

    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.hybrid.HybridRecognitionResult#getRawLocalResult()
     */
    @Override
    public LocalRecognitionResult getRawLocalResult() {
        return localResult;
    }

    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.hybrid.HybridRecognitionResult#getRawRemoteResults()
     */
    @Override
    public List<CloudRecognitionResult> getRawRemoteResults() {
        return remoteResults;
    }

    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.hybrid.HybridRecognitionResult#getEventualRemoteError()
     */
    @Override
    public CloudRecognitionError getEventualRemoteError() {
        return remoteError;
    }
}
