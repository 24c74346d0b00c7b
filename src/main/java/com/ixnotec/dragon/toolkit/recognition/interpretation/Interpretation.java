/*
 * Declares the view of an interpretation that the interpreters read: an ordered list of segments,
 * a rule name and a text form. Element and Segment are immutable holders that take their
 * confidence either directly or, for a dictation result, from the result's first sentence.
 */
package com.ixnotec.dragon.toolkit.recognition.interpretation;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import java.util.List;

public interface Interpretation {

    public static final class Element {
        public final double confidence;
        public final DictationResult dictation;
        public final String label;
        public final ElementKind kind;
        public final Token token;

        public enum ElementKind {
            TOKEN, DICTATION_RESULT
        }

        public Element(ElementKind kind, String label, Token token) {
            // The confidence is read from the token, so the token must not be null.
            this(kind, label, token, null, token.getConfidenceScore());
        }

        public Element(ElementKind kind, String label, DictationResult dictation) {
            // The confidence is that of the dictation's sentence at index 0.
            this(kind, label, null, dictation, dictation.sentenceAt(0).getConfidenceScore());
        }

        private Element(ElementKind kind, String label, Token token, DictationResult dictation, double confidence) {
            this.kind = kind;
            this.label = label;
            this.token = token;
            this.dictation = dictation;
            this.confidence = confidence;
        }
    }

    public static final class Segment {
        public final double confidence;
        public final DictationResult result;
        public final String text;
        public final String form;

        /**
         * Plain segments leave result null; NvcAsrCloudInterpreter uses this to turn them into
         * single-word phrases.
         */
        public Segment(String text, String form, double confidence) {
            this(text, form, null, confidence);
        }

        public Segment(String text, DictationResult result) {
            // The form is the result's toString and the confidence is that of its sentence at
            // index 0, so the result must not be null.
            this(text, result.toString(), result, result.sentenceAt(0).getConfidenceScore());
        }

        private Segment(String text, String form, DictationResult result, double confidence) {
            this.text = text;
            this.form = form;
            this.result = result;
            this.confidence = confidence;
        }
    }

    List<Segment> getSegments();

    String getRuleName();

    String toString();

}
