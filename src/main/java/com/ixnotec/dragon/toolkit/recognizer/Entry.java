package com.ixnotec.dragon.toolkit.recognizer;

import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;

/**
 * An item, or entry, that was detected in a voice input.
 *
 */
public interface Entry {

	/**
	 * Returns the total search score for the entry.
	 */
	public int getTotalSearchScore();

	/**
	 * Returns the confidence score for the entry.
	 */
	public int getConfidence();

	/** An element of the recognition result */
	public interface Word {
		
	    /** 
	     * @return the text corresponding to that element.
	     */
	    public String getText();
	    
	    
	    /**
	     * @return the confidence score for that element
	     */
	    public int getConfidence();
	}

	public String getStartRule();

	/**
	 * Each Word carries its own confidence, separate from the entry-level getConfidence.
	 */
	public ReadOnlyList<Word> getWords();

}
