package com.ixnotec.dragon.toolkit.recognition.dictation;

/**
 * Interface to an alternative choice. The AlterChoice object provides an alternative sequence of tokens (words, whitespace) to replace
 * a selection. The number of tokens can vary between different alternative choices. 
 */
public interface AlterChoice {
	/**
	 * Returns the String representation of this AlterChoice object
	 */
	public String toString();
	
	/**
	 * Returns the number of EditorItems contained in this AlterChoice object
	 */
	public int size();
	
	/**
	 * Returns the EditorItem at given position
	 */
	public EditorItem editorItemAt(int position);
}
