/*
 * Identifies a language by a short name plus a display description. Equality, hashing and the JSON
 * form use only the name, and createFromJSON maps a name back to the shared instance listed in
 * NMTLangSpecs.ALL_LANGUAGES.
 */
package com.ixnotec.dragon.toolkit.recognizer;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a language specifier for an NMT language.
 *
 */
public class NMTLanguage implements JSONCompliant {

	/** The UID for this language */
	public final String name; 
	/** A user-readable String describing this language */
	public final String description; 
	
	public NMTLanguage(String name, String description) {
		this.name = name;
		this.description = description;
	}
	
	@Override
	public final String toString() { return description; }
	
	@Override
	public final boolean equals(Object obj) {
	    if (obj == null)
	        return false;
	    
	    if (! (obj instanceof NMTLanguage))
	        return false;
	    
	    NMTLanguage rhs = (NMTLanguage)obj;
	    
	    // The description is ignored, so two instances with the same name but different
	    // descriptions are equal.
	    if (!rhs.name.equals(this.name))
	        return false;        
	    
	    return true;
	}
	
	@Override
	public final int hashCode() {
	    return name.hashCode();
	}
	
	@Override
	public JSONObject toJSON() {
	    CompliantJSONObject retval = new CompliantJSONObject();
	    // Only the name is written; the description comes back from the matching constant when
	    // read.
	    retval.putValue("name", name);
	    
	    return retval;
	}
	
	public static NMTLanguage createFromJSON(JSONObject jsonObject) throws JSONException {
	    
	    String name = jsonObject.getString("name");
	    // Returns the shared constant rather than a new object, e.g. {"name":"ged"} yields GERMAN;
	    // an unknown name ends in the JSONException below.
	    for (NMTLanguage candidate : NMTLangSpecs.ALL_LANGUAGES) {
	        if (candidate.name.equals(name))
	            return candidate;
	    } 
	    
	    throw new JSONException("Invalid language name: " + name);

	}
}
