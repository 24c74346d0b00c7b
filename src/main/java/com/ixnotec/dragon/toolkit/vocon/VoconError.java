package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reported when the recognition or another Vocon operation cannot continue.
 */
public class VoconError implements JSONCompliant {
    private final int code;
    private final String reason;

    /**
     * Holds a few definitions of why the recognition can't continue in order to help with correction.
     */
    public static class Reason {
        /** Means the recognition was canceled. */
        public static final int CANCELED = 0;

        /** Audio frames were dropped. */
        public static final int AUDIO_FRAMES_DROPPED = 1;

        /** Means there is no recognition result. */
        public static final int NO_RESULT = 2;

        /** Cannot trigger the start. */
        public static final int CANT_START = 3;

        /** Error while defining a context. */
        public static final int CONTEXT_DEF_ERROR = 4;

        /** Error while defining a wordslot. */
        public static final int WORDSLOT_DEF_ERROR = 5;

        /** There was something wrong with a file. */
        public static final int FILE_ERROR = 6;

        /** A word list is missing. */
        public static final int MISSING_WORDLIST = 7;

        /** The VOCON service was not initialized. */
        public static final int NOT_INITIALIZED = 8;

        /** Loading the grammar returned an error. */
        public static final int LOAD_GRAMMAR_ERROR = 9;

        /** Creating a word class returned an error. */
        public static final int CREATE_WORDCLASS = 10;

        /** Adding a word returned an error. */
        public static final int ADD_WORD_ERROR = 11;

        /** Removing a word returned an error. */
        public static final int REMOVE_WORD_ERROR = 12;

        /** Attaching a word class returned an error. */
        public static final int ATTACH_WORD_CLASS_ERROR = 13;

        /** Clearing the grammar returned an error. */
        public static final int CLEAR_GRAMMAR_ERROR = 14;

        /** Compiling a context returned an error. */
        public static final int CONTEXT_COMPILATION_ERROR = 15;

        /** Saving a file returned an error. */
        public static final int FILE_SAVE_ERROR = 16;

        /** Loading a file returned an error. */
        public static final int FILE_LOAD_ERROR = 17;

        /** Array of reason messages, indexed by their codes above. */
        private static final String[] messages =
                {"Recognition canceled", "Audio frames dropped", "No recognition result", "Can't start",
                        "Context definition error", "WordSlot definition error", "File error", "Missing wordlist",
                        "Vocon is not initialized.", "Vocon load grammar file error", "Vocon create word class error",
                        "Vocon add word error", "Vocon remove word error", "Vocon attach word class error",
                        "Vocon clear grammar error", "Vocon context compilation error", "Vocon save file error",
                        "Vocon load File error"};
    }

    /** Constructs an error object for the given reason code. */
    public VoconError(final int code) {
        this.code = code;
        // Codes index messages directly, so each message must sit at its code's position; with 18
        // messages, a code outside 0 to 17 throws ArrayIndexOutOfBoundsException here.
        this.reason = Reason.messages[code];
    }

    /** Returns the reason code (Use VoconError.Reason to get details). */
    public int getReasonCode() {
        return this.code;
    }

    /**
     * Returns the reason for the error.
     *
     * @return a detailed string that can only be used for logging reasons.
     */
    public String getReason() {
        return this.reason;
    }

    /** Returns the error as a JSON object. */
    public JSONObject toJSON() {
        CompliantJSONObject json = new CompliantJSONObject();
        // Only the code is written; the reason text is rebuilt from messages when read back.
        json.putValue("code", this.code);

        return json;
    }

    /** Creates an error from its JSON definition. */
    public static VoconError createFromJSON(final JSONObject encodedSlotResult) throws JSONException {
        final int code = encodedSlotResult.getInt("code");
        // Keeps the constructor's array lookup in range: valid codes are 0 to 17, so for example
        // -1 or 18 is rejected as JSONException.
        if (code < 0 || code >= VoconError.Reason.messages.length) {
            throw new JSONException ("Invalid code");
        }

        return new VoconError(code);
    }

    /**
     * Returns the reason for the error as a string.
     *
     * @return a detailed string that can only be used for logging reasons.
     */
    @Override
    public final String toString() {
        // Same text as getReason, so logging an error prints its message, for example "No
        // recognition result" for code 2.
        return this.reason;
    }

}
