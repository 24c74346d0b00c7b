/*
 * Adapts the ElvisEngine interface onto an ElvisRecognizer2 by forwarding each call. Its only
 * state of its own is the listening flag. Only startListening sets that flag, and activateGrammars
 * goes through startListening. reset, stopListening, abort and commit all clear it. A session
 * therefore runs as startListening or activateGrammars, then feedAudio or recognizeAudio, then
 * getResult, and ends with commit or abort. Those two differ only in the flag they pass to
 * stopAdaptation.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.grammar.Word;

import java.util.List;

/**
 * The ElvisEngine operations carried out by a native ElvisRecognizer2 (used by WorkerThreadElvis).
 * Each operation goes to the recognizer method of the same shape: setNamedParameter creates the
 * engine (language, sample rate, bin file), getGrammar/setGrammar load and save a state,
 * loadGrammar adds a constraint and addWordEntry one of its transitions, updateWordSlot and
 * addWordToSlot add a word class and its members. A batch session is a recognition whose result
 * is read before it is committed (stopped).
 */
final class NativeElvisEngine implements ElvisEngine
{
    private final ElvisRecognizer2 impl;
    /**
     * Holds the result of beginAdaptation, so isListening reports this cached flag and never asks
     * the recognizer.
     */
    private boolean listening;

    NativeElvisEngine(ElvisRecognizer2 impl)
    {
        this.impl = impl;
    }

    /**
     * Each group's text is wrapped in a Word and looked up, and the result is true only if every
     * lookup returns 0. An empty list yields true. Every group is looked up even after one fails,
     * because &= does not short-circuit.
     */
    @Override
    public boolean setWordGroups(List<TaggedValue> groups)
    {
        boolean success = true;
        for (TaggedValue group : groups)
            success &= impl.getWordId(new Word(group.text)) == 0;
        return success;
    }

    @Override
    public boolean setNamedParameter(String language, int sampleRate, String binFile)
    {
        return impl.addWord(language, sampleRate, binFile);
    }

    @Override
    public boolean prepare()
    {
        return impl.start();
    }

    /**
     * The flag is cleared before stop is called, so isListening already reads false while the
     * recognizer stops.
     */
    @Override
    public void reset()
    {
        listening = false;
        impl.stop();
    }

    @Override
    public Grammar getGrammar(String grammarName)
    {
        return impl.createGrammar(grammarName);
    }

    @Override
    public boolean setGrammar(String grammarName, Grammar grammar)
    {
        return impl.addGrammar(grammarName, grammar);
    }

    @Override
    public int loadGrammar(String constraintName, int nUserSlots, int nDictSlots, boolean placeInitialSpacePeriod, boolean oneBest)
    {
        return impl.startRecognition(constraintName, nUserSlots, nDictSlots, placeInitialSpacePeriod, oneBest);
    }

    @Override
    public boolean unloadGrammar(String constraintName)
    {
        return impl.removeGrammar(constraintName);
    }

    @Override
    public boolean isListening()
    {
        return listening;
    }

    @Override
    public int updateWordSlot(WordSlot wordSlot)
    {
        return impl.getSlotWordCount(wordSlot);
    }

    @Override
    public int addWordToSlot(String slotName, Word word, boolean calculateDistance)
    {
        return impl.addSlotWord(slotName, word, calculateDistance);
    }

    @Override
    public int addWord(Word word)
    {
        return impl.getWordId(word);
    }

    @Override
    public int addWordEntry(String constraintName, String fromSlot, String toSlot, int weight)
    {
        return impl.addPronunciation(constraintName, fromSlot, toSlot, weight);
    }

    /**
     * The flag takes the native outcome, so a failed beginAdaptation leaves isListening false.
     */
    @Override
    public boolean startListening(List<String> constraints)
    {
        listening = impl.beginAdaptation(constraints);
        return listening;
    }

    @Override
    public boolean stopListening(boolean flag)
    {
        listening = false;
        return impl.stopAdaptation(flag);
    }

    /**
     * Makes the same native call as stopListening(true).
     */
    @Override
    public boolean abort()
    {
        listening = false;
        return impl.stopAdaptation(true);
    }

    @Override
    public ElvisResult recognize(Grammar grammar)
    {
        return impl.recognize(grammar);
    }

    /**
     * priority is not passed on. This is startListening under another name, so it also sets the
     * listening flag.
     */
    @Override
    public boolean activateGrammars(List<String> constraints, int priority)
    {
        return startListening(constraints);
    }

    /**
     * Both this method and feedAudio forward to impl.feedAudio, so the two behave the same here.
     */
    @Override
    public int recognizeAudio(short[] samples)
    {
        return impl.feedAudio(samples);
    }

    /**
     * Ends the session through stopListening(false), which clears the flag and passes the opposite
     * flag to the one abort uses.
     */
    @Override
    public boolean commit()
    {
        return stopListening(false);
    }

    @Override
    public int feedAudio(short[] samples)
    {
        return impl.feedAudio(samples);
    }

    /**
     * Reads the current result by calling recognize with a null grammar.
     */
    @Override
    public ElvisResult getResult()
    {
        return impl.recognize(null);
    }

    @Override
    public boolean isGrammarLoaded(String name)
    {
        return impl.isGrammarActive(name);
    }

    @Override
    public void endAudio()
    {
        impl.release();
    }

    @Override
    public int getState()
    {
        return impl.getNumSlots();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        impl.setVerbose(enabled);
    }

    /**
     * Nothing is forwarded, and the method always reports false.
     */
    @Override
    public boolean setPriority(String name, int priority)
    {
        return false;
    }

    /**
     * language is not passed on. name and modelPath go to enableWord with false.
     */
    @Override
    public boolean loadLanguage(String language, String modelPath, String name)
    {
        return impl.enableWord(name, modelPath, false);
    }
}
