/*
 * Engine that accepts every call and does no recognition. Its only state is the recording flag,
 * which startListening sets and stopListening and abort clear. Most queries report success, zero
 * or empty results. isGrammarLoaded, setPriority, unloadGrammar and loadLanguage return false.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Operates as a fully-defined non-throwing engine.
 */
final class NoOpElvisEngine implements ElvisEngine {
	
	/**
	 * True between startListening and a later stopListening or abort.
	 */
	private boolean recording;

	@Override
	public final boolean setWordGroups(List<TaggedValue> available) {
		return true;
	}

	@Override
	public final int feedAudio(short[] buffer) {
		Logger.info(this, "Recorded " + buffer.length + " shorts");
		// Before startListening or after a stop, this returns 2, so a streaming feed ends on its
		// next buffer and then calls recognize.
		return recording ? 1 : 2;
	}

	@Override
	public final boolean setNamedParameter(String language, int param, String value) {
		return true;
	}

	@Override
	public final void reset() {
	}

	@Override
	public final boolean prepare() {
		return true;
	}

	@Override
	public final Grammar getGrammar(String grammar) {
		return new Grammar();
	}

	@Override
	public final boolean setGrammar(String grammarName, Grammar definition) {
		return true;
	}

	@Override
	public final int loadGrammar(String codeRepository, int index, int appendInt, boolean bool, boolean bool2) {
		return 0;
	}

	@Override
	public final boolean isListening() {
		return false;
	}

	@Override
	public final int updateWordSlot(WordSlot wordSlot) {
		return 0;
	}

	@Override
	public final int addWordToSlot(final String slotId, final Word word, final boolean update) {
		return 0;
	}

	@Override
	public final int addWord(Word word) {
		return 0;
	}

	@Override
	public final int addWordEntry(String name, String city, String state, int country) {
		return 0;
	}

	@Override
	public final boolean startListening(List<String> grammars) {
		recording = true;
		return true;
	}

	@Override
	public final boolean stopListening(boolean stillProcess) {
		recording = false;
		return true;
	}

	@Override
	public final boolean abort() {
		recording = false;	
		return true;
	}
	
	@Override
	public final ElvisResult recognize(Grammar grammar) {
		final List list = new ArrayList(0);
		final ElvisNbestList nbest = new ElvisNbestList(list);
		// Empty n-best list, -1 for every numeric field and NO_COMMAND, so callers get a non-null
		// result with no hypotheses.
		return new ElvisResult(nbest, -1, -1L, -1L, -1L, -1L, ElvisResult.WakeupStatus.NO_COMMAND, null);
	}

	@Override
	public final boolean activateGrammars(List<String> defaultGrammarNames, int priority) {
		return true;
	}

	@Override
	public final int recognizeAudio(short[] samples) {
		// Returning 0 means a batch feed never reaches end of speech and the feed runnable posts
		// nothing.
		return 0;
	}

	@Override
	public final boolean commit() {
		return true;
	}

	@Override
	public final ElvisResult getResult() {
		// The batch path therefore always hands the listener a null result.
		return null;
	}

	@Override
	public final boolean isGrammarLoaded(String grammar) {
		return false;
	}

	@Override
	public final void endAudio() {
	}
	
	@Override
	public final int getState() {
		return 0;
	}

	@Override
	public final void setEnabled(boolean enabled) {
	}

	@Override
	public final boolean setPriority(String ignored, int priority) {
		return false;
	}

	@Override
	public final boolean unloadGrammar(String grammar) {
		return false;
	}

	@Override
	public final boolean loadLanguage(String language, String lists, String models) {		
		return false;
	}
}
