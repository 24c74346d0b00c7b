/*
 * Holds the outcome of an adaptation request as a success flag and a free-form logging string,
 * both fixed at construction. toJSON writes them under the keys "status" and "misclogging", and
 * createFromJSON reads those same keys back, so the two methods must use matching key names.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of an adaptation request.
 */
public class ElvisAdaptationResult implements JSONCompliant {
    private final boolean status;
    private final String miscLogging;

    ElvisAdaptationResult(boolean status, String miscLogging) {
        this.status =status;
        this.miscLogging=miscLogging;
    }

    /**
     * Get the adaptation result status.
     * 
     * @return true if success, false otherwise.
     */
    public boolean getStatus() {
        return status;
    }

    /**
     * Get the misc logging string.
     * 
     * @return misc logging string.
     */
    public String getMiscLogging() {
        return miscLogging;
    }

    public JSONObject toJSON() {
        CompliantJSONObject json = new CompliantJSONObject();
        json.tryPut("status", status);
        json.tryPut("misclogging", miscLogging);
        return json;
    }

    public static ElvisAdaptationResult createFromJSON(JSONObject json) throws JSONException  {
        boolean status = json.getBoolean("status");
        // Both keys are required here; org.json's getBoolean and getString throw JSONException
        // when a key is missing.
        String miscLogging = json.getString("misclogging");
        return new ElvisAdaptationResult(status, miscLogging);
    }

    @Override
    public final String toString() {
        // Only the status appears in the text form; the logging string is left out.
        return (status?"true":"false");
    }

}
