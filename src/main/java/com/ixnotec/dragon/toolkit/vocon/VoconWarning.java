package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * A Vocon warning.
 * </p>
 */
public class VoconWarning implements JSONCompliant {

    /**
     * <p>
     * A VoconWarning reason code.
     * </p>
     */
    public static class Reason {
        /**
         * No warning
         */
        public static final int NONE = 0;

        /**
         * The signal to noise ratio is too low.
         */
        public static final int BAD_SNR = 1;

        /**
         * The speech level is too loud.
         */
        public static final int OVERLOAD = 2;

        /**
         * The speech level is too quiet.
         */
        public static final int TOO_QUIET = 3;

        /**
         * No or very low input signal.
         */
        public static final int NO_SIGNAL = 4;

        /**
         * The AGC cannot adjust the gain to get the input signal in the proper range.
         */
        public static final int POOR_MIC = 5;

        /**
         * The recording apparently doesn't start with leading silence.
         */
        public static final int NO_LEADING_SILENCE = 6;

        /**
         * Indexed by reason code. The order must match the constants 0 to 6, and each new reason
         * needs a message here.
         */
        private static final String[] messages = { "None", "The signal to noise ratio is too low", "The speech level is too loud", "The speech level is too weak",
                "No or very low input signal", "The AGC cannot adjust the gain to get the input signal in the proper range",
                "The recording apparantly does not start with leading silence" };
    }

    private final int reasonCode;
    private final String reason;

    /**
     * No range check here. A code outside the messages table throws
     * ArrayIndexOutOfBoundsException.
     */
    VoconWarning(int code) {
        this.reasonCode = code;
        this.reason = Reason.messages[code];
    }

    /**
     * <p>
     * Returns the warning code.
     * </p>
     * @return The warning code.
     */
    public int getReasonCode() {
        return this.reasonCode;
    }

    /**
     * <p>
     * Returns a String explaining the warning.
     * </p>
     * @return A String describing the warning.
     */
    public String getReason() {
        return this.reason;
    }

    @Override
    public JSONObject toJSON() {
        CompliantJSONObject json = new CompliantJSONObject();
        // Only the code is stored. The reason text is looked up again from the table when the
        // object is rebuilt.
        json.tryPut("code", Integer.valueOf(this.reasonCode));
        return json;
    }

    public static VoconWarning createFromJSON(JSONObject data) throws JSONException {
        int code = data.getInt("code");
        // Rejects codes outside the table so the constructor never indexes out of range.
        if (code < 0 || code >= Reason.messages.length) {
            throw new JSONException("Invalid code");
        }

        return new VoconWarning(code);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String toString() {
        return this.reason;
    }
}
