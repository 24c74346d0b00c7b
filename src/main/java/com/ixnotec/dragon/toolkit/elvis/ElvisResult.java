/*
 * Wraps a recognition n-best list together with wakeup timing, a wakeup status, a gate confidence
 * and a logging string. It also derives a 0-100 confidence from the score gap between the top two
 * hypotheses. The constructor hands the list's JSON to the LocalRecognitionResult superclass and
 * computes the confidence once. toJSON writes every field except confidence, and createFromJSON
 * rebuilds through the same constructor, so confidence is recomputed from the n-best scores. Every
 * field is final and set only in the constructor.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

public final class ElvisResult extends LocalRecognitionResult implements JSONCompliant {
    /**
     * Bounds for the derived confidence; the constructor clamps its computed value into this
     * range.
     */
    public static final int MIN_CONFIDENCE = 0;
    public static final int MAX_CONFIDENCE = 100;

    // set if gate confidence not available
    public static final int GATE_CONFIDENCE_UNAVAILABLE = -1;

    // set if either start or end of wakeup not available
    public static final int WAKEUP_TIMESTAMP_UNAVAILABLE = -1;

    /**
     * Codes stored in wakeupStatus. NO_COMMAND is the fallback createFromJSON uses when the
     * optional fields are missing.
     */
    public class WakeupStatus {
        public static final int MAYBE_COMMAND = 0;
        public static final int NO_COMMAND = 1;
        public static final int COMMAND_STARTED = 2;
        public static final int COMMAND_ENDED = 3;
    }

    private final ElvisNbestList choiceList;
    private final int confidence;
    private final int gateConfidence;
    private final long wakeupStartTimestamp;
    private final long wakeupEndTimestamp;
    private final long wakeupCommandStartTimestamp;
    private final long wakeupCommandEndTimestamp;
    private final int wakeupStatus;
    private final String miscLogging;

    /**
     * choices is dereferenced right after the super call, so it must be non-null here.
     */
    ElvisResult(ElvisNbestList choices,
            int gateConfidence,
            long wakeupStartTimestamp,
            long wakeupEndTimestamp,
            long wakeupCommandStartTimestamp,
            long wakeupCommandEndTimestamp,
            int wakeupStatus,
            String miscLogging) {
        super(choices != null ? choices.toJSON() : null);

        this.choiceList = choices;

        // With zero or one hypothesis there is no runner-up, so the result counts as fully
        // confident.
        if (choices.size() < 2) {
            this.confidence = MAX_CONFIDENCE;
        } else {
            // Confidence is the runner-up's score minus the best score, so it is positive only
            // when the runner-up scores higher. Example: best 40 and runner-up 75 give 35; 40 and
            // 200 give 160, clamped to 100; 80 and 50 give -30, clamped to 0.
            int conf = choices.get(1).getScore() - choices.get(0).getScore();

            if (conf < MIN_CONFIDENCE) {
                conf = MIN_CONFIDENCE;
            }

            if (conf > MAX_CONFIDENCE) {
                conf = MAX_CONFIDENCE;
            }

            this.confidence = conf;
        }

        this.gateConfidence = gateConfidence;

        this.wakeupStartTimestamp = wakeupStartTimestamp;
        this.wakeupEndTimestamp = wakeupEndTimestamp;

        this.wakeupCommandStartTimestamp = wakeupCommandStartTimestamp;
        this.wakeupCommandEndTimestamp = wakeupCommandEndTimestamp;

        this.wakeupStatus = wakeupStatus;

        this.miscLogging = miscLogging;
    }

    @Override
    public final JSONObject toJSON() {
        CompliantJSONObject json = new CompliantJSONObject();

        // Confidence is not written because createFromJSON recomputes it from the n-best scores.
        json.tryPut("nbest", this.choiceList.toJSON());
        json.tryPut("misclogging", this.miscLogging);

        json.tryPut("gate_confidence", this.gateConfidence);

        json.tryPut("wakeup_start_timestamp", this.wakeupStartTimestamp);
        json.tryPut("wakeup_end_timestamp", this.wakeupEndTimestamp);

        json.tryPut("wakeup_cmd_start_timestamp", this.wakeupCommandStartTimestamp);
        json.tryPut("wakeup_cmd_end_timestamp", this.wakeupCommandEndTimestamp);

        json.tryPut("wakeup_status", this.wakeupStatus);

        return json;
    }

    public static ElvisResult createFromJSON(JSONObject json) throws JSONException {
        // The n-best object is required: unlike the optional fields below, a missing or malformed
        // one throws JSONException out of this method.
        ElvisNbestList choices = ElvisNbestList.createFromJSON(json.getJSONObject("nbest"));

        int gateConfidence    = GATE_CONFIDENCE_UNAVAILABLE;
        long wakeupStartTime    = WAKEUP_TIMESTAMP_UNAVAILABLE;
        long wakeupEndTime    = WAKEUP_TIMESTAMP_UNAVAILABLE;
        long wakeupCommandStartTime = WAKEUP_TIMESTAMP_UNAVAILABLE;
        long wakeupCommandEndTime = WAKEUP_TIMESTAMP_UNAVAILABLE;
        int  wakeupStatus          = WakeupStatus.NO_COMMAND;
        String logOutput = "unavailable";
        try {
            // these fields are optional; if any is missing, all of them take their default values
            gateConfidence                   = json.getInt("gate_confidence");
            // Read order matters. Because the catch resets everything, a JSON object with every
            // field except "misclogging" still loses the gate confidence and timestamps already
            // read.
            wakeupStartTime                  = json.getLong("wakeup_start_timestamp");
            wakeupEndTime                    = json.getLong("wakeup_end_timestamp");
            wakeupCommandStartTime           = json.getLong("wakeup_cmd_start_timestamp");
            wakeupCommandEndTime             = json.getLong("wakeup_cmd_end_timestamp");
            wakeupStatus                     = json.getInt("wakeup_status");
            logOutput                        = json.getString("misclogging");
        } catch (JSONException e) {
            // The defaults repeat the initializers above because earlier assignments in the try
            // block may already have overwritten them.
            gateConfidence                   = GATE_CONFIDENCE_UNAVAILABLE;
            wakeupStartTime                  = WAKEUP_TIMESTAMP_UNAVAILABLE;
            wakeupEndTime                    = WAKEUP_TIMESTAMP_UNAVAILABLE;
            wakeupCommandStartTime           = WAKEUP_TIMESTAMP_UNAVAILABLE;
            wakeupCommandEndTime             = WAKEUP_TIMESTAMP_UNAVAILABLE;
            wakeupStatus                     = WakeupStatus.NO_COMMAND;
            logOutput                        = "unavailable";
        }

        ElvisResult result = new ElvisResult(choices,
                                             gateConfidence,
                                             wakeupStartTime,
                                             wakeupEndTime,
                                             wakeupCommandStartTime,
                                             wakeupCommandEndTime,
                                             wakeupStatus,
                                             logOutput);

        return result;
    }

    public final ElvisNbestList getChoiceList() {
        return this.choiceList;
    }

    public final int getChoiceCount() {
        return this.choiceList.size();
    }

    public final int getConfidence() {
        return this.confidence;
    }

    public final int getGateConfidence() {
        return this.gateConfidence;
    }

    public final int getWakeupStatus() {
        return this.wakeupStatus;
    }

    public final long getWakeupStartTimestamp() {
        return this.wakeupStartTimestamp;
    }

    public final long getWakeupEndTimestamp() {
        return this.wakeupEndTimestamp;
    }

    public final long getWakeupCommandStartTimestamp() {
        return this.wakeupCommandStartTimestamp;
    }

    public final long getWakeupCommandEndTimestamp() {
        return this.wakeupCommandEndTimestamp;
    }

    public final String getMiscLogging() {
        return this.miscLogging;
    }

    @Override
    public final String toString() {
        // Shows the best hypothesis through Entry.toString, or an empty string when the list is
        // empty.
        return this.choiceList.size() > 0 ? this.choiceList.get(0).toString() : "";
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // confidence is derived from choiceList, so it adds no distinguishing power, but hashing
        // it keeps hashCode aligned with equals, which compares it.
        result = prime * result + this.confidence;
        result = prime * result + this.gateConfidence;
        result = prime * result + ((this.miscLogging == null) ? 0 : this.miscLogging.hashCode());
        result = prime * result + ((this.choiceList == null) ? 0 : this.choiceList.hashCode());
        // Each long is folded into an int with the same high-word-XOR-low-word mix that
        // Long.hashCode uses.
        result = prime * result + (int) (this.wakeupCommandEndTimestamp ^ (this.wakeupCommandEndTimestamp >>> 32));
        result = prime * result + (int) (this.wakeupCommandStartTimestamp ^ (this.wakeupCommandStartTimestamp >>> 32));
        result = prime * result + (int) (this.wakeupEndTimestamp ^ (this.wakeupEndTimestamp >>> 32));
        result = prime * result + (int) (this.wakeupStartTimestamp ^ (this.wakeupStartTimestamp >>> 32));
        result = prime * result + this.wakeupStatus;

        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match; the class is final, so this agrees with an instanceof
        // test.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ElvisResult other = (ElvisResult) obj;
        if (this.confidence != other.confidence) {
            return false;
        }
        if (this.gateConfidence != other.gateConfidence) {
            return false;
        }
        if (this.miscLogging == null) {
            if (other.miscLogging != null) {
                return false;
            }
        } else if (!this.miscLogging.equals(other.miscLogging)) {
            return false;
        }
        if (this.choiceList == null) {
            if (other.choiceList != null) {
                return false;
            }
        } else if (!this.choiceList.equals(other.choiceList)) {
            return false;
        }
        if (this.wakeupCommandEndTimestamp != other.wakeupCommandEndTimestamp) {
            return false;
        }
        if (this.wakeupCommandStartTimestamp != other.wakeupCommandStartTimestamp) {
            return false;
        }
        if (this.wakeupEndTimestamp != other.wakeupEndTimestamp) {
            return false;
        }
        if (this.wakeupStartTimestamp != other.wakeupStartTimestamp){
            return false;
        }
        if (this.wakeupStatus != other.wakeupStatus) {
            return false;
        }
        return true;
    }
}
