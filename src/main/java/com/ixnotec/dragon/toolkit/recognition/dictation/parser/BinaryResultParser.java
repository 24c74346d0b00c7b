package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer.ByteUtil;
import com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer.DictationResultImpl;
import com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer.DictationSentence;
import com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer.TimedWord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Parser for the binary form of a dictation result. All numbers are little-endian:
 * <pre>
 * int sentence count
 * per sentence: unsigned short confidence (thousandths), unsigned short word count,
 *     per word: unsigned int start (ms), unsigned int end (ms), unsigned short confidence
 *     (thousandths), zero-terminated UTF-8 text
 * optional: unsigned short entry count, per entry zero-terminated UTF-8 key and value
 * </pre>
 * A buffer that ends early throws ArrayIndexOutOfBoundsException.
 */
public final class BinaryResultParser {
	private final byte[] data;
	private int offset;

	public BinaryResultParser(byte[] resultsBuffer) {
		if (resultsBuffer == null)
			throw new IllegalArgumentException("Buffer cannot be null");
		this.data = resultsBuffer;
	}

	public final DictationResultImpl parse() {
		offset = 0;
		int count = readInt();
		ArrayList<DictationSentence> sentences = new ArrayList<DictationSentence>();
		for (int s = 0; s < count; s++) {
			DictationSentence sentence = new DictationSentence();
			sentence.setConfidence(readShort() / 1000.0);
			int words = readShort();
			for (int w = 0; w < words; w++) {
				long start = readUnsignedInt();
				long end = readUnsignedInt();
				double confidence = readShort() / 1000.0;
				sentence.addWord(new TimedWord(readString(), start, end, confidence));
			}
			sentences.add(sentence);
		}
		Map<String, String> extra = null;
		if (offset < data.length) {
			extra = new HashMap<String, String>();
			for (int e = readShort(); e > 0; e--) {
				extra.put(readString(), readString());
			}
		}
		return new DictationResultImpl(sentences, extra);
	}

	private int readInt() {
		int v = ByteUtil.readInt(data, offset);
		offset += 4;
		return v;
	}

	private long readUnsignedInt() {
		long v = ByteUtil.readUnsignedInt(data, offset);
		offset += 4;
		return v;
	}

	private int readShort() {
		int v = ByteUtil.readUnsignedShort(data, offset);
		offset += 2;
		return v;
	}

	private String readString() {
		int length = ByteUtil.stringLength(data, offset);
		if (offset + length >= data.length)
			throw new ArrayIndexOutOfBoundsException("String is not terminated");
		String s = ByteUtil.decodeString(data, offset, length, "UTF-8");
		offset += length + 1;
		return s;
	}
}
