package com.ixnotec.dragon.toolkit.recognition.dictation;

/**
 * An edit buffer contained in a dictation field. The contents of the edit buffer are initially
 * set to those contained in the dictation field. The DictationResult returned by the Dictation
 * recognizer is automatically merged into this edit buffer. The user can then revise the results
 * by using this API.
 * <p>
 * NOTE: revision of the edit buffer always takes into account the latest merge of the results
 */
public interface DictationEditBuffer {

	/**
	 * Gets the length of the edit buffer
	 * 
	 * @return long The edit buffer length
	 */
	public long length();

	/**
	 * Returns the alternative choices based on the current selection in the edit buffer
	 * 
	 * @param selectionStart long The index of the edit buffer where the current selection starts
	 * @param selectionEnd long The index of the edit buffer where the current selection ends
	 * @return AlterChoices An AlterChoices object representing the alternative choices
	 * @throws IndexOutOfBoundsException If the selectionStart or the selectionEnd are not within
	 *             the edit buffer
	 * @throws IllegalArgumentException If the length of the selection is size 0 or more than 1
	 */
	public AlterChoices getChoices(long selectionStart, long selectionEnd) 
	throws IndexOutOfBoundsException, IllegalArgumentException;

	/**
	 * Inserts a character at the provided position
	 * 
	 * @param position long The position in the edit buffer where the character has to be inserted
	 * @param c The character to be inserted
	 * @throws IndexOutOfBoundsException If the position is not within the edit buffer
	 */
	public void insert(long position, char c) throws IndexOutOfBoundsException;

	/**
	 * Inserts a String at the provided position
	 * 
	 * @param position long The position in the edit buffer where the String has to be inserted
	 * @param str The String to be inserted
	 * @throws IndexOutOfBoundsException If the position is not within the edit buffer
	 */
	public void insert(long position, String str) throws IndexOutOfBoundsException;

	/**
	 * Deletes the character at the given position.
	 * 
	 * @param position long The position of the character to be deleted
	 * @throws IndexOutOfBoundsException If the position is not within the edit buffer
	 */
	public void delete(long position) throws IndexOutOfBoundsException;

	/**
	 * Deletes the substring delimited by the provided positions. The character at selectionStart
	 * position will be deleted but the character at the selectionEnd position will not.
	 * 
	 * @param selectionStart long The position in the edit buffer where the selection starts
	 * @param selectionEnd long The position in the edit buffer where the selection ends
	 * @throws IndexOutOfBoundsException If the selectionStart or the selectionEnd are not within
	 *             the edit buffer
	 * @throws IllegalArgumentException If the selectionEnd is smaller than the selectionStart
	 */
	public void delete(long selectionStart, long selectionEnd) throws IndexOutOfBoundsException,
	IllegalArgumentException;

	/**
	 * Modifies the selection of the edit buffer with the provided String.
	 * 
	 * @param selectionStart long The position in the edit buffer where the selection starts
	 * @param selectionEnd long The position in the edit buffer where the selection ends
	 * @param str String The string to be inserted instead of the selected portion
	 * @throws IndexOutOfBoundsException If the selectionStart or the selectionEnd are not within
	 *             the edit buffer
	 */
	public void replace(long selectionStart, long selectionEnd, String str)
	throws IndexOutOfBoundsException;

	/**
	 * Updates the contents of the edit buffer with a new String.
	 * 
	 * @param str String The String to be set as the contents of the edit buffer
	 * @throws IllegalArgumentException If the String is not acceptable as the contents of the edit buffer
	 */
	public void update(String str) throws IllegalArgumentException;

	/**
	 * @return String The current contents of the edit buffer
	 */
	public String toString();

	/**
	 * @return An array of EditorItems representing the current contents of the edit buffer
	 */
	public EditorItem[] getItems();

	/**
	 * Merges a new set of serialized results into this edit buffer
	 * 
	 * @param result A byte array representing the serialized results
	 * @param resultStartIndex long The start index in the buffer where results are to be merged
	 * @param resultLength long The length of the results to be merged
	 */
	public void merge(byte[] result, long resultStartIndex, long resultLength) 
	throws IllegalArgumentException;
	
	/**
	 * Merges a new set of serialized results into this edit buffer
	 * The new results are always merged at the end of the existing edit buffer
	 * 
	 * @param result A byte array representing the serialized results
	 */
	public void append(byte[] result) 
	throws IllegalArgumentException;
}
