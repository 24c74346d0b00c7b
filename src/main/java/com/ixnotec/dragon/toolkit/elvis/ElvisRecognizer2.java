/*
 * Declares the full surface of a speech recognizer: lifecycle and readiness checks, model loading,
 * adaptation, grammar and slot-word editing, audio input and result retrieval. Most operations
 * report their outcome as a boolean or an int rather than by exception. NullElvisRecognizer in
 * this package implements every method with fixed answers.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.grammar.Word;

import java.util.List;

/**
 * An instance of the Nuance ELVIS recognizer.
 *
 */
interface ElvisRecognizer2 {

  boolean start();

  void stop();

  boolean loadModel(String path);

  boolean hasModel(String path);

  /**
   * Adaptation is bracketed by beginAdaptation and stopAdaptation. In NullElvisRecognizer this
   * pair sets and clears the flag that decides what feedAudio returns.
   */
  boolean beginAdaptation(final List<String> filenames);

  boolean setAdaptationParams(final List<String> adaptationTypes, final boolean useWordEntries,
                              int commonWordThreshold, int commonPhoneThreshold,
                              int statThreshold, int statOrderMinus2, int statSplits,
                              final boolean makeSImodels);

  boolean stopAdaptation(final boolean success);

  ElvisAdaptationResult getAdaptationResult();

  boolean addWordEntries(List<ElvisBinFileInfo> adaptationFiles);

  Grammar createGrammar(String id);

  boolean addGrammar(String id, Grammar grammar);

  int startRecognition(final String slotId, final int grammarStateBegin, final int grammarStateEnd,
                                  final boolean useAdaptation, final boolean endpointed);

  /**
   * Audio arrives as short arrays through processAudio, feedAudioAt and feedAudio, and of these
   * only feedAudioAt also takes a long offset.
   */
  int processAudio(final short[] rawAudio);

  boolean activateGrammar(String slotId);

  int getLastError();

  int getRecordedCount();

  int getGrammarId(String slotId);

  boolean removeGrammar(String slotId);

  int feedAudioAt(final short[] data, long offset);

  ElvisResult recognize(Grammar grammar);

  boolean setGrammarActive(String slotId, boolean active);

  boolean isGrammarActive(String slotId);

  int addSlotWord(String id, Word word, boolean generateSound);

  int addPronunciation(String id, String canonical, String pronunciation, int type);

  int getWordId(Word word);

  boolean addWord(String id, int wordId, String expression);

  boolean replaceWord(String id, String state);

  /**
   * NullElvisRecognizer returns null here, from getAdaptationResult and from getWordTimings, so
   * code written against this interface has to allow for a null result.
   */
  ElvisResult getResult(boolean resultOK);

  boolean enableWord(String slotId, String id, boolean enable);

  boolean disableWord(String slotId, String id, boolean enable);

  boolean removeWord(String slotId, String wordId);

  int getNumSlots();

  int getSlotWordCount(WordSlot wordSlot);

  boolean setSlotWord(String id, Word word);

  boolean addPhrase(String id, int wordId, String expression);

  boolean setAudioParams(int format, int sampleRate, boolean passThroughMachineAudio, String deviceIdentifier);

  boolean isReady();

  int[] getWordTimings(List<String> wordIds, int timeAdjustment, int minTiming, int maxTiming, boolean timingGrowsDynamically, int preAdjustment);

  int getGrammarState(String slotId);

  /**
   * Enables or disables verbose output.
   *
   * @param verbose true to enable verbose output, false to disable it.
   */
  void setVerbose(boolean verbose);

  void release();

  /**
   * isInitialized and isReady are separate checks. NullElvisRecognizer answers true to the first
   * and false to the second, so the two cannot be treated as the same.
   */
  boolean isInitialized();

  int feedAudio(final short[] rawAudio);

}
