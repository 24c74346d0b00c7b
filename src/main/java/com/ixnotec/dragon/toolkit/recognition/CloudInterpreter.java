package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.core.data.DataSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Interpreter for a cloud recognition result
 */
public class CloudInterpreter implements RecognitionInterpreter<CloudRecognitionResult> {

    // The key in the dictionary for the sequence of choices
    public static final String KEY_CHOICES = "choices";
    // The key in each choice item for the transcription
    public static final String KEY_TRANSCRIPTION = "trans";
    // The key in each choice item for the score
    public static final String KEY_SCORE = "score";
    // The key in each choice item for the pieces
    public static final String KEY_PIECES = "pieces";

    private final DataSpec dataSpec;

    /**
     * Constructor
     *
     * @param dataSpec An optional schema to organize the dictionary before parsing it.
     *                 A null dataSpec means no processing will be done on the dictionary.
     */
    public CloudInterpreter(DataSpec dataSpec) {
        this.dataSpec = dataSpec;
    }

    /**
     * Builds one choice per entry of the "choices" sequence, in sequence order. Entries that are
     * not dictionaries are skipped. Each choice gets exactly one phrase, with no key and marked
     * recognized, and its words carry no timing (0, 0). Throws when the dictionary, the processed
     * dictionary or the choices are missing, or when a choice has no transcription.
     */
    public InterpretedRecognition getInterpretedResult(CloudRecognitionResult result) throws InterpretException {
        InterpretedRecognition interpretedResult = new InterpretedRecognition();

        Data.Dictionary resultDict = result.getDictionary();
        if (resultDict == null) {
            throw new InterpretException("No result dictionary found");
        }
        // Process according to spec if present.
        if (dataSpec != null) {
            // A spec that yields nothing or a non-dictionary makes the whole result fail below;
            // the unprocessed dictionary is not used instead.
            Data data = dataSpec.process(resultDict);
            // Only dictionaries are accepted.
            if (data != null && data.getType() == Data.TYPE_DICT) {
                resultDict = (Data.Dictionary) data;
            } else {
                resultDict = null;
            }
        }
        if (resultDict == null) {
            throw new InterpretException("Unable to process result dictionary according to data spec");
        }

        // Get all the choices from the "choices" sequence
        Data.Sequence choices = resultDict.getSequence(KEY_CHOICES);
        if (choices == null) {
            throw new InterpretException("No choices found");
        }
        // Process each choice, pulling out the transcription and score.  Make a pass-through
        // interpretation on the words found in the "pieces" sequence within each choice
        // and add each choice to the InterpretedRecognition
        for (int i = 0; i < choices.size(); i++) {
            Data.Dictionary choice = choices.getDictionary(i);
            if (choice != null) {
                Data.String trans = choice.getString(KEY_TRANSCRIPTION);
                // The score is optional and becomes 0 when absent; the transcription is required.
                Data.Integer score = choice.getInt(KEY_SCORE);
                if (trans == null) {
                    throw new InterpretException("No transcription found");
                }
                List<InterpretedRecognition.Phrase> phrases = new ArrayList<>();
                List<InterpretedRecognition.Word> words = new ArrayList<>();

                Data.Sequence pieces = choice.getSequence(KEY_PIECES);
                // Without pieces the whole transcription becomes a single word, so a cloud phrase
                // never has an empty word list.
                if (pieces == null) {
                    //There might be no pieces, give it a word anyway
                    words.add(new InterpretedRecognition.Word(trans.value, null, null, 0, 0));
                    phrases.add(new InterpretedRecognition.Phrase(null,
                            trans.value, words, null, true));
                } else {
                    // Create all the Word objects, using just their text from the transcription
                    for (int j = 0; j < pieces.size(); j++) {
                        // Only the transcription of each piece is used; any other fields in the
                        // piece are ignored.
                        Data.Dictionary piece = pieces.getDictionary(j);
                        Data.String pieceTrans = piece != null ? piece.getString(KEY_TRANSCRIPTION) : null;
                        if (pieceTrans == null) {
                            throw new InterpretException("No transcription found");
                        }
                        words.add(new InterpretedRecognition.Word(pieceTrans.value, null, null, 0, 0));
                    }

                    phrases.add(new InterpretedRecognition.Phrase(null, trans.value,
                            words, null, true));
                }


                // Every cloud choice gets the same recognition type, which Choice.matches()
                // compares between choices.
                interpretedResult.addChoice(
                        trans.value,
                        "CLOUD_RECOGNITION",
                        score != null ? score.value : 0,
                        phrases, null);
            }
        }
        return interpretedResult;
    }

    /**
     * Cloud results are always reported as ready to use, and no parameters are added.
     */
    @Override
    public boolean processForCloud(CloudRecognitionResult result, List<DataParam> unrecognizedParams) {
        return true;
    }

    @Override
    public List<String> getUpdateRequiredList(CloudRecognitionResult result) {
        return new ArrayList<>(0);
    }
}
