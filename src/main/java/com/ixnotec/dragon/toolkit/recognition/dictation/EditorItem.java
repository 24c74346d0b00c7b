package com.ixnotec.dragon.toolkit.recognition.dictation;

/**
 * Interface representing a dictation edit buffer item. Every EditorItem is either a WhiteSpace object, or a Token object
 */
public interface EditorItem {
	/**
	 * AlterChoiceImpl.mergeTokens skips WHITE_SPACE items and stops matching at a WORD item, so
	 * only TOKEN items can count as already-present tokens.
	 */
	public enum Type {
		/**
		 * Represents a Token item, which, unless dictated with a no-space directive, is separated from other Tokens by a WHITE_SPACE EditorItem
		 */
		TOKEN, 
		/**
		 * Represents the written form of a Token item, or a WHITE_SPACE item
		 */
		WORD, 
		/**
		 * Represents a WHITE_SPACE item (either a single space or a newline)
		 */
		WHITE_SPACE
	}

	/**
	 * Provides the type of the EditorItem
	 */
	public Type getType();

	/**
	 * Returns the length of this EditorItem
	 */
	public int length();

	/**
	 * Returns the String representation of this EditorItem
	 */
	public String toString();
}
