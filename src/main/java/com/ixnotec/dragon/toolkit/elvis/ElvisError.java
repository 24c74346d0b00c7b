package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Elvis error object detailing the cause of an error. Contains a reason code:
 * <ul>
 * <li><code>getReasonCode()</code> returns one of the {@link Reason} codes.
 * </ul>
 * 
 * Contains a reason string describing the cause of the error:
 * <ul>
 * <li><code>getReason()</code> returns a human-readable explanation of the error.
 * </ul>
 * 
 */

public class ElvisError implements JSONCompliant
{
    /**
     * Always an index into Reason.reasonTexts.
     */
    private final int reasonCode;
    private final String reason;

    /**
     * Each code is the index of its text in reasonTexts, so a new code must be added at the
     * matching position in both places.
     */
    public static class Reason
    {
        /**
         * The recognition was canceled.
         */
        public static final int CANCELED = 0;
        /**
         * Audio frames were dropped.
         */
        public static final int AUDIO_FRAMES_DROPPED = 1;
        /**
         * There is no recognition result to return.
         */
        public static final int NO_RESULT = 2;
        /**
         * The recognition could not be started.
         */
        public static final int CANT_START = 3;
        /**
         * A transition definition is in error.
         */
        public static final int TRANSITION_DEF_ERROR = 4;
        /**
         * A Constraint definition is in error.
         */
        public static final int CONSTRAINT_DEF_ERROR = 5;
        /**
         * A word slot definition is in error.
         */
        public static final int WORDSLOT_DEF_ERROR = 6;
        /**
         * A file error occurred.
         */
        public static final int FILE_ERROR = 7;
        /**
         * A wordlist is missing.
         */
        public static final int MISSING_WORDLIST = 8;
        /**
         * Elvis is not initialized.
         */
        public static final int NOT_INITIALIZED = 9;

        
        private static final String[] reasonTexts = new String[]{"Recognition canceled",
                                                        "Audio frames dropped",
                                                        "No recognition result",
                                                        "Can't start",
                                                        "Transition definition error",
                                                        "Constraint definition error",
                                                        "WordSlot definition error",
                                                        "File error",
                                                        "Missing wordlist",
                                                        "Elvis is not initialized."};

    }

    ElvisError(int reasonCode)
    {
        this.reasonCode = reasonCode;
        // A code outside 0 to reasonTexts.length - 1 throws ArrayIndexOutOfBoundsException.
        this.reason = Reason.reasonTexts[reasonCode];
    }

    /**
     * Get the code associated with this recognition error.
     * 
     * @return An ElvisError reason code.
     */
    public int getReasonCode()
    {
        return reasonCode;
    }

    /**
     * Get the reason this recognition error occurred.
     * 
     * @return A human-readable explanation of the error.
     */
    public String getReason()
    {
        return reason;
    }

    public JSONObject toJSON()
    {
        CompliantJSONObject json = new CompliantJSONObject();
        // Only the code is stored; the reason text is looked up again from the table when the
        // object is read back.
        json.tryPut("code", reasonCode);
        
        return json;
    }
    
    public static ElvisError createFromJSON(JSONObject json) throws JSONException
    {
        int code = json.getInt("code");
        // Rejects codes that have no entry in the table, so a bad code becomes a JSONException
        // rather than an array index error.
        if(code >= 0 && code < Reason.reasonTexts.length)
        {
            return new ElvisError(code);
        }
        else
        {
            throw new JSONException("Invalid code");
        }
        
    }

    @Override
    public final String toString()
    {
        return reason;
    }

}
