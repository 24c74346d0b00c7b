package com.ixnotec.dragon.toolkit.recognition.dictation;

/**
 * Interface for accessing sentence level information
 */
public interface Sentence {
	
	/**
	 * Returns the number of tokens contained in this sentence
	 */
	public int size();
	
	/**
	 * Returns the token at a given position contained in this sentence
	 * 
	 * @param position int The position of the token
	 */
	public Token tokenAt(int position);
	
	/**
	 * Returns the overall confidence score for this sentence
	 */
	public double getConfidenceScore();
	
	/**
	 * Returns the start time of this sentence
	 */
	public long getStartTime();
	
	/**
	 * Returns the end time of this sentence
	 */
	public long getEndTime();
	
	/**
	 * Returns a new string with the sentence tokens
	 */
	public String toString();	
}
