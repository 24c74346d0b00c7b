package com.ixnotec.dragon.toolkit.recognition.dictation;

import java.util.Hashtable;
import java.util.List;

/**
 * Interface representing a single token surfaced to the developer. A token has a written form, which can have many spoken forms.
 */
public interface Token extends EditorItem{
	/**
	 * The edit buffer classes cast tokens to TimedWord, so other Token implementations fail there
	 * with ClassCastException. The no-space flags below decide where spaces are inserted.
	 */
	public double getConfidenceScore();
	public long getStartTime();
	public long getEndTime();
	
	/**
	 * @return true if a no-space directive was preceding this token in the user's input speech, and so that spaces should not be added before this token when displaying
	 */
	public boolean hasNoSpaceBeforeDirective();
	/**
	 * @return true if a no-space directive was following this token in the user's input speech, and so that spaces should not be added after this token when displaying
	 */
	public boolean hasNoSpaceAfterDirective();
	
	public String getWrittenForm();
	public Hashtable <String, String> getSpokenForms();
	public List<String> getHomophones();
	public String toString();
}
