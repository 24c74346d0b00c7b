package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationList;

import java.io.IOException;

/**
 * Parser for the interpretations of a dictation result xml, read through a SimpleResultParser.
 */
public final class InterpretationParser {
	private final SimpleResultParser parser;

	public InterpretationParser(byte[] resultsBuffer) {
		parser = new SimpleResultParser(resultsBuffer);
	}

	/**
	 * Throws IOException with the parser's message when the xml cannot be parsed.
	 */
	public final void parse() throws IOException {
		parser.parse();
		if (!"".equals(parser.getError()))
			throw new IOException(parser.getError());
	}

	/**
	 * The interpretations, or null when there are none.
	 */
	public final InterpretationList getResult() {
		return parser.getRecognitionResult();
	}
}
