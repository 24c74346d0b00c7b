/*
 * Pairs the interpretations of one result with a dictation result built from them. The constructor
 * takes each interpretation's root sentence in list order, hands those roots and extraInfo to
 * DictationResultImpl, and keeps the interpretations wrapped in a ReadOnlyList.
 */
package com.ixnotec.dragon.toolkit.recognition.interpretation;

import com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer.DictationResultImpl;
import com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer.DictationSentence;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class InterpretationList {
    private final List<Interpretation> interpretations;
    /**
     * Built once in the constructor; its root list has one entry per interpretation, index for
     * index.
     */
    private final DictationResultImpl dictationResult;

    /**
     * rootLattices keeps the interpretations' order with one entry each, null roots included.
     */
    public InterpretationList(List<DefaultInterpretation> defaultInterpretations, Map<String, String> extraInfo) {
        ArrayList<DictationSentence> rootLattices = new ArrayList<>();
        // An empty input list gives an empty root list and no interpretations.
        for (DefaultInterpretation interpretation : defaultInterpretations) {
            rootLattices.add(interpretation.getRoot());
        }
        this.dictationResult = new DictationResultImpl(rootLattices, extraInfo);
        this.interpretations = new ReadOnlyList(defaultInterpretations);
    }

    public final List<Interpretation> getInterpretations() {
        return this.interpretations;
    }
}
