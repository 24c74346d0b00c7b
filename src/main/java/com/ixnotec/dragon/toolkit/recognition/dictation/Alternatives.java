package com.ixnotec.dragon.toolkit.recognition.dictation;

/**
 * The alternatives of a time range of a dictation result, one per distinct sentence text.
 */
public interface Alternatives {
	public Alternative getAlternativeAt(int index);
	public int size();
}
