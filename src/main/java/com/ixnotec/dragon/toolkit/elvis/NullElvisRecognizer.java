/*
 * Implements the recognizer interface without any engine: nearly every method ignores its
 * arguments and returns a constant, so calling code can run where no recognizer exists. The only
 * state is the adapting flag. beginAdaptation and activateGrammar set it, stopAdaptation clears
 * it, and feedAudio reads it to choose its return code. Lifecycle, model and configuration calls
 * report success, while removal, readiness and several lookup calls report false, zero or null.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.grammar.Word;

import java.util.ArrayList;
import java.util.List;

/**
 * A "do nothing" ELVIS recognizer.
 *
 */
final class NullElvisRecognizer implements ElvisRecognizer2 {

  @Override
  public boolean start() {
    return true;
  }

  @Override
  public void stop() {}

  @Override
  public void release() {}

  @Override
  public boolean loadModel(String path) {
    return true;
  }

  @Override
  public Grammar createGrammar(String id) {
    return new Grammar();
  }

  @Override
  public boolean addGrammar(String id, Grammar grammar) {
    return true;
  }

  @Override
  public int startRecognition(final String slotId, final int grammarStateBegin, final int grammarStateEnd,
                                  final boolean useAdaptation, final boolean endpointed) {
    return 0;
  }

  @Override
  public boolean removeGrammar(String slotId) {
    return false;
  }

  /**
   * Answers false even though isInitialized answers true, so a caller that gates on isReady sees
   * this recognizer as not ready.
   */
  @Override
  public boolean isReady() {
    return false;
  }

  /**
   * Returns 1 while the adapting flag is set and 2 otherwise. For example, after beginAdaptation
   * or activateGrammar it yields 1, and after stopAdaptation it yields 2 again. The array length
   * is read, so a null array throws NullPointerException.
   */
  @Override
  public int feedAudio(short[] rawAudio) {
    final int res;
    new StringBuilder().append("Recorded ").append(rawAudio.length).append(" shorts");
    if (adapting) {
      res = 1;
    }
    else {
      res = 2;
    }
    return res;
  }

  @Override
  public int getSlotWordCount(WordSlot wordSlot) {
    return 0;
  }

  @Override
  public int feedAudioAt(short[] data, long frameTimeStamp) {
    return 0;
  }

  @Override
  public int addSlotWord(String id, Word word, boolean append) {
    return 0;
  }

  @Override
  public boolean setSlotWord(String id, Word word) {
    return true;
  }

  @Override
  public int getWordId(Word word) {
    return 0;
  }

  @Override
  public boolean addWord(String id, int wordId, String expression) {
    return true;
  }

  @Override
  public boolean replaceWord(String oldBaseform, String newBaseform) {
    return false;
  }

  @Override
  public int addPronunciation(String id, String word, String phonemes, int prior) {
    return 0;
  }

  @Override
  public boolean hasModel(String path) {
    return false;
  }

  @Override
  public boolean beginAdaptation(List<String> filenames) {
    adapting = true;
    return true;
  }

  @Override
  public boolean stopAdaptation(boolean success) {
    adapting = false;
    return true;
  }

  /**
   * Also switches the adapting flag on, so after activating a grammar feedAudio reports 1 until
   * stopAdaptation is called.
   */
  @Override
  public boolean activateGrammar(String slotId) {
    adapting = true;
    return true;
  }

  /**
   * Returns null, as do getAdaptationResult and getWordTimings, so any caller that dereferences
   * these results must check first.
   */
  @Override
  public ElvisResult getResult(boolean resultOK) {
    return null;
  }

  @Override
  public ElvisAdaptationResult getAdaptationResult() {
    return null;
  }

  @Override
  public boolean enableWord(String slotId, String id, boolean enable) {
    return true;
  }

  @Override
  public int getGrammarId(String id) {
    return 0;
  }

  @Override
  public boolean setGrammarActive(String slotId, boolean active) {
    return true;
  }

  @Override
  public boolean isGrammarActive(String slotId) {
    return false;
  }

  @Override
  public boolean disableWord(String slotId, String id, boolean enable) {
    return false;
  }

  /**
   * Unlike getResult, this builds a non-null result around an empty n-best list with fixed
   * numbers, so callers can inspect it without a null check.
   */
  @Override
  public ElvisResult recognize(Grammar grammar) {
    final ArrayList dummy = new ArrayList(0);
    return new ElvisResult(new ElvisNbestList(dummy), -1, -1L, -1L, -1L, -1L, 1, null);
  }

  @Override
  public boolean setAdaptationParams(List<String> adaptationTypes, boolean useWordEntries, int commonWordThreshold,
                                     int commonPhoneThreshold, int statThreshold,
                                     int statOrderMinus2, int statSplits, boolean makeSImodels) {
    return true;
  }

  @Override
  public boolean setAudioParams(int format, int sampleRate, boolean passThroughMachineAudio, String deviceIdentifier) {
    return true;
  }

  @Override
  public boolean isInitialized() {
    return true;
  }

  @Override
  public int processAudio(short[] data) {
    return 0;
  }

  @Override
  public int getRecordedCount() {
    return 0;
  }

  @Override
  public boolean addPhrase(String id, int wordId, String expression) {
    return false;
  }

  @Override
  public int getNumSlots() {
    return 0;
  }

  @Override
  public int getLastError() {
    return 0;
  }

  @Override
  public boolean addWordEntries(List<ElvisBinFileInfo> fileInfos) {
    return true;
  }

  @Override
  public void setVerbose(boolean verbose) {}

  @Override
  public boolean removeWord(String slotId, String baseForm) {
    return false;
  }

  @Override
  public int[] getWordTimings(List<String> words, int confidenceThreshold, int utterOfflineThreshold,
                              int asrStartUtterThreshold, boolean MUSE_Config, int routineConfirmationTimeEstimates) {
    return null;
  }

  @Override
  public int getGrammarState(String slotId) {
    return 0;
  }

  /**
   * Starts false, so feedAudio returns 2 until beginAdaptation or activateGrammar runs.
   */
  private boolean adapting;
}
