/*
 * Converts a VoconResult's JSON choice list into an InterpretedRecognition with one choice per
 * JSON entry, and decides whether the result should also go to the cloud. Each item of a choice is
 * either a terminal, which gives a one-word phrase, or a named rule item whose sub-items give a
 * multi-word phrase. Every word keeps its begin and end times. Any JSON parse error is logged and
 * rethrown as InterpretException. The class holds no state.
 */
package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoconInterpreter implements RecognitionInterpreter<LocalRecognitionResult> {
    public InterpretedRecognition getInterpretedResult(LocalRecognitionResult rawResult) throws InterpretException {
        Checker.checkArgument("voconResult", "instanceof VoconResult", rawResult instanceof VoconResult);
        VoconResult voconResult = (VoconResult) rawResult;
        InterpretedRecognition sourceResult = new InterpretedRecognition();
        JSONArray choiceList = voconResult.getChoiceList();
        boolean isOOG = voconResult.isOutOfGrammar();
        for (int index = 0; index < choiceList.length(); index++) {
            try {
                JSONObject choiceObject = choiceList.getJSONObject(index);
                int score = choiceObject.getInt("_score");
                String rule = choiceObject.getString("_startRule");
                // 35 is the character code of '#', so the rule name is the text after the first
                // '#': "g.fcf#main" gives "main". With no '#', indexOf gives -1 and the whole
                // string is kept.
                String ruleName = rule.substring(rule.indexOf(35) + 1);
                StringBuilder strUtteranceBuilder = new StringBuilder();
                List<InterpretedRecognition.Phrase> phrases = new ArrayList<>();
                List<InterpretedRecognition.Word> words = new ArrayList<>();
                JSONArray itemsArray = choiceObject.getJSONArray("_items");
                for (int itemIdx = 0; itemIdx < itemsArray.length(); itemIdx++) {
                    String valueKey = null;
                    StringBuilder strPhraseBuilder = new StringBuilder();
                    boolean phraseAccepted = true;
                    JSONObject itemObject = itemsArray.getJSONObject(itemIdx);
                    if (itemObject.getString("_type").equals("terminal")) {
                        String orthography = itemObject.getString("_orthography");
                        // A word is accepted unless the whole result is out of grammar, or the
                        // word is the "<...>" placeholder with a non-zero "_conf"; "<...>" with a
                        // "_conf" of 0 is accepted.
                        boolean wordAccepted = (!orthography.equals("<...>") || itemObject.getInt("_conf") == 0) && !isOOG;
                        InterpretedRecognition.Word resultWord = new InterpretedRecognition.Word(orthography, orthography, null, itemObject.getInt("_beginTimeMs"), itemObject.getInt("_endTimeMs"));
                        strUtteranceBuilder.append(orthography).append(" ");
                        strPhraseBuilder.append(orthography).append(" ");
                        words.add(resultWord);
                        // A terminal phrase has no key, since valueKey stays null, and its
                        // acceptance is that of its single word.
                        phraseAccepted = wordAccepted;
                    } else {
                        String phraseKey = itemObject.getString("_name");
                        // The phrase key is the part of "_name" after its first '#', found the
                        // same way as the rule name.
                        valueKey = phraseKey.substring(phraseKey.indexOf(35) + 1);
                        JSONArray subArray = itemObject.getJSONArray("_items");
                        int subIdx = 0;
                        while (subIdx < subArray.length()) {
                            JSONObject subObj = subArray.getJSONObject(subIdx);
                            String orthography = subObj.getString("_orthography");
                            boolean wordAccepted = (!orthography.equals("<...>") || subObj.getInt("_conf") == 0) && !isOOG;
                            InterpretedRecognition.Word resultWord = new InterpretedRecognition.Word(orthography, orthography, null, subObj.getInt("_beginTimeMs"), subObj.getInt("_endTimeMs"));
                            strUtteranceBuilder.append(orthography).append(" ");
                            strPhraseBuilder.append(orthography).append(" ");
                            words.add(resultWord);
                            subIdx++;
                            // Acceptance is reassigned for each sub-item, so the phrase takes the
                            // acceptance of its last word; an empty sub-array leaves it true.
                            phraseAccepted = wordAccepted;
                        }
                    }
                    phrases.add(new InterpretedRecognition.Phrase(valueKey, strPhraseBuilder.toString().trim(), words, null, phraseAccepted));
                    words.clear();
                }
                // The utterance joins every word of the choice with single spaces, so items "call"
                // and "home" give "call home"; the JSON "_score" becomes the choice score.
                sourceResult.addChoice(strUtteranceBuilder.toString().trim(), ruleName, score, phrases, null);
            } catch (JSONException e) {
                Logger.error(this, "Failing to parse VoCon result", e);
                throw new InterpretException("Failing to parse VoCon result");
            }
        }
        return sourceResult;
    }

    public List<String> getUpdateRequiredList(LocalRecognitionResult voconResult) {
        return new ArrayList(0);
    }

    public boolean processForCloud(LocalRecognitionResult rawResult, List<DataParam> upstreamData) {
        Checker.checkArgument("voconResult", "instanceof VoconResult", rawResult instanceof VoconResult);
        // Sends the result to the cloud when the first choice contains generic speech or the whole
        // result is out of grammar.
        if (((VoconResult) rawResult).hasGenericSpeech(0) || ((VoconResult) rawResult).isOutOfGrammar()) {
            return true;
        }
        return false;
    }
}
