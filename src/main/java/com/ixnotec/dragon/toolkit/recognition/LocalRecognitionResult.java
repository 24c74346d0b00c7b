package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class for local recognition results.  Provides a JSON
 * representation.
 */
public abstract class LocalRecognitionResult {
    // The raw result as JSON (null if the raw result string could not be parsed)
    protected final JSONObject _rawResult;

    /**
     * rawResult must not be null; the object is kept as given.
     */
    public LocalRecognitionResult(JSONObject rawResult) {
        Checker.checkNotNull("rawResult", rawResult);
        final StringBuilder sb = new StringBuilder();
        sb.append(rawResult);
        this._rawResult = rawResult;
    }

    /**
     * rawResultStr must not be empty. Text that does not parse as a JSON object is logged instead
     * of thrown, so getRawResult() may return null for results built this way.
     */
    public LocalRecognitionResult(String rawResultStr) {
        Checker.checkNotEmpty("rawResultStr", rawResultStr);
        final StringBuilder sb = new StringBuilder();
        sb.append(rawResultStr);

        JSONObject r = null;
        try {
            r = new JSONObject(rawResultStr);
        } catch (JSONException e) {
            Logger.error(this, "Unable to parse raw result.", e);
        }
        this._rawResult = r;
    }

    /**
     * Returns the {@link JSONObject} representation of the local recognition result
     *
     * @return the JSONObject representation of the local recognition result
     */
    public JSONObject getRawResult() {
        return _rawResult;
    }

    @Override
    public String toString() {
        return "LocalRecognitionResult [_rawResult=" + _rawResult + "]";
    }
}
