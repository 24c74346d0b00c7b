/*
 * Holds one n-best result from the native recognizer, made up of a confidence, a total search
 * score, a start rule and an ordered list of words. Words are appended through addWord. They are
 * read back as a read-only list or joined into a phrase by toString.
 */
package com.ixnotec.dragon.toolkit.recognizer.vocon;

import com.ixnotec.dragon.toolkit.recognizer.Entry;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Entry object for Vocon results.
 */
public class VoconEntry implements Entry, JSONCompliant
{

    /**
     * A word object for Vocon results.
     */
    public static class VoconWord implements Entry.Word, JSONCompliant
    {

        /**
         * The word text as given, which may be null.
         */
        private final String text;

        public VoconWord(String text)
        {
            this.text = text;
        }

        @Override
        public int getConfidence()
        {
            //TODO: Implement a way to determine the confidence of each word.
            return 0;
        }

        @Override
        public String getText()
        {
            return text;
        }

        @Override
        public JSONObject toJSON()
        {
            //TODO: implement serialization
            return null;
        }

    }

    /**
     * Created empty by the constructor and kept in insertion order; the only way to change it is
     * addWord, which appends.
     */
    private final List<VoconWord> words;
    private final int confidence;
    private final int totalSearchScore;
    private final String startRule;

    public VoconEntry(int confidence, int totalSearchScore, String startRule)
    {
        this.confidence = confidence;
        this.totalSearchScore = totalSearchScore;
        this.startRule = startRule;
        this.words = new ArrayList<VoconWord>();
    }

    public void addWord(VoconWord word)
    {
        words.add(word);
    }

    /**
     * Wraps the text in a new VoconWord, so this gives the same result as addWord(new
     * VoconWord(text)).
     */
    public void addWord(String text)
    {
        words.add(new VoconWord(text));
    }

    @Override
    public int getConfidence()
    {
        return this.confidence;
    }

    @Override
    public int getTotalSearchScore()
    {
        return this.totalSearchScore;
    }

    @Override
    public String getStartRule()
    {
        return this.startRule;
    }

    @Override
    public final String toString()
    {
        // Join the recognized words, separated by single spaces.
        String sep = "";
        // For words "call" and "home" the loop gives "call home", and with no words it returns an
        // empty string.
        StringBuilder phrase = new StringBuilder();
        for (Word recognizedWord : words)
        {
            phrase.append(sep);
            phrase.append(recognizedWord.getText());
            sep = " ";
        }
        return phrase.toString();
    }

    @Override
    public ReadOnlyList<Word> getWords()
    {
        // A new ReadOnlyList is built around the word list on every call.
        return new ReadOnlyList<Word>(this.words);
    }

    @Override
    public JSONObject toJSON()
    {
        //TODO: implement serialization
        return null;
    }
}
