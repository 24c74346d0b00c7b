/*
 * Holds a list of dictation sentences and an optional string map of extra information, and
 * normalizes every sentence when it is constructed. merge and append fold another result into this
 * one sentence by sentence. Sentences at shared indices go through DictationSentence.merge, while
 * extra sentences from the other result are copied, time-shifted and added, and the
 * extra-information maps are combined last. getAlternatives gathers, for each sentence, the tokens
 * inside a time window and drops any whose text repeats. toJSON and fromJSON convert to and from
 * an object with a "sentences" array and an optional "extra" object.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer;

import com.ixnotec.dragon.toolkit.recognition.dictation.Alternative;
import com.ixnotec.dragon.toolkit.recognition.dictation.Alternatives;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.Sentence;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONArray;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An implementation of {@code DictationResult}. */
public final class DictationResultImpl extends DictationResult {

	/**
	 * The constructor stores the caller's list as is, so merge and append add sentences to that
	 * same list object.
	 */
	private ArrayList<DictationSentence> sentences;
	/**
	 * May be null; mergeExtraInfo creates a map on demand when another result brings extra
	 * information.
	 */
	private Map<String,String> extraInfo;
	
	/**
	 * results must not be null, because its size is read. Each sentence is normalized in place, so
	 * the caller's sentence objects are changed too.
	 */
	public DictationResultImpl(final ArrayList<DictationSentence> results, final Map<String,String> info) {
	    StringBuilder logmsg = new StringBuilder();
        logmsg.append("Received ");
        logmsg.append(results.size());
        logmsg.append(" sentences constituting the dictation result.");
		sentences = results;
		extraInfo = info;
        for (int i=0; i<sentences.size(); i++) {
    		sentences.get(i).normalize();
        }
	}

	@Override
	public final Sentence sentenceAt(final int index) {
		return getSentence(index);
	}

	// Note: not public!
	final DictationSentence getSentence(final int index) {
		// An index outside [0, size) yields null rather than an exception; for example, index 3 on
		// a three-sentence result returns null.
		if ((index>=0) && (index<sentences.size())) {
			return sentences.get(index);
		} else {
			return null;
		}
	}

	@Override
	public final int size() {
		return sentences.size();
	}

	@Override
	public final Map<String,String> getExtraInformation() {
		return extraInfo;
	}

	@Override
	public final String toString() {
        // Only the first sentence's text is returned, or an empty string when there are no
        // sentences.
        if (sentences.size()>0) {
    		return sentences.get(0).toString();
    	} else {
			return "";
		}
	}
	
	/**
	 * The two counters are summed only when both maps hold them; "120" and "80" become "200", and
	 * a non-numeric value makes parseInt throw NumberFormatException. InputAudioLength is taken
	 * from the other map, replacing this one's value.
	 */
	private void mergeExtraInfo(final Map<String,String> otherExtraInfo) {
		// A result without extra information counts as one with none.
		if (otherExtraInfo == null) return;
		if (extraInfo == null) extraInfo = new HashMap<String,String>();
		String thisValue;
		String otherValue;
		String converted;

		thisValue = extraInfo.get("utterance-length");
		otherValue = otherExtraInfo.get("utterance-length");
		if ((thisValue != null) && (otherValue != null)) {
			converted = Integer.toString(Integer.parseInt(thisValue) + Integer.parseInt(otherValue));
			extraInfo.put("utterance-length", converted);
		}
		thisValue = extraInfo.get("processed-audio-frame-count");
		otherValue = otherExtraInfo.get("processed-audio-frame-count");
		if ((thisValue != null) && (otherValue != null)) {
			converted = Integer.toString(Integer.parseInt(thisValue) + Integer.parseInt(otherValue));
			extraInfo.put("processed-audio-frame-count", converted);
		}
		final String length;
		if((length = otherExtraInfo.get("InputAudioLength")) != null) {
			extraInfo.put("InputAudioLength", length);
		}
	}

	/* The timing boundary is used here to enforce
	 * some boundary conditions on the merge region.
	 */
	@Override
	public final void merge(final DictationResult otherDictationResult,
			final long timingBoundary,  final long timingEnd) {
		if (timingBoundary < 0) {
			throw new IllegalArgumentException("Timings cannot be negative");
		}
		if (timingBoundary > timingEnd){
			throw new IllegalArgumentException(
					"The timings are corrupted, the timingBegin is greater than the timingEnd");
		}
		// maxTiming is the latest end time among this result's sentences. It stays 0 for an empty
		// result, so any positive timingEnd is rejected below.
		final int size = size();
		long maxTiming = 0;
		long otherResultMaxTiming = 0; 
		long tmp;
		for(int j=0; j<size;j++){
			tmp = getSentence(j).getEndTime();
			if(tmp > maxTiming){
				maxTiming = tmp;
			}
		}
		
		if( timingEnd > maxTiming ){
			throw new IllegalArgumentException("timingEnd is greater than maximum time");
		}
		// The other result's latest end time is passed to every sentence merge.
		final int otherDictationResultSize = otherDictationResult.size();
		for(int j=0; j<otherDictationResultSize;j++){
			// The casts here and below require the other result to be a DictationResultImpl
			// holding DictationSentence objects; any other type throws ClassCastException.
			tmp = ((DictationSentence)otherDictationResult.sentenceAt(j)).getEndTime();
			if(tmp > otherResultMaxTiming){
				otherResultMaxTiming = tmp;
			}
		}
		
		// Each of this result's sentences is merged with the sentence at the same index, or with
		// null when the other result has fewer sentences.
		for(int j=0; j<size;j++){
			DictationSentence otherSentence = null;
			if(j<otherDictationResultSize){
				otherSentence = ((DictationResultImpl) otherDictationResult).getSentence(j);
			}
			getSentence(j).merge(otherSentence, timingBoundary, timingEnd ,otherResultMaxTiming);		
		}
		
		// Sentences beyond this result's count are copied with copy() and shifted by
		// timingBoundary before being added as new sentences.
		for(int j=size; j<otherDictationResultSize;j++){
			DictationSentence otherSentence = (DictationSentence)otherDictationResult.sentenceAt(j);
			otherSentence = otherSentence.copy();
			otherSentence.shiftTime(timingBoundary, 0);
			sentences.add(otherSentence);
		}
		mergeExtraInfo(otherDictationResult.getExtraInformation());
	}

	@Override
	public final void append(final DictationResult newDR) {
		if (newDR == null) {
			throw new IllegalArgumentException("newDR cannot be null!");
		}

		// The boundary is this result's latest end time, and it is used as both the start and the
		// end of the merge window. For example, with sentences ending at 1500 and 1800, the new
		// sentences are merged at 1800. otherResultMaxTiming stays 0 here.
		final int size = size();
		long timingBoundary = 0;
		long otherResultMaxTiming = 0; 
		long tmp;

		for (int j = 0; j < size; j++) {
			tmp = getSentence(j).getEndTime();
			if (tmp > timingBoundary) {
				timingBoundary = tmp;
			}
		}

		final int newDRSize = newDR.size();

		for (int j = 0; j < size; j++) {
			DictationSentence otherSentence = null;
			if(j < newDRSize) {
				otherSentence = (DictationSentence)newDR.sentenceAt(j);
			}
			getSentence(j).merge(otherSentence, timingBoundary, timingBoundary ,otherResultMaxTiming);		
		}

		for(int j = size; j < newDRSize; j++) {
			DictationSentence otherSentence = ((DictationSentence)newDR.sentenceAt(j)).copy();
			otherSentence.shiftTime(timingBoundary, 0);
			sentences.add(otherSentence);
		}
		
		mergeExtraInfo(newDR.getExtraInformation());
	}

	@Override
	public final Alternatives getAlternatives(final long timingBoundary, final long timingEnd) {
        StringBuilder logmsg = new StringBuilder();
        logmsg.append("Getting alternatives of at times [");
        logmsg.append(timingBoundary);
        logmsg.append(", ");
        logmsg.append(timingEnd);
        logmsg.append("]");
		// An empty or inverted window yields null.
		if (timingEnd < 0 || timingEnd < timingBoundary) {
			return null;
		}

		long tmp;

		// return null if start position is after end of utterance
		long maxTiming = 0;
		for (int j = 0; j < size(); j++) {
			tmp = getSentence(j).getEndTime();
			if (tmp > maxTiming) {
				maxTiming = tmp;
			}
		}
		// Null is also returned when the window starts at or after the latest end time, and always
		// for an empty result, where that time is 0.
		if (timingBoundary >= maxTiming) {
			return null;
		}

		final ArrayList<Alternative> alts = new ArrayList<Alternative>();
		final ArrayList<String> altStrings = new ArrayList<String>();
		AlternativeImpl alt;
		String tokens;
		// Each sentence can add at most one alternative, built from its tokens within the window.
		// Empty ones are skipped, and one whose text matches an earlier alternative is dropped, so
		// the earlier sentence wins.
		for (int s = 0; s < sentences.size(); s++) {
			final DictationSentence sentence = sentences.get(s);
			final ArrayList<Token> nestedUdtTokens = sentence.getTokens(timingBoundary, timingEnd);
			alt = new AlternativeImpl(nestedUdtTokens);
            logmsg = new StringBuilder();
            logmsg.append("Got alternative [");
            logmsg.append(alt);
            logmsg.append("] for sentence at index ");
            logmsg.append(s);
			if (1 > alt.size()) {
                logmsg = new StringBuilder();
                logmsg.append("Got no alternative for sentence at index ");
                logmsg.append(s);
			} else {
				tokens = alt.toString();
				// don't add the same string again
				if(!altStrings.contains(tokens)) {
					alts.add(alt);
					altStrings.add(tokens);
				}
			}
		}
		// No alternatives gives null, not an empty Alternatives object.
		if (1>alts.size()) {
			return null;
		} else {
			return new AlternativesImpl(alts);
		}
	}

	public final JSONObject toJSON() {
		final CompliantJSONObject jSentences = new CompliantJSONObject();
		final CompliantJSONArray jsentencesArr = new CompliantJSONArray();
		
		for(DictationSentence dictationSentence: sentences){
			jsentencesArr.addCompliant(dictationSentence);
		}
		
		jSentences.putValue("sentences", jsentencesArr);

		if(extraInfo != null){
			final CompliantJSONObject extraObj = new CompliantJSONObject();
			for(Map.Entry<String, String> entry : extraInfo.entrySet()){
				extraObj.putValue(entry.getKey(), entry.getValue());
			}
			jSentences.putValue("extra", extraObj);
		}
		
		return jSentences;
	}

	/**
	 * "sentences" is required, and getJSONArray throws JSONException when it is missing. "extra"
	 * is optional, and each of its values is read with getString.
	 */
	public static DictationResultImpl fromJSON(final JSONObject jsonObj) throws JSONException{
		final JSONArray sentencesArr = jsonObj.getJSONArray("sentences");
		final ArrayList<DictationSentence> sentences = new ArrayList<DictationSentence>(sentencesArr.length());
		for(int i=0; i < sentencesArr.length(); ++i){
			final DictationSentence sentence = DictationSentence.fromJSON(sentencesArr.getJSONObject(i));
			sentences.add(sentence);
		}
		final JSONObject extraObj = jsonObj.optJSONObject("extra");
		Map<String, String> extraInfo = null;
		if (extraObj != null) {
			extraInfo = new HashMap<String, String>();
			final JSONArray names = extraObj.names();
			for (int i=0; i < names.length(); ++i) {
				final String name = names.getString(i);
				extraInfo.put(name, extraObj.getString(name));
			}
		}
		return new DictationResultImpl(sentences, extraInfo);
	}

	@Override
	public final int hashCode() {
		// Uses the same two fields as equals, so equal results hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((extraInfo == null) ? 0 : extraInfo.hashCode());
		result = prime * result
				+ ((sentences == null) ? 0 : sentences.hashCode());
		return result;
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DictationResultImpl other = (DictationResultImpl) obj;
		if (extraInfo == null) {
			if (other.extraInfo != null) {
				return false;
			}
		} else if (!extraInfo.equals(other.extraInfo)) {
			return false;
		}
		if (sentences == null) {
			if (other.sentences != null) {
				return false;
			}
		} else if (!sentences.equals(other.sentences)) {
			return false;
		}
		return true;
	}

}
