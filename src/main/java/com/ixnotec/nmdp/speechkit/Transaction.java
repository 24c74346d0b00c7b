/*
 * Declares what a caller can do with a transaction: cancel it, stop recording, read the audio
 * level and reach its Session. It also holds the Options map used to configure a transaction and
 * the Listener base class for its callbacks. Listener's methods are empty defaults apart from
 * onAudio, so subclasses override only what they need.
 */
package com.ixnotec.nmdp.speechkit;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public interface Transaction {

    /**
     * Keys are fixed strings, and each typed getter casts what is stored. A value of another type
     * put directly with put() throws ClassCastException on read; an unset key reads null.
     */
    public static class Options extends HashMap<String, Object> {
        public void setDetection(DetectionType type) {
            put("detectionType", type);
        }

        public void setLanguage(Language language) {
            put("language", language);
        }

        public void setVoice(Voice voice) {
            put("voice", voice);
        }

        public void setCoreLanguageModel(String model) {
            put("model", model);
        }

        public void setRecognitionType(RecognitionType recognitionType) {
            put("recognitionType", recognitionType);
        }

        public void setGrammars(List<GrammarDefinition> list) {
            put("grammars", list);
        }

        public DetectionType getDetection() {
            return (DetectionType) get("detectionType");
        }

        public Language getLanguage() {
            return (Language) get("language");
        }

        public Voice getVoice() {
            return (Voice) get("voice");
        }

        public String getCoreLanguageModel() {
            return (String) get("model");
        }

        public RecognitionType getRecognitionType() {
            return (RecognitionType) get("recognitionType");
        }

        public List<GrammarDefinition> getGrammars() {
            // Raw-list cast: element types are not checked here.
            return (List) get("grammars");
        }
    }

    public static abstract class Listener {
        public void onSuccess(Transaction transaction, String text) {
        }

        public void onStartedRecording(Transaction transaction) {
        }

        public void onFinishedRecording(Transaction transaction) {
        }

        public void onRecognition(Transaction transaction, Recognition recognition) {
        }

        public void onInterpretation(Transaction transaction, Interpretation interpretation) {
        }

        public void onServiceResponse(Transaction transaction, JSONObject response) {
        }

        public void onError(Transaction transaction, String suggestion, TransactionException e) {
        }

        /**
         * The only non-empty default; an override that skips super leaves the audio unqueued.
         */
        public void onAudio(Transaction transaction, Audio audio) {
            transaction.getSession().getAudioPlayer().enqueue(audio);
        }
    }

    void cancel();

    float getAudioLevel();

    Session getSession();

    void stopRecording();
}
