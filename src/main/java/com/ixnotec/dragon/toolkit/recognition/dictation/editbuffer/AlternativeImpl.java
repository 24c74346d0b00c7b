/*
 * Represents one alternative as a token list and rebuilds its text with spacing governed by each
 * token's no-space directives.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer;

import com.ixnotec.dragon.toolkit.recognition.dictation.Alternative;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import java.util.ArrayList;

final class AlternativeImpl implements Alternative {
	private ArrayList<Token> tokens;
	
	public AlternativeImpl() {
		this.tokens = new ArrayList<Token>();
	}
	
	/**
	 * Keeps the given list by reference, so later changes to it show through.
	 */
	public AlternativeImpl(ArrayList<Token> tokens) {
		this.tokens = tokens;
	}
	
	public final String toString() {
		if (tokens.size() == 0) {
			return "";
		}
		StringBuffer buffer = new StringBuffer("");
		// Starts true so that no space precedes the first token; for example, tokens "New" and
		// "York" with no directives give "New York".
		boolean mustNotHaveSpace = true;
		for (int i = 0; i < tokens.size(); ++i) {
			// Tokens must be TimedWord instances, or the cast throws ClassCastException.
			final Token curToken = ((TimedWord)tokens.get(i));
			if (!curToken.hasNoSpaceBeforeDirective() && !mustNotHaveSpace) {
				buffer.append(' ');
			}
			buffer.append(this.tokenAt(i).toString());
			mustNotHaveSpace = curToken.hasNoSpaceAfterDirective();
		}
		return buffer.toString();
	}
	
	public final int size() {
		return tokens.size();
	}
	
	public final Token tokenAt(int position) {
		return ((TimedWord)tokens.get(position));
	}
}
