package com.ixnotec.dragon.toolkit.recognition.dictation;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;

import java.util.Map;

/**
 * A dictation result: one sentence per recognition alternative, the first being the best, with the
 * extra information that came with the result.
 */
public abstract class DictationResult implements JSONCompliant {

	/**
	 * Returns the sentence at the given index, or null outside zero to size() minus one.
	 */
	public abstract Sentence sentenceAt(int index);

	/**
	 * Returns the number of sentences.
	 */
	public abstract int size();

	/**
	 * Returns the extra information sent with the result (may be null).
	 */
	public abstract Map<String, String> getExtraInformation();

	/**
	 * Replaces the part of each sentence between timingBoundary and timingEnd with the matching
	 * sentence of another result, whose times start at 0.
	 */
	public abstract void merge(DictationResult other, long timingBoundary, long timingEnd);

	/**
	 * Adds another result, whose times start at 0, after the end of this one.
	 */
	public abstract void append(DictationResult other);

	/**
	 * Returns the distinct alternatives of the tokens between the two times, or null if there are none.
	 */
	public abstract Alternatives getAlternatives(long timingBoundary, long timingEnd);
}
