/*
 * Holds one recognition outcome as three interpreted recognitions (local, remote and combined)
 * together with a list of slot names, and converts it to and from JSON. The package-private
 * constructor derives the combined result by handing the local and remote results to a combiner,
 * while createFromJSON uses the private constructor to restore a stored combined result as it was.
 * The slot list is copied on the way in and on the way out, so no caller shares it. The raw
 * getters return null here, and a subclass such as CompositeRecognitionResult overrides them.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HybridRecognitionResult implements JSONCompliant{
	private final InterpretedRecognition result;

	private final InterpretedRecognition localResult;
	private final InterpretedRecognition remoteResult;
	
	/**
	 * Never null: both constructors start from an empty list and add the given names only when a
	 * list is passed.
	 */
	private final ArrayList<String> slotsToUpdate;

	/**
	 * Returns the combined result.
	 * 
	 * @return The combined result.
	 */
	public InterpretedRecognition getResult() {
		return result;
	}
	
	/**
	 * Returns the local result.
	 * 
	 * @return The local result.
	 */
	public InterpretedRecognition getLocalResult() {
		return localResult;
	}
	
	/**
	 * Returns the remote result.
	 * 
	 * @return The remote result.
	 */
	public InterpretedRecognition getRemoteResult() {
		return remoteResult;
	}
	
	/**
	 * INTERNAL: Gets a copy of the slots to update.
	 * 
	 * @return The list of slots to update.
	 */
	public List<String> getSlotsToUpdate() {
	    // Builds a fresh list on each call, so changes made by the caller do not reach this
	    // result.
	    ArrayList<String> ret = new ArrayList<String>(slotsToUpdate.size());
	    ret.addAll(slotsToUpdate);
	    return ret;
	}
	
	HybridRecognitionResult(final InterpretedRecognition localResult, final InterpretedRecognition remoteResult, final InterpretedRecognitionCombiner combiner, final List<String> slotsToUpdate) throws InterpretException {
		this.localResult = localResult;
		this.remoteResult = remoteResult;
		
		// Without a combiner the combined result is an empty InterpretedRecognition rather than
		// null; an InterpretException from the combiner propagates out of the constructor.
		if (combiner != null) {
		    this.result = combiner.combine(localResult, remoteResult);
		} else {
		    this.result = new InterpretedRecognition();
		}
		
		this.slotsToUpdate = new ArrayList<String>();
		if (slotsToUpdate != null) this.slotsToUpdate.addAll(slotsToUpdate);
	}
	
	/**
	 * Private so that only createFromJSON sets the combined result directly, including to null
	 * when the JSON had no "result" object.
	 */
	private HybridRecognitionResult(final InterpretedRecognition localResult, final InterpretedRecognition remoteResult, final InterpretedRecognition result, final List<String> slotsToUpdate) {
		this.localResult = localResult;
		this.remoteResult = remoteResult;
		this.result = result;
		
		this.slotsToUpdate = new ArrayList<String>();
		if (slotsToUpdate != null) this.slotsToUpdate.addAll(slotsToUpdate);
	}
	
	/**
	 * Returns the raw local result.
	 * @return the raw local result, or null.
	 */
	public LocalRecognitionResult getRawLocalResult() {
	    // Hook for subclasses that keep the raw engine output; this class has none to return.
	    return null; 
	}

	/**
	 * Returns the raw list of cloud results.
	 * @return the raw list of cloud results, or null.
	 */
    public List<CloudRecognitionResult> getRawRemoteResults() {
        return null; 
    }

    /**
     * Returns the remote recognition error.
     * @return the remote recognition error, or null.
     */
    public CloudRecognitionError getEventualRemoteError() {
        return null; 
    }

    @Override
	public JSONObject toJSON() {
		CompliantJSONObject json = new CompliantJSONObject();
		json.tryPut("result", result);

		if (localResult != null) json.tryPut("local", localResult.toJSON());
		if (remoteResult != null) json.tryPut("remote", remoteResult.toJSON());
		
		// The array is written only when there is at least one slot. For an empty list the key is
		// absent, createFromJSON then reads null, and the constructor turns that back into an
		// empty list, so the round trip still gives an empty list.
		if (slotsToUpdate.size() > 0) {
		    JSONArray slots = new JSONArray();
		    for (int i = 0; i < slotsToUpdate.size(); i++) {
		        slots.put(slotsToUpdate.get(i));
		    }
		    
		    json.tryPut("slots_to_update", slots);
		}
		
		return json;
	}
	
	/**
	 * Every key is optional: a missing object gives null for that recognition and a missing array
	 * gives no slots, while an entry that getString cannot read as a string throws JSONException.
	 */
	public static HybridRecognitionResult createFromJSON(JSONObject json) throws JSONException {
		final JSONObject resultJson = json.optJSONObject("result");
		final JSONObject localJson = json.optJSONObject("local");
		final JSONObject remoteJson = json.optJSONObject("remote");
		final JSONArray slotsJson = json.optJSONArray("slots_to_update");
		
		final List<String> slots;
		if (slotsJson == null) {
		    slots = null;
		} else {
		    slots = new ArrayList<String>(slotsJson.length());
		    for (int i = 0; i < slotsJson.length(); i++) {
		        slots.add(slotsJson.getString(i));
		    }
		}
		
		final InterpretedRecognition localResult;
		final InterpretedRecognition remoteResult;
		final InterpretedRecognition result;
		
		if (localJson == null) {
			localResult = null;
		} else {
			localResult = InterpretedRecognition.createFromJSON(localJson);
		}
		
		if (remoteJson == null) {
			remoteResult = null;
		} else {
			remoteResult = InterpretedRecognition.createFromJSON(remoteJson);
		}
		
		if (resultJson == null) {
			result = null;
		} else {
			result = InterpretedRecognition.createFromJSON(resultJson);
		}
		
		return new HybridRecognitionResult(localResult, remoteResult, result, slots);
	}
	
	@Override
	public final int hashCode() {
		// Uses the three recognitions only and leaves out the slot list; equal objects still get
		// equal hashes because equals compares these same three fields as well.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((localResult == null) ? 0 : localResult.hashCode());
		result = prime * result + ((remoteResult == null) ? 0 : remoteResult.hashCode());
		result = prime * result + ((this.result == null) ? 0 : this.result.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object object) {
		if (this == object) return true;
		if (object == null) return false;
		// Comparing exact classes means a CompositeRecognitionResult never equals a plain
		// HybridRecognitionResult, even when their fields match.
		if (getClass() != object.getClass()) return false;
		
		final HybridRecognitionResult other = (HybridRecognitionResult) object;
		
		if (localResult == null) {
			if (other.localResult != null) return false;
		} else if (!localResult.equals(other.localResult)) return false;
		
		if (remoteResult == null) {
			if (other.remoteResult != null) return false;
		} else if (!remoteResult.equals(other.remoteResult)) return false;
		
		if (result == null) {
			if (other.result != null) return false;
		} else if (!result.equals(other.result)) return false;
		
		// The list is non-null by construction, so this is a plain list comparison, which depends
		// on the order of the slot names.
		if (slotsToUpdate == null) {
			if (other.slotsToUpdate != null) return false;
		} else if (!slotsToUpdate.equals(other.slotsToUpdate)) return false;
		
		return true;
	}

}
