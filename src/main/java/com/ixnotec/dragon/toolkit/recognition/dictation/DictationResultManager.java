/*
 * Turns serialized recognizer output into dictation results, edit buffers or interpretation lists
 * through static factories. A null input, or one shorter than four bytes, is logged and rejected
 * with IllegalArgumentException before any parser runs. Otherwise parseResult reads the first 20
 * bytes to choose between an XML parser and a binary parser. Any exception raised while parsing is
 * rewrapped as IllegalArgumentException, so callers handle a single exception type for malformed
 * buffers. Edit buffers built here are bound to a maximum length and to the parsed result they
 * start from.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation;

import com.ixnotec.dragon.toolkit.recognition.dictation.parser.BinaryResultParser;
import com.ixnotec.dragon.toolkit.recognition.dictation.parser.InterpretationParser;
import com.ixnotec.dragon.toolkit.recognition.dictation.parser.SimpleResultParser;
import com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer.ByteUtil;
import com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer.DictationResultImpl;
import com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer.EditBufferImpl;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationList;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.io.IOException;

/**
 * Manager object for the dictation parser results. Takes a byte array holding serialized results
 * and parses it into result objects.
 */
public class DictationResultManager {

	public static DictationResult createDictationResult(byte[] input) 
		throws IllegalArgumentException {
		return parseResult(input);
	}

	private static DictationResultImpl parseResult(byte[] input) 
		throws IllegalArgumentException {
		DictationResultImpl result = null;
		if (input != null && input.length >= 4) {
			try {
				BinaryResultParser parser = null;
				// Detect if the input buffer is XML (only buffers longer than the 20-byte header are checked)
				String header;
				// The header is decoded as ISO-8859-1, so each byte maps to one character. It
				// counts as XML if it starts with "<?xml", or if it contains both "<?" and "xml"
				// anywhere in those 20 bytes. A buffer of 20 bytes or fewer is never checked and
				// always goes to the binary parser.
				if (input.length > 20 && ((header = ByteUtil.decodeString(input, 0, 20, "ISO-8859-1")).startsWith("<?xml") || (header.indexOf("<?") >= 0 && header.indexOf("xml") >= 0))) {
					final SimpleResultParser xmlParser = new SimpleResultParser(input);
					xmlParser.parse();
					// The XML parser reports failure through a non-empty error string rather than
					// an exception, so it is turned into an IOException here to reach the shared
					// catch below.
					if (!"".equals(xmlParser.getError())) {
						throw new IOException(xmlParser.getError());
					}
					// XML results return directly from inside the try; the binary path falls
					// through to the parse call below.
					return xmlParser.getResult();
				} else {
					parser = new BinaryResultParser(input);
				}
				result = parser.parse();
			} catch (Exception e) {
				throw new IllegalArgumentException("Cannot parse dictation results: illegal format "
						+ "buffer.");
			}
		} else 
		{
			String error = "Cannot parse dictation results: The buffer length is too small to be containing any results.";
			Logger.error(DictationResultManager.class, error);
			throw new IllegalArgumentException(error);
		}
		return result;
	}

	public static DictationEditBuffer createDictationEditBuffer(DictationResult results, long maxLength) 
	{
		// The cast requires results to be a DictationResultImpl, such as one from
		// createDictationResult; another implementation throws ClassCastException.
		return new EditBufferImpl(maxLength, (DictationResultImpl) results);
	}

	public static DictationEditBuffer createDictationEditBuffer(byte[] buffer, long maxLength) 
		throws IllegalArgumentException {
		// A parse failure surfaces as IllegalArgumentException before any edit buffer is built.
		DictationResultImpl result = parseResult(buffer);
		return new EditBufferImpl(maxLength, result);
	}

	public static InterpretationList createInterpretationResult(byte[] input) 
	throws IllegalArgumentException {
		InterpretationParser parser = null;
		InterpretationList result = null;
		// Uses the same four-byte minimum as parseResult, but there is no XML detection: all
		// accepted input goes to InterpretationParser.
		if (input != null && input.length >= 4) {
			try {
				parser = new InterpretationParser(input);
				parser.parse();
				result = parser.getResult();
			} catch (Exception e) {
				Logger.error(DictationResultManager.class, "Error parsing interpretation result", e);
				throw new IllegalArgumentException("Cannot parse interpretation results: illegal format "
						+ "buffer.");
			}
		} else {
			String error = "Cannot parse interpretation results: The buffer length is too small to be containing any results.";
			Logger.error(DictationResultManager.class, error);
			throw new IllegalArgumentException(error);
		}
		return result;
	}
}
