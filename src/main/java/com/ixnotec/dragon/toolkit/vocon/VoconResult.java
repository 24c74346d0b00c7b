/*
 * Wraps one VoCon recognition result, given as raw JSON, together with a reference timestamp. The
 * constructor parses the raw result once and sets the result type. For NBest results it also sets
 * the speech and in-grammar flags, plus the confidence and a user ID taken from the top
 * hypothesis; Table results keep only the interpretation array. Accessors check through Checker
 * that the result type fits before reading these fields. Generic-speech slots, the wake-up
 * timestamps and the text form are found by searching the hypotheses array again on demand. The
 * wake-up phrase and type stay null and UNKNOWN until the package-private setters are called after
 * construction.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VoCon recognition result
 */
public final class VoconResult extends LocalRecognitionResult implements JSONCompliant {

    /**
     * Sentinel for an unknown reference timestamp; both wake-up timestamp getters return it when
     * the reference equals it or no time can be read.
     */
    public static final int REF_WAKEUP_TIMESTAMP_UNAVAILABLE = -1;

    public enum ResultType {
        /**
         * NBest-list result
         */
        NBEST,

        /**
         * Table or interpretation result
         */
        TABLE,

        /**
         * Unknown, or unsupported, result type
         */
        UNKNOWN
    }

    //Constants from the results json string
    private static final String NBEST = "NBest", INTERPRETATION = "Table", INTERPRETATION_LIST = "_interpretations", RESULT_TYPE = "_resultType";
    private static final String IS_SPEECH = "_isSpeech", IS_SPEECH_YES = "yes", IS_IN_GRAMMAR = "_isInGrammar", IS_IN_GRAMMAR_NO = "no";
    /**
     * USERID is a single literal key that contains a dot, used directly by has and getInt rather
     * than as a nested path.
     */
    private static final String HYPOTHESES = "_hypotheses", CONFIDENCE = "_conf", USERID = "_userID.lo32";
    private static final String CHOICE_ITEMS = "_items", T_TYPE = "_type", T_ORTHOGRAPHY = "_orthography", ITEM_TAG = "tag";
    /**
     * GENERIC_SPEECH is the orthography that hasGenericSpeech treats as a generic speech slot.
     */
    private static final String TYPE_TERMINAL = "terminal", GENERIC_SPEECH = "<...>";
    /**
     * The wake-up setters read a leading number from this rule name and look for "seamless" in it.
     */
    private static final String START_RULE = "_startRule";
    private static final String WUW_TAG = "wuw_X";
    private static final String START_TIME_MS = "_beginTimeMs";
    private static final String END_TIME_MS = "_endTimeMs";

    /**
     * Wake-up type constants
     */
    public class WakeupType {
        /**
         * Unknown
         */
        public static final int UNKNOWN = 0;
        /**
         * Regular wake-up type
         */
        public static final int REGULAR = 1;
        /**
         * Seamless wake-up type
         */
        public static final int SEAMLESS = 2;
    }

    /**
     * These defaults remain for every field the constructor did not reach, because of a
     * JSONException or an unsupported result type.
     */
    private ResultType resultType = ResultType.UNKNOWN;

    private boolean speech = false;
    private boolean outOfGrammar = false;

    private JSONArray choiceList = null;
    private JSONArray interpretationList = null;

    private int confidence = -1;
    private int userID = 0;

    /**
     * Base added to the hypothesis-relative millisecond times in the wake-up timestamp getters;
     * the sentinel value turns that off.
     */
    private long referenceTimestamp;

    // used only if wakeup type was detected 
    private String recognizedWakeupPhrase;
    // used only if wakeup type was detected the default wakeup type is UNKNOWN
    private int wakeupType;

    VoconResult(String rawJSON, long referenceTimestamp) {
        super(rawJSON);

        this.referenceTimestamp = referenceTimestamp;
        this.recognizedWakeupPhrase = null;
        this.wakeupType = WakeupType.UNKNOWN;

        try {
            // getString throws JSONException when _resultType is missing, which goes to the catch
            // below with every field still at its default.
            String rt = _rawResult.getString(RESULT_TYPE);
            if (rt.equals(NBEST)) {
                this.resultType = ResultType.NBEST;
                /* complete vocon informations */
                speech = _rawResult.getString(IS_SPEECH).equals(IS_SPEECH_YES);
                // outOfGrammar is true only when _isInGrammar is exactly "no"; any other value
                // counts as in grammar.
                outOfGrammar = _rawResult.getString(IS_IN_GRAMMAR).equals(
                        IS_IN_GRAMMAR_NO);

                // complete tag informations
                choiceList = _rawResult.getJSONArray(HYPOTHESES);
                // Only the first hypothesis feeds confidence and user ID; an empty list leaves
                // confidence at -1 and user ID at 0.
                if (choiceList.length() > 0) {
                    confidence = choiceList.getJSONObject(0).getInt(
                            CONFIDENCE);
                    JSONArray items = choiceList.getJSONObject(0)
                            .getJSONArray(CHOICE_ITEMS);
                    // Every item typed "tag" is searched. Within one tag item, the first positive
                    // _userID.lo32 stops its scan, but the outer loop goes on. A later tag item
                    // can therefore still overwrite userID, even with zero or a negative value.
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        if (item.getString(T_TYPE).equals(ITEM_TAG)) {
                            JSONArray tagHyp = item
                                    .getJSONArray(CHOICE_ITEMS);
                            for (int j = 0; j < tagHyp.length(); j++) {
                                JSONObject tag = tagHyp.getJSONObject(j);
                                if (tag.has(USERID))
                                    if ((userID = tag.getInt(USERID)) > 0) {
                                        break;
                                    }
                            }
                        }
                    }
                }
            }
            else if (rt.equals(INTERPRETATION)) {
                this.resultType = ResultType.TABLE;

                this.interpretationList = _rawResult
                        .getJSONArray(INTERPRETATION_LIST);
            }
            else {
                // Any other type leaves resultType UNKNOWN, so neither the NBEST nor the TABLE
                // check in the accessors is met.
                Logger.error(this, "VoCon result type not supported.");
            }
        }
        catch (JSONException e) {
            // Fields assigned before the failing read keep their values; e.g. a missing
            // _hypotheses leaves the type NBEST and both flags set, but choiceList null.
            Logger.error(this, "Unable to parse VoCon results.", e);
        }
    }

    public final ResultType getResultType() {
        return this.resultType;
    }

    public final boolean isSpeech() {
        Checker.checkArgument("ResultType", (this.resultType == ResultType.NBEST));
        return this.speech;
    }

    public final boolean isOutOfGrammar() {
        Checker.checkArgument("ResultType", (this.resultType == ResultType.NBEST));
        return this.outOfGrammar;
    }

    // Ask whether the recognized pattern contains a Generic sldr slot 
    final public boolean hasGenericSpeech(int ind) {
        Checker.checkArgument("ResultType", (this.resultType == ResultType.NBEST));

        boolean hasGen = false;
        // An index past the end returns false. A negative index makes getJSONObject throw, which
        // is logged and also gives false.
        if (ind < choiceList.length()) {
            try {
                JSONArray items = choiceList.getJSONObject(ind).getJSONArray(CHOICE_ITEMS);
                for (int i=0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);

                    // Terminals are checked directly; any other item must carry its own _items,
                    // which are searched one level deep only. A match needs orthography "<...>"
                    // and a positive _conf.
                    if (item.getString(T_TYPE).equals(TYPE_TERMINAL)) {
                        if (item.getString(T_ORTHOGRAPHY).equals(GENERIC_SPEECH)) {
                            if (item.getInt(CONFIDENCE) > 0) {
                                hasGen = true;
                                break;
                            }
                        }
                    }
                    else {
                        JSONArray subItems = item.getJSONArray(CHOICE_ITEMS);
                        for (int j=0; j < subItems.length(); j++) {
                            JSONObject subItem = subItems.getJSONObject(j);
                            if (subItem.getString(T_TYPE).equals(TYPE_TERMINAL)) {
                                if (subItem.getString(T_ORTHOGRAPHY).equals(GENERIC_SPEECH)) {
                                    if (subItem.getInt(CONFIDENCE) > 0) {
                                        hasGen = true;
                                        // This break leaves only the inner loop; the outer loop
                                        // keeps scanning, but hasGen stays true, so the result is
                                        // unchanged.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (JSONException e) {
                Logger.error(this, "Unable to detect generic speech data", e);
            }
        }

        return hasGen;
    }

    public final int getConfidence() {
        Checker.checkArgument("ResultType", (this.resultType == ResultType.NBEST));
        return this.confidence;
    }

    public final int getUserID() {
        Checker.checkArgument("ResultType", (this.resultType == ResultType.NBEST));
        return this.userID;
    }
    /**
     * Expects _startRule of the top hypothesis to begin with a decimal number followed by "#".
     * That number is compared with String.hashCode of each candidate, and the first equal phrase
     * is kept. Example: "-1234#rule" parses to -1234 and matches a phrase whose hashCode is -1234.
     * A leading "#", no "#" or no match leaves the phrase unchanged. A non-numeric prefix throws
     * NumberFormatException, which is caught and logged.
     */
    final void setRecognizedWakeupPhrase(List<String> phrases){
        if (choiceList != null && choiceList.length() > 0) {
            try {
                String startRule = choiceList.getJSONObject(0).optString(START_RULE);
                if (startRule != null && startRule.length() > 0){
                    int delimiterIndex = startRule.indexOf("#");
                    if (delimiterIndex > 0){
                        Integer phraseHashCode = Integer.valueOf (startRule.substring(0, delimiterIndex));
                        for (String phrase : phrases) {                        
                            if (phrase.hashCode() == phraseHashCode) {
                                this.recognizedWakeupPhrase = phrase;
                                break;
                            }
                        }
                    }
                }
            }catch (Exception e) {
                Logger.error(this, "Error setting recognized wake-up phrase", e);
            }
        }
    }
    
    /**
     * Sets SEAMLESS when the top hypothesis's _startRule contains "seamless" anywhere, and REGULAR
     * for any other non-empty rule. It leaves UNKNOWN when there are no hypotheses or the rule is
     * empty or absent.
     */
    final void setWakeupType(){
        if (choiceList != null && choiceList.length() > 0) {
            try {
                String startRule = choiceList.getJSONObject(0).optString(START_RULE);
                if (startRule != null && startRule.length() > 0){
                    this.wakeupType = startRule.contains("seamless") ? WakeupType.SEAMLESS : WakeupType.REGULAR;
                }
            }catch (Exception e) {
                Logger.error(this, "Error setting recognized wake-up phrase", e);
            }
        }
    }
    
    /**
     * Null until setRecognizedWakeupPhrase finds a matching phrase.
     */
    public final String getRecognizedWakeupPhrase(){
        Checker.checkArgument("ResultType", (this.resultType == ResultType.NBEST));
        return this.recognizedWakeupPhrase;
    }
    public final int getWakeupType(){
        Checker.checkArgument("ResultType", (this.resultType == ResultType.NBEST));
        return this.wakeupType;
    }

    /**
     * Adds _beginTimeMs of the top hypothesis to the reference. optInt gives 0 when the key is
     * absent, so reference 5000 returns 5000 with no begin time and 5320 with 320. An empty
     * hypothesis list throws inside and the sentinel is returned.
     */
    public final long getWakeupStartTimestamp() {
        Checker.checkArgument("ResultType", (this.resultType == ResultType.NBEST));
        long timestamp = REF_WAKEUP_TIMESTAMP_UNAVAILABLE;
        if (this.referenceTimestamp != REF_WAKEUP_TIMESTAMP_UNAVAILABLE) {
            try {
                timestamp = this.referenceTimestamp + choiceList.getJSONObject(0).optInt(START_TIME_MS);
            }
            catch (JSONException e) {
                Logger.error(this, "Unable to parse wake-up start timestamp.", e);
            }
        }
        return timestamp;
    }

    /**
     * Scans the top hypothesis's items for orthography "wuw_X" without breaking, so the last such
     * item's _endTimeMs wins; e.g. reference 5000 and end 900 give 5900. No such item leaves the
     * sentinel, and an item lacking _orthography throws, keeping whatever was found before it.
     */
    public final long getWakeupEndTimestamp() {
        Checker.checkArgument("ResultType", (this.resultType == ResultType.NBEST));
        long timestamp = REF_WAKEUP_TIMESTAMP_UNAVAILABLE;
        if (this.referenceTimestamp != REF_WAKEUP_TIMESTAMP_UNAVAILABLE) {
            try {
                JSONArray items = choiceList.getJSONObject(0).getJSONArray(CHOICE_ITEMS);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (item.getString(T_ORTHOGRAPHY).equals(WUW_TAG)) {
                        timestamp = this.referenceTimestamp + item.getInt(END_TIME_MS);
                    }
                }
            }
            catch (JSONException e) {
                Logger.error(this, "Unable to parse wake-up end timestamp.", e);
            }
        }
        return timestamp;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show up in this object's later
     * scans, hashCode and equals.
     */
    public final JSONArray getChoiceList() {
        Checker.checkArgument("ResultType", (this.resultType == ResultType.NBEST));
        return choiceList;
    }

    public final int getChoiceCount() {
        Checker.checkArgument("ResultType", (this.resultType == ResultType.NBEST));
        return choiceList.length();
    }

    /**
     * Also the stored array itself, not a copy.
     */
    public final JSONArray getInterpretationList() {
        Checker.checkArgument("ResultType", (this.resultType == ResultType.TABLE));
        return interpretationList;
    }

    public final int getInterpretationCount() {
        Checker.checkArgument("ResultType", (this.resultType == ResultType.TABLE));
        return interpretationList.length();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final JSONObject toJSON() {
        // Only the raw result is written, under "rawres"; the parsed fields and the reference
        // timestamp are not included.
        CompliantJSONObject json = new CompliantJSONObject();
        json.tryPut("rawres", this._rawResult);
        return json;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String toString() {
        // Joins the orthographies of the top hypothesis, each followed by a space. Terminals are
        // taken directly, and every other item contributes all of its sub-items, with no type
        // check. Example: terminal "call" then a tag holding "john" gives "call john " with a
        // trailing space. On a JSON error, the text built so far is returned.
        String sent = "";

        if (this.resultType == ResultType.NBEST) {
            try {
                JSONArray items = choiceList.getJSONObject(0).getJSONArray(CHOICE_ITEMS);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (item.getString(T_TYPE).equals(TYPE_TERMINAL)) {
                        sent += item.getString(T_ORTHOGRAPHY) + " ";
                    }
                    else {
                        JSONArray subItems = item.getJSONArray(CHOICE_ITEMS);
                        for (int j = 0; j < subItems.length(); j++) {
                            JSONObject subItem = subItems.getJSONObject(j);
                            sent += subItem.getString(T_ORTHOGRAPHY) + " ";
                        }
                    }
                }
            }
            catch (JSONException e) {
                Logger.error(this, "Failed to parse top-entry.", e);
            }
        }
        else {
            sent = super.toString();
        }
        return sent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int hashCode() {
        // Hashes the same fields equals compares. JSON arrays go through their toString text, so
        // arrays that print alike hash alike. 1231 and 1237 are the values Boolean.hashCode uses,
        // and the timestamp is folded the way Long.hashCode does.
        final int prime = 31;
        int result = 1;
        result = prime * result + confidence;
        result = prime
                * result
                + ((interpretationList == null) ? 0 : interpretationList
                        .toString().hashCode());
        result = prime * result + (outOfGrammar ? 1231 : 1237);
        result = prime * result + (speech ? 1231 : 1237);
        result = prime * result
                + ((choiceList == null) ? 0 : choiceList.toString().hashCode());
        result = prime * result
                + (int) (referenceTimestamp ^ (referenceTimestamp >>> 32));
        result = prime * result
                + ((resultType == null) ? 0 : resultType.hashCode());
        result = prime * result + userID;
        result = prime * result + (recognizedWakeupPhrase == null ? 0 : recognizedWakeupPhrase.hashCode());
        result = prime * result + wakeupType;
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean equals(Object obj) {
        // Equality covers the parsed fields, the reference timestamp and the wake-up state, but
        // not the raw result object. JSON arrays count as equal when they print identically.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VoconResult other = (VoconResult) obj;
        if (confidence != other.confidence)
            return false;
        if (interpretationList == null) {
            if (other.interpretationList != null)
                return false;
        }
        else if (other.interpretationList == null || !interpretationList.toString().equals(other.interpretationList.toString()))
            return false;
        if (outOfGrammar != other.outOfGrammar)
            return false;
        if (speech != other.speech)
            return false;
        if (choiceList == null) {
            if (other.choiceList != null)
                return false;
        }
        else if (other.choiceList == null || !choiceList.toString().equals(other.choiceList.toString()))
            return false;
        if (referenceTimestamp != other.referenceTimestamp)
            return false;
        if (resultType != other.resultType) {
            return false;
        }
        if (userID != other.userID) {
            return false;
        }
        if (recognizedWakeupPhrase == null) {
            if (other.recognizedWakeupPhrase != null)
                return false;
        }
        else if (!recognizedWakeupPhrase.equals(other.recognizedWakeupPhrase))
            return false;
        if (wakeupType != other.wakeupType)
        {
            return false;
        }
        return true;
    }
}
