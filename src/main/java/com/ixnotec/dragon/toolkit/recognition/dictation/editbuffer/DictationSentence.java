package com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer;

import com.ixnotec.dragon.toolkit.recognition.dictation.Sentence;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sentence of a dictation result: its words in time order, each a TimedWord, and a confidence.
 * A word takes the half-open time span [start, end).
 */
public class DictationSentence implements Sentence, JSONCompliant {
	private ArrayList<TimedWord> words = new ArrayList<TimedWord>();
	private double confidence;

	public DictationSentence() {
	}

	public final void addWord(TimedWord word) {
		words.add(word);
	}

	public final void setConfidence(double confidence) {
		this.confidence = confidence;
	}

	@Override
	public double getConfidenceScore() {
		return confidence;
	}

	@Override
	public final int size() {
		return words.size();
	}

	@Override
	public final Token tokenAt(int position) {
		return words.get(position);
	}

	/**
	 * Start of the first word, 0 when there is none.
	 */
	@Override
	public final long getStartTime() {
		return words.isEmpty() ? 0 : words.get(0).getStartTime();
	}

	/**
	 * End of the last word, 0 when there is none.
	 */
	@Override
	public final long getEndTime() {
		return words.isEmpty() ? 0 : words.get(words.size() - 1).getEndTime();
	}

	/**
	 * The live list of words.
	 */
	public final List<? extends Token> getTokenList() {
		return words;
	}

	/**
	 * The words whose span overlaps [start, end), in order.
	 */
	public final ArrayList<Token> getTokens(long start, long end) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		for (TimedWord w : words) {
			if (w.getStartTime() < end && w.getEndTime() > start) {
				tokens.add(w);
			}
		}
		return tokens;
	}

	/**
	 * A parser sets a word's text after creating it, so its spacing directives are not stripped yet:
	 * such words are rebuilt from their text, which strips them and sets the word's flags.
	 */
	public final void normalize() {
		for (int i = 0; i < words.size(); i++) {
			TimedWord w = words.get(i);
			if (w.getText().indexOf("\\*no-space-") != -1) {
				TimedWord n = new TimedWord(w.getText(), w.getStartTime(), w.getEndTime(), w.getConfidenceScore());
				n.getHomophones().addAll(w.getHomophones());
				if (w.getSpokenForms() != null) {
					for (Map.Entry<String, String> e : w.getSpokenForms().entrySet()) {
						n.addSpokenForm(e.getKey(), e.getValue());
					}
				}
				words.set(i, n);
			}
		}
	}

	/**
	 * Replaces the words overlapping [boundary, end) with copies of the other sentence's words (whose
	 * times start at 0) moved to boundary; a null other only removes them. The words after the range
	 * move by otherMaxTiming - (end - boundary), the change in length of the range, in every sentence
	 * alike. Words are moved in place, so an edit buffer holding them sees the new times.
	 */
	public final void merge(DictationSentence other, long boundary, long end, long otherMaxTiming) {
		final long shift = otherMaxTiming - (end - boundary);
		ArrayList<TimedWord> merged = new ArrayList<TimedWord>();
		ArrayList<TimedWord> after = new ArrayList<TimedWord>();
		for (TimedWord w : words) {
			if (w.getEndTime() <= boundary) {
				merged.add(w);
			} else if (w.getStartTime() >= end) {
				w.setStartTime(w.getStartTime() + shift);
				w.setEndTime(w.getEndTime() + shift);
				after.add(w);
			}
		}
		if (other != null) {
			for (TimedWord w : other.words) {
				TimedWord c = w.copy();
				c.setStartTime(c.getStartTime() + boundary);
				c.setEndTime(c.getEndTime() + boundary);
				merged.add(c);
			}
		}
		merged.addAll(after);
		words = merged;
	}

	public DictationSentence copy() {
		DictationSentence s = new DictationSentence();
		s.confidence = confidence;
		for (TimedWord w : words) {
			s.words.add(w.copy());
		}
		return s;
	}

	/**
	 * Moves the words starting at or after from by offset.
	 */
	public final void shiftTime(long offset, long from) {
		for (TimedWord w : words) {
			if (w.getStartTime() >= from) {
				w.setStartTime(w.getStartTime() + offset);
				w.setEndTime(w.getEndTime() + offset);
			}
		}
	}

	/**
	 * The words separated by spaces, except where a no-space directive stands.
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		boolean noSpace = true;
		for (TimedWord w : words) {
			if (!w.hasNoSpaceBeforeDirective() && !noSpace) {
				buffer.append(' ');
			}
			buffer.append(w.toString());
			noSpace = w.hasNoSpaceAfterDirective();
		}
		return buffer.toString();
	}

	@Override
	public JSONObject toJSON() {
		CompliantJSONObject json = new CompliantJSONObject();
		JSONArray array = new JSONArray();
		for (TimedWord w : words) {
			array.put(w.toJSON());
		}
		json.putValue("words", array);
		json.putValue("conf", Double.valueOf(confidence));
		return json;
	}

	public static DictationSentence fromJSON(JSONObject json) throws JSONException {
		DictationSentence s = new DictationSentence();
		JSONArray array = json.getJSONArray("words");
		for (int i = 0; i < array.length(); i++) {
			s.words.add(TimedWord.fromJSON(array.getJSONObject(i)));
		}
		s.confidence = json.getDouble("conf");
		return s;
	}

	@Override
	public int hashCode() {
		return words.hashCode() + (int) (confidence * 1000);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		DictationSentence s = (DictationSentence) o;
		return words.equals(s.words) && confidence == s.confidence;
	}
}
