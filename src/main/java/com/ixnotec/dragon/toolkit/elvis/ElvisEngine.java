/*
 * Defines the speech engine contract: grammar and word setup, listening control, audio input and
 * result retrieval. The runnables drive two paths. In streaming, feedAudio is called until end of
 * speech, then recognize(grammar) is called and the stream is closed with endAudio. In batch,
 * recognizeAudio is called, then getResult, then commit.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.grammar.Word;

import java.util.List;

interface ElvisEngine {

    boolean setWordGroups(List<TaggedValue> groups);

    boolean setNamedParameter(String language, int param, String value);

    boolean prepare();

    void reset();

    Grammar getGrammar(String grammarName);

    boolean setGrammar(String grammarName, Grammar grammar);

    int loadGrammar(String grammarName, int priority, int definitionId, boolean forceReload, boolean flag);

    boolean unloadGrammar(String grammarName);

    boolean isListening();

    int updateWordSlot(WordSlot wordSlot);

    int addWordToSlot(String slotName, Word word, boolean clearWords);

    int addWord(Word word);

    int addWordEntry(String word, String filename, String tag, int weight);

    boolean startListening(List<String> grammars);

    boolean stopListening(boolean flag);

    boolean abort();

    ElvisResult recognize(Grammar grammar);

    boolean activateGrammars(List<String> grammars, int priority);

    int recognizeAudio(short[] samples);

    boolean commit();

    /**
     * The feed runnable treats a return of 2 as end of speech and a return of 0 as nothing to
     * report.
     */
    int feedAudio(short[] samples);

    ElvisResult getResult();

    boolean isGrammarLoaded(String name);

    void endAudio();

    int getState();

    void setEnabled(boolean enabled);

    boolean setPriority(String name, int priority);
    
    boolean loadLanguage(String language, String modelPath, String name);
}
