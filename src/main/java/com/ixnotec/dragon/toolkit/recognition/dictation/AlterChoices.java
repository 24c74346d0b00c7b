package com.ixnotec.dragon.toolkit.recognition.dictation;

/**
 * The alternative choices for a selection of a DictationEditBuffer.
 */
public interface AlterChoices {
	/**
	 * Replaces the selection in the edit buffer with the choice at the given index.
	 *
	 * @throws IndexOutOfBoundsException If the index is not that of a choice
	 * @throws IllegalStateException If the edit buffer was changed since these choices were made
	 */
	public void choose(int index);

	/**
	 * Returns the choice at the given index, or null.
	 */
	public AlterChoice getChoiceAt(int index);

	public int size();

	public String[] toStringArray();
}
