/*
 * Wraps a recognition result as the public Recognition types without copying it. Every getter
 * reads straight from the result, its sentences or their tokens, so values follow whatever those
 * objects hold.
 */
package com.ixnotec.nmdp.speechkit;

import com.ixnotec.dragon.toolkit.recognition.result.RecognitionResult;
import com.ixnotec.dragon.toolkit.recognition.result.ResultItem;
import com.ixnotec.dragon.toolkit.recognition.result.WordInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A Recognition read from a recognition result: its text is the best sentence, and each sentence
 * is a phrase of its tokens.
 */
final class RecognitionImpl implements Recognition {
    private final RecognitionResult result;

    RecognitionImpl(RecognitionResult result) {
        this.result = result;
    }

    public final String getText() {
        return result.toString();
    }

    /**
     * Each call builds a new list of new Phrase objects, one per sentence in the result's order,
     * so no list is shared between callers.
     */
    public final List<RecognizedPhrase> getDetails() {
        List<RecognizedPhrase> phrases = new ArrayList<RecognizedPhrase>();
        for (int i = 0; i < result.sentenceCount(); i++) {
            phrases.add(new Phrase(result.getSentence(i)));
        }
        return phrases;
    }

    /**
     * A Phrase is itself the list of its words, filled once in the constructor in token order;
     * confidence and text still come from the sentence.
     */
    private static final class Phrase extends ArrayList<RecognizedWord> implements RecognizedPhrase {
        private final ResultItem sentence;

        Phrase(ResultItem sentence) {
            this.sentence = sentence;
            for (int i = 0; i < sentence.tokenCount(); i++) {
                add(new Word(sentence.getToken(i)));
            }
        }

        public double getConfidence() {
            return sentence.getConfidence();
        }

        public String getText() {
            return sentence.toString();
        }
    }

    /**
     * Every getter forwards to the token; start and end are whatever times the token carries.
     */
    private static final class Word implements RecognizedWord {
        private final WordInfo token;

        Word(WordInfo token) {
            this.token = token;
        }

        public double getConfidence() {
            return token.getConfidence();
        }

        public long getStart() {
            return token.getStartTime();
        }

        public long getEnd() {
            return token.getEndTime();
        }

        public boolean noSpaceBefore() {
            return token.isNoSpaceBefore();
        }

        public boolean noSpaceAfter() {
            return token.isNoSpaceAfter();
        }

        public String getText() {
            return token.getText();
        }
    }
}
