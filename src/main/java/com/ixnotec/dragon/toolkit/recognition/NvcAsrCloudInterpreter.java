/*
 * Turns a cloud recognition result, held as a nested Data dictionary, into the toolkit's
 * interpreted form. getUpdateRequiredList reads the "force_upload_flags" sequence and gathers the
 * ids whose "force_upload" flag is 1. getInterpretedResult checks the "result_format" and
 * "xml_results" entries, passes the XML through XmlConverter and DictationResultManager, and
 * copies each resulting interpretation into one choice. processForCloud always returns true. The
 * methods share no state, so they can be called in any order.
 */
package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResultManager;
import com.ixnotec.dragon.toolkit.recognition.interpretation.Interpretation;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationList;
import com.ixnotec.dragon.toolkit.util.internal.XmlConverter;

import java.util.ArrayList;
import java.util.List;

public class NvcAsrCloudInterpreter implements RecognitionInterpreter<CloudRecognitionResult> {
    /**
     * Returns an empty list when the top level is not a dictionary, or when the flags entry is
     * missing or is not a sequence; entries that are not dictionaries, or whose flag is absent or
     * not 1, are skipped.
     */
    public List<String> getUpdateRequiredList(CloudRecognitionResult nvcaResult) {
        Data dictionary = nvcaResult.getDictionary();
        if (dictionary == null || dictionary.getType() != Data.TYPE_DICT) {
            return new ArrayList(0);
        }
        Data.Dictionary top_dictionary = (Data.Dictionary) dictionary;
        Data item = top_dictionary.get("force_upload_flags");
        if (item == null || item.getType() != Data.TYPE_SEQ) {
            return new ArrayList(0);
        }
        Data.Sequence seq_forceFlag = (Data.Sequence) item;
        List<String> listNeedForceUpload = new ArrayList<>(seq_forceFlag.size());
        for (int i = 0; i < seq_forceFlag.size(); i++) {
            Data item2 = seq_forceFlag.get(i);
            if (item2.getType() == Data.TYPE_DICT) {
                Data.Dictionary dict_flag = (Data.Dictionary) item2;
                Data.Integer flag = dict_flag.getInt("force_upload");
                if (flag != null && flag.value == 1) {
                    Data.String nuanceId = dict_flag.getString("id");
                    // Duplicate ids are kept once and the list follows first appearance, so flags
                    // [{id:"a",force_upload:1},{id:"b",force_upload:1},{id:"a",force_upload:1}]
                    // give ["a","b"].
                    if (!listNeedForceUpload.contains(nuanceId.value)) {
                        listNeedForceUpload.add(nuanceId.value);
                    }
                }
            }
        }
        return listNeedForceUpload;
    }

    public boolean processForCloud(CloudRecognitionResult nvcaResult, List<DataParam> upstreamData) {
        return true;
    }

    public InterpretedRecognition getInterpretedResult(CloudRecognitionResult cloudResult) throws InterpretException {
        Data topData = cloudResult.getDictionary();
        if (topData != null && topData.getType() == Data.TYPE_DICT) {
            // Debug message that is built but not logged
            new StringBuilder("Trying to parse result: ").append(topData.toString());
            InterpretedRecognition result = null;
            Data.Dictionary cloudDictionary = (Data.Dictionary) topData;
            Data.String contextTag = cloudDictionary.getString("prompt");
            Data.String resultFormat = cloudDictionary.getString("result_format");
            // When present, the "prompt" entry becomes the context tag of the result; it is read
            // before the format is checked.
            if (contextTag != null) {
                result = new InterpretedRecognition(contextTag.value);
            } else {
                result = new InterpretedRecognition();
            }
            // Only the "interp_xml_results" format is handled; any other value, or a missing
            // entry, throws InterpretException.
            if (resultFormat == null || !resultFormat.value.equals("interp_xml_results")) {
                throw new InterpretException("Expected result_format == interp_xml_results");
            }
            Data.String xmlString = cloudDictionary.getString("xml_results");
            if (xmlString == null) {
                throw new InterpretException("Expected xml_results");
            }
            InterpretationList interp = DictationResultManager.createInterpretationResult(XmlConverter.convert(xmlString.value));
            if (interp == null) {
                throw new InterpretException("No interpretation result!");
            }
            List<Interpretation> interpretations = interp.getInterpretations();
            if (interpretations.isEmpty()) {
                throw new InterpretException("No interpretations found");
            }
            for (Interpretation interpretation : interpretations) {
                List<InterpretedRecognition.Phrase> phrases = new ArrayList<>();
                for (Interpretation.Segment seg : interpretation.getSegments()) {
                    // Segments whose text is "fill" are dropped. A segment that carries a
                    // dictation result becomes a phrase wrapping that result; any other segment
                    // becomes an accepted phrase holding a single untimed word whose text is the
                    // segment's form.
                    if (!"fill".equals(seg.text)) {
                        List<InterpretedRecognition.Word> words = new ArrayList<>();
                        words.add(new InterpretedRecognition.Word(seg.form, null, null, 0L, 0L));
                        phrases.add(seg.result != null ? new InterpretedRecognition.Phrase(seg.text, seg.result, null) : new InterpretedRecognition.Phrase(seg.text, seg.form, words, null, true));
                    }
                }
                // Each interpretation adds one choice with score 0, using the interpretation's
                // toString as its text and its rule name.
                result.addChoice(interpretation.toString(), interpretation.getRuleName(), 0, phrases, null);
            }
            return result;
        }
        throw new InterpretException("Couldn't find top-level result dictionary");
    }
}
