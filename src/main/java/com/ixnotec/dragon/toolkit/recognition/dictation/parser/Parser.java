package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import java.io.IOException;

/**
 * A parser of a serialized dictation result.
 */
public interface Parser {
	public void parse() throws IOException;
	public String getError();
	public boolean hasResult();
}
