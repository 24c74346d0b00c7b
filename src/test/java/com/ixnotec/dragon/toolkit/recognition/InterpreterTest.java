/*
 * Covers the rules by which recognition results are interpreted. The cloud interpreters read
 * Data.Dictionary results wrapped in CloudRecognitionResult and fail with InterpretException
 * messages that the tests check. The VoCon interpreters take a VoconResult built from engine JSON
 * and decide whether to send it to the cloud and which phrases count as recognized. Helpers build
 * the smallest inputs that reach each rule.
 */
package com.ixnotec.dragon.toolkit.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;

/** The rules by which cloud and VoCon results become interpreted recognitions. */
@RunWith(RobolectricTestRunner.class)
public class InterpreterTest {
    /**
     * One interpretation of type dictation with the post-ITN words "hello" and "world", each with
     * timing and confidence.
     */
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>"
            + "<interpretation confidence=\"0.9\"><SLOT_TYPE>dictation</SLOT_TYPE><alternatives><input type=\"post-itn\">"
            + "<word start=\"0\" end=\"400\" confidence=\"0.9\">hello</word>"
            + "<word start=\"400\" end=\"900\" confidence=\"0.8\">world</word>"
            + "</input></alternatives></interpretation></result>";

    static CloudRecognitionResult cloud(Data.Dictionary dictionary) {
        return new CloudRecognitionResult(dictionary, true);
    }

    /**
     * Fails the test unless interpretation throws with exactly the given message.
     */
    static void assertFails(RecognitionInterpreter<CloudRecognitionResult> interpreter, Data.Dictionary dictionary, String message) {
        try {
            interpreter.getInterpretedResult(cloud(dictionary));
            fail("interpreted " + dictionary);
        } catch (InterpretException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void nvcAsrCloudInterpreterReadsInterpretationsAndForceUploadFlags() throws Exception {
        NvcAsrCloudInterpreter interpreter = new NvcAsrCloudInterpreter();
        Data.Dictionary result = new Data.Dictionary();
        result.put("prompt", "say more");
        result.put("result_format", "interp_xml_results");
        result.put("xml_results", XML);
        Data.Sequence flags = new Data.Sequence();
        // "a" appears twice with 1, "b" has 0 and "c" has 1, so the update list should be a, c:
        // duplicates collapse and zero flags are left out.
        for (String[] flag : new String[][] {{"a", "1"}, {"a", "1"}, {"b", "0"}, {"c", "1"}}) {
            Data.Dictionary entry = new Data.Dictionary();
            entry.put("id", flag[0]);
            entry.put("force_upload", Integer.parseInt(flag[1]));
            flags.add(entry);
        }
        result.put("force_upload_flags", flags);

        InterpretedRecognition recognition = interpreter.getInterpretedResult(cloud(result));
        assertEquals("say more", recognition.getPrompt());
        assertEquals(1, recognition.getChoiceCount());
        assertEquals("hello world", recognition.toString());
        assertEquals("dictation", recognition.getFirstChoice().getRecognitionType());
        assertEquals(Arrays.asList("a", "c"), interpreter.getUpdateRequiredList(cloud(result)));
        assertTrue(interpreter.processForCloud(cloud(result), null));

        result.put("result_format", "plain");
        // A wrong result_format is rejected before the XML is read.
        assertFails(interpreter, result, "Expected result_format == interp_xml_results");
        assertFails(interpreter, null, "Couldn't find top-level result dictionary");
        // A result without force_upload_flags gives an empty list.
        assertTrue(interpreter.getUpdateRequiredList(cloud(new Data.Dictionary())).isEmpty());
    }

    @Test
    public void cloudInterpreterNeedsChoicesWithTranscriptions() throws Exception {
        // The interpreter built with a null argument still interprets a plain result.
        CloudInterpreter interpreter = new CloudInterpreter(null);
        Data.Dictionary choice = new Data.Dictionary();
        choice.put("trans", "go home");
        Data.Sequence choices = new Data.Sequence();
        choices.add(choice);
        Data.Dictionary result = new Data.Dictionary();
        result.put("choices", choices);
        InterpretedRecognition recognition = interpreter.getInterpretedResult(cloud(result));
        // no pieces: the transcription is the one word, and no score counts as 0
        assertEquals("go home", recognition.getFirstChoice().getPhrases().get(0).getWords().get(0).getText());
        assertEquals(0, recognition.getFirstChoice().getScore());

        // Adding a choice without "trans" makes the whole result fail.
        choices.add(new Data.Dictionary());
        assertFails(interpreter, result, "No transcription found");
        assertFails(interpreter, new Data.Dictionary(), "No choices found");
    }

    @Test
    public void cloudInterpreterNeedsPiecesWithTranscriptions() {
        Data.Sequence pieces = new Data.Sequence();
        // The piece is an integer, not a dictionary with its own transcription.
        pieces.add(new Data.Integer(1));
        Data.Dictionary choice = new Data.Dictionary();
        choice.put("trans", "go home");
        choice.put("pieces", pieces);
        Data.Sequence choices = new Data.Sequence();
        choices.add(choice);
        Data.Dictionary result = new Data.Dictionary();
        result.put("choices", choices);
        assertFails(new CloudInterpreter(null), result, "No transcription found");
    }

    /**
     * Builds an NBest result with one hypothesis of terminal items, each with confidence 50 and
     * 0–100 ms timing. With no words the hypothesis list stays empty, as for noise.
     */
    static VoconResult vocon(boolean inGrammar, String... words) throws Exception {
        JSONArray items = new JSONArray();
        for (String word : words) {
            items.put(new JSONObject().put("_type", "terminal").put("_orthography", word).put("_conf", 50)
                    .put("_beginTimeMs", 0).put("_endTimeMs", 100));
        }
        JSONArray hypotheses = new JSONArray();
        if (words.length > 0) {
            hypotheses.put(new JSONObject().put("_conf", 50).put("_score", 50).put("_startRule", "g#main").put("_items", items));
        }
        // as the engine hands it to the recognizer
        Constructor<VoconResult> create = VoconResult.class.getDeclaredConstructor(String.class, long.class);
        create.setAccessible(true);
        return create.newInstance(new JSONObject().put("_resultType", "NBest").put("_isSpeech", "yes")
                .put("_isInGrammar", inGrammar ? "yes" : "no").put("_hypotheses", hypotheses).toString(), 0L);
    }

    @Test
    public void voconInterpretersSendGenericSpeechAndOutOfGrammarToTheCloud() throws Exception {
        VoconInterpreter interpreter = new VoconInterpreter();
        VoconArbitrationInterpreter arbitration = new VoconArbitrationInterpreter();
        VoconResult local = vocon(true, "go", "home");
        // "<...>" stands for generic speech, which is not matched locally.
        VoconResult generic = vocon(true, "play", "<...>");
        VoconResult outOfGrammar = vocon(false, "go");
        VoconResult noise = vocon(true);
        // A fully in-grammar result stays local for both interpreters.
        assertFalse(interpreter.processForCloud(local, null) || arbitration.processForCloud(local, null));
        assertTrue(interpreter.processForCloud(generic, null) && arbitration.processForCloud(generic, null));
        assertTrue(interpreter.processForCloud(outOfGrammar, null) && arbitration.processForCloud(outOfGrammar, null));
        // Arbitration also sends a result with no hypotheses to the cloud.
        assertTrue(arbitration.processForCloud(noise, Collections.emptyList()));

        // generic speech and out-of-grammar words are not recognized
        assertFalse(interpreter.getInterpretedResult(generic).getFirstChoice().getPhrases().get(1).isRecognized());
        assertFalse(interpreter.getInterpretedResult(outOfGrammar).getFirstChoice().isAllRecognized());
        InterpretedRecognition goHome = interpreter.getInterpretedResult(local);
        assertEquals("go home", goHome.toString());
        // The type is the start rule's part after "#": "g#main" gives "main".
        assertEquals("main", goHome.getFirstChoice().getRecognitionType());
        assertEquals(50, goHome.getFirstChoice().getScore());
    }

    @Test
    public void voconInterpreterPhrasesKeepTheirWords() throws Exception {
        InterpretedRecognition.Phrase home = new VoconInterpreter().getInterpretedResult(vocon(true, "go", "home"))
                .getFirstChoice().getPhrases().get(1);
        assertEquals(1, home.getWords().size());
        assertEquals("home", home.getWords().get(0).getText());
        // The end time comes from the word's _endTimeMs of 100.
        assertEquals(100, home.getEndTime());
    }
}
