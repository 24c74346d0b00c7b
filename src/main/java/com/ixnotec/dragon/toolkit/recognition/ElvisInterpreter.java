/*
 * Turns a local ElvisResult n-best list into an InterpretedRecognition, grouping each choice's
 * words into keyed phrases. The word loop runs one step behind itself: each pass reads the next
 * word (word0) and finishes the one before it (word2), so a boundary can be decided by comparing a
 * word with its successor. processForCloud sends a result on to the cloud when the top choice has
 * generic speech. Both result methods pass the input through Checker first, because each casts it
 * to ElvisResult.
 */
package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.elvis.ElvisNbestList;
import com.ixnotec.dragon.toolkit.elvis.ElvisResult;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.Joiner;
import com.ixnotec.dragon.toolkit.util.internal.EqualityUtils;

import java.util.ArrayList;
import java.util.List;

public class ElvisInterpreter implements RecognitionInterpreter<LocalRecognitionResult> {

    @Override
    public InterpretedRecognition getInterpretedResult(LocalRecognitionResult localResult) throws InterpretException {
        Checker.check("elvisResult", "instanceof ElvisResult", (localResult instanceof ElvisResult));
        final ElvisResult result = (ElvisResult)localResult;
        InterpretedRecognition irecognition = new InterpretedRecognition(result.getGateConfidence());

        for (final ElvisNbestList.Entry choice : result.getChoiceList()) {
            List<InterpretedRecognition.Phrase> phrases = new ArrayList<>();
            List<ElvisNbestList.Entry.Word> words = choice.getWords();
            List<InterpretedRecognition.Word> wordsForPhrase = new ArrayList<>(words.size());

            // Any single empty choice aborts the whole interpretation, not just that choice.
            if (words.isEmpty()) {
                throw new InterpretException("Elvis Nbest list can't be empty");
            }

            // Position of the look-ahead word in the word list.
            int pos0 = -1;
            String wordSlot0 = null;
            boolean tagged0 = false;
            ElvisNbestList.Entry.Word word0 = null;

            // Number of words in the list.
            final int end = words.size();

            String phrase = null;
            String pron = null;

            // Parse the words
            // Phrase boundaries are word slot changes or when a word is generic speech
            while (++pos0 < end + 1) {
                final ElvisNbestList.Entry.Word word2 = word0; // OK to be null
                final String wordSlot2 = wordSlot0;
                final boolean tagged2 = tagged0;

                if (pos0 < end) {
                    word0 = words.get(pos0);
                } else {
                    word0 = null;
                }

                if (word0 != null) {
                    // Text before the first '~' is the slot used as the phrase key, and the
                    // presence of a '~' marks the word as tagged. For example, "city~x" gives slot
                    // "city" with tagged true.
                    final int colon = (word0.wordSlot == null ? -1 : word0.wordSlot.indexOf('~'));
                    tagged0 = (colon >= 0);
                    wordSlot0 = (tagged0 ? word0.wordSlot.substring(0, colon) : word0.wordSlot);
                }

                if (word2 != null) {
                    // A null word0 means there is no next word, so the phrase always ends here.
                    final boolean phraseBoundary = (word0 == null || word2.isGenericSpeech || word0.isGenericSpeech ||
                            !EqualityUtils.areEqual(wordSlot2, wordSlot0));

                    phrase = Joiner.concat(phrase, word2.fullPhrase);
                    pron = Joiner.concat(pron, word2.spokenForm);
                    
                    // Consecutive tagged words in one slot are merged with Joiner.concat into a
                    // single Word with a combined pronunciation, emitted at the phrase's last
                    // word. An untagged word becomes its own Word.
                    if (!tagged2 || phraseBoundary) {
                        // Untagged words and the last word of a phrase flush the
                        // accumulated text into the word buffer.
                        wordsForPhrase.add(new InterpretedRecognition.Word(phrase, null, pron, 0, 0));
                        phrase = null;
                        pron = null;
                    }

                    // The phrase key is the previous word's slot without its tag. The phrase
                    // counts as unrecognized when that word was generic speech.
                    if (phraseBoundary) {
                        // Finish the phrase:
                        phrases.add(new InterpretedRecognition.Phrase(wordSlot2, 
                                                                      Joiner.join(wordsForPhrase, " "), 
                                                                      wordsForPhrase, null, !word2.isGenericSpeech));
                        wordsForPhrase.clear();
                    }
                }
            }

            irecognition.addChoice(
                    choice.toString(), 
                    choice.getConstraint(),
                    choice.getScore(),
                    phrases, 
                    null);
        }
        return irecognition;
    }

    @Override
    public boolean processForCloud(LocalRecognitionResult localResult, List<DataParam> unrecognizedParams) {
        Checker.check("elvisResult", "instanceof ElvisResult", (localResult instanceof ElvisResult));
        final ElvisResult result = (ElvisResult)localResult;
        // Only the top choice decides, and unrecognizedParams is not used. An empty choice list
        // makes get(0) throw.
        return result.getChoiceList().get(0).hasGenericSpeech();
    }

    @Override
    public List<String> getUpdateRequiredList(LocalRecognitionResult localResult) {
        return new ArrayList<>(0);
    }
}
