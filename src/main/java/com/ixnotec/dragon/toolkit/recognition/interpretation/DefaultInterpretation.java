/*
 * An interpretation built from dictation output. It holds a fixed confidence, a rule name, an
 * optional root sentence that supplies its text, and an ordered list of segments that are also
 * indexed by name. Segments are added through addSegment, either as plain text with a form and a
 * confidence, or wrapping a DictationResult.
 */
package com.ixnotec.dragon.toolkit.recognition.interpretation;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer.DictationSentence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DefaultInterpretation extends DictationSentence implements Interpretation {
    private final double confidence;
    private final List<Element> elements = new ArrayList();
    private String ruleName;
    private DictationSentence root;
    private final List<Segment> segments = new ArrayList();
    /**
     * Maps each segment name to its segment; a repeated name replaces the earlier entry in this
     * map, while both segments stay in the list.
     */
    private final Map<String, Segment> segmentIndex = new HashMap();

    public DefaultInterpretation(double confidence) {
        this.confidence = confidence;
    }

    public final DictationSentence getRoot() {
        return this.root;
    }

    /**
     * The root sentence only drives toString; when no root is set, toString returns "".
     */
    public final void setRoot(DictationSentence root) {
        this.root = root;
    }

    public final void addElement(Element element) {
        this.elements.add(element);
    }

    public final List<Segment> getSegments() {
        return this.segments;
    }

    public final void addSegment(String name, String orth, double confidence) {
        Segment seg = new Segment(name, orth, confidence);
        this.segments.add(seg);
        this.segmentIndex.put(name, seg);
    }

    public final void addSegment(String name, DictationResult result) {
        Segment seg = new Segment(name, result);
        this.segments.add(seg);
        this.segmentIndex.put(name, seg);
    }

    public final void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public final String getRuleName() {
        return this.ruleName;
    }

    @Override
    public final double getConfidenceScore() {
        return this.confidence;
    }

    @Override
    public final String toString() {
        if (this.root != null) {
            return this.root.toString();
        }
        return "";
    }
}
