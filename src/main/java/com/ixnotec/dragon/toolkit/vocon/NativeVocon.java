/*
 * Declares, without implementing, the operations the package needs from a recognition engine:
 * loading and activating grammars by id, filling slots with words, setting numeric and string
 * parameters, activating contexts, and running recognition. Results come back through
 * RecognitionListener, whose callbacks report speech start and end, signal levels and warnings,
 * results and cancellation. The same listener lets the engine pull audio by first asking whether a
 * chunk is available and then fetching it. Most setters report success as a boolean.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.List;
import java.util.Map;

interface NativeVocon {
    public boolean loadGrammar(String id);

    public boolean unloadGrammar(String id);

    public void activateGrammar(String id);

    public boolean isGrammarLoaded(String id);

    public void unloadGrammarById(String id);

    public Grammar getGrammar(String id);

    public boolean setGrammar(String id, Grammar grammar);

    public boolean addWords(String slotId, int[] wordIds, String[] words, String firstOption, String secondOption);

    public boolean addWord(String slotId, int wordId, String word, String option);

    public boolean removeWordList(String id);

    public boolean setDomain(String slotId, String domain);

    public int getRebuildType(String slotId, String domain, int mode);

    public boolean isSlotPresent(String slotId);

    public boolean isSlotLoaded(String slotId);

    public void clearSlot(String slotId);

    public String getSlotValue(String slotId);

    public boolean setSlotWords(List<String> words, String slotId);

    public boolean hasWordList(String id);

    /** Writes data to the named file (through the FileManager); used for grammars compiled on the device. */
    public boolean writeFile(String fileName, String data);

    public void releaseWordList(String id);

    public boolean isReady();

    public boolean setIntParam(String id, int param, int value);

    public boolean setIntStringParam(String id, int param, String value);

    public boolean setIntStringParamAlt(String id, int param, String value);

    public boolean setParam(String name, String value);

    public void setDebug(boolean enabled);

    /**
     * The timeout is a long, and success is reported as a boolean.
     */
    public boolean setContextTimeout(VoconContext context, long timeout);

    /**
     * Outcome is graded as OK, WARNING or FATAL through ContextError.
     */
    public ContextError activateContext(VoconContext context);

    public ContextError activateContextWithIds(VoconContext context, long[] ids);

    public void deactivateContext(VoconContext context);

    public boolean setContextList(List<PhraseScore> contextSlots);

    public boolean setSlotList(List<StringPair> slotSpecs);

    /**
     * The two start methods differ only in whether a list of contexts is passed; both take the
     * parameter map, audio type, a flag and the listener.
     */
    public boolean startRecognition(Map<VoconParam, Integer> params, List<VoconContext> contexts, AudioType audioType, boolean option, RecognitionListener listener);

    public boolean startRecognitionWithoutContexts(Map<VoconParam, Integer> params, AudioType audioType, boolean option, RecognitionListener listener);

    public void stopRecognition();

    public void reset();

    public static interface RecognitionListener {
        public void onCanceled();

        public void onStartAudioPull();

        public void onStopAudioPull();

        public boolean onHasAudioChunk();

        public AudioChunk onGetAudioChunk(int count);

        public void onStartOfSpeech();

        public void onEndOfSpeech();

        public void onRecognitionResult(String result);

        public void onSignalUpdate(int level);

        public void onSignalWarning(int warning);
    }

    /**
     * Declares no members.
     */
    public static class WakeupMode {
    }

    public static enum ContextError {
        OK,
        WARNING,
        FATAL;

    }
}
