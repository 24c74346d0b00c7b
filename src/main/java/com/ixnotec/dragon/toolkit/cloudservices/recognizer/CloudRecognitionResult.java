/*
 * Holds the dictionary a server result carried and whether it was the final one; CloudRecognizer
 * builds one from each TransactionResult it passes on.
 */
package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * A recognition result from the server; the final one ends the recognition.
 */
public class CloudRecognitionResult {
	private final Data.Dictionary dictionary;
	private final boolean isFinal;

	public CloudRecognitionResult(Data.Dictionary dictionary, boolean isFinal) {
		this.dictionary = dictionary;
		this.isFinal = isFinal;
	}

	public Data.Dictionary getDictionary() {
		return dictionary;
	}

	public boolean isFinal() {
		return isFinal;
	}

	@Override
	public String toString() {
		// The dictionary is printed by its own toString.
		return "CloudRecognitionResult(final " + isFinal + ", " + dictionary + ")";
	}
}
