/*
 * Decides from a local VoconResult whether the audio should also go to the cloud recognizer.
 * processForCloud returns true for an out-of-grammar result, for speech with no choices, or when
 * the first choice holds generic speech, and returns false otherwise. getInterpretedResult only
 * resets the decoy flag that processForCloud reads, and returns null.
 */
package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;

import java.util.ArrayList;
import java.util.List;

public class VoconArbitrationInterpreter implements RecognitionInterpreter<LocalRecognitionResult> {
    public enum Decision {
        LOCAL,
        OPEN_SPEECH,
        OUT_OF_GRAMMAR,
        DECOY_GRAMMAR,
        NOISE
    }

    /**
     * Chooses the "decoy-grammar" label instead of "out-of-grammar" in processForCloud;
     * getInterpretedResult sets it back to false.
     */
    protected boolean _isDecoyGrammar;

    public InterpretedRecognition getInterpretedResult(LocalRecognitionResult rawResult) throws InterpretException {
        Checker.checkArgument("voconResult", "instanceof VoconResult", rawResult instanceof VoconResult);
        this._isDecoyGrammar = false;
        return null;
    }

    public List<String> getUpdateRequiredList(LocalRecognitionResult rawResult) {
        return new ArrayList(0);
    }

    public boolean processForCloud(LocalRecognitionResult rawResult, List<DataParam> upstreamData) {
        Checker.checkArgument("voconResult", "instanceof VoconResult", rawResult instanceof VoconResult);
        VoconResult voconResult = (VoconResult) rawResult;
        String decision = "local";
        boolean usePlainRecognizer = false;
        // The checks run in order, so a result that is both out of grammar and without choices is
        // labelled out of grammar; every branch that sets a label also returns true.
        if (voconResult.isOutOfGrammar()) {
            decision = this._isDecoyGrammar ? "decoy-grammar" : "out-of-grammar";
            usePlainRecognizer = true;
        } else if (voconResult.isSpeech() && voconResult.getChoiceCount() == 0) {
            decision = "noise";
            usePlainRecognizer = true;
        } else if (voconResult.hasGenericSpeech(0)) {
            decision = "open-speech";
            usePlainRecognizer = true;
        }
        // Debug message that is built but not logged
        StringBuilder sb = new StringBuilder("\"vocon_decision\" = \"");
        sb.append(decision);
        sb.append("\"");
        return usePlainRecognizer;
    }
}
