package com.ixnotec.dragon.toolkit.recognizer;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;

import java.util.List;

import org.json.JSONObject;

/**
 * This list class represents a list of results returned for a 
 * recognition request with a Recognizer object. Entries are ordered by their
 * score; accordingly, the first item (at index 0) is the higher scoring entry.
 *
 * @param <EntryImplementation> The type of Entry this NBestList will hold
 * 
 * @see Entry
 *
 */
public class NbestList<EntryImplementation extends Entry> extends ReadOnlyList<EntryImplementation> implements JSONCompliant {

	/**
	 * Entries keep the given order and are never sorted here. Callers must supply them best first,
	 * as the class documentation expects.
	 */
	public NbestList(List<EntryImplementation> entries) {
		super(entries);
	}
	
	public NbestList(EntryImplementation... entries) {
		super(entries);
	}

	@Override
	public JSONObject toJSON() {
		return null;
	}
}
