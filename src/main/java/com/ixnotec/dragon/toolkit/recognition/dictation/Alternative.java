/*
 * Read-only ordered token sequence with its size and indexed token lookup.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation;

public interface Alternative {
	public String toString();
	public int size();
	public Token tokenAt(int position);
}
