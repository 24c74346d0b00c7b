package com.ixnotec.dragon.toolkit.util.json;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CompliantJSONObject extends JSONObject {

	// puts a json compliant object
	
	public final boolean putCompliant( String key, JSONCompliant value) {

		// Returns false for a null value, or when put rejects the key, as it does for a null key.
		if ( value != null) {
			try {
				put(key, value.toJSON());
				return true;
				
			} catch (JSONException e) {
				Logger.error(this, "Error adding to JSON");
			}
		}

		return false;
	}
	
	// puts a json standard type. see JSONObject for valid types
    public final boolean putValue( String key, Object value) {
    	// Same rules as putCompliant: a null value or a rejected key returns false and stores
    	// nothing.
    	if ( value != null) {
    		try {
				put(key, value);
				return true;
				
			} catch (JSONException e) {
				Logger.error(this, "Error adding to JSON");
			}
    	}

    	return false;
    }
    
    // puts a list of objects that are compliant
    public final boolean putCompliantList( String key, List<? extends JSONCompliant> value) {
		// Stops with false at the first element whose toJSON is null, leaving the key unchanged. A
		// null element throws. An empty list stores an empty array.
		if ( value != null) {
            JSONArray array = new JSONArray();
    		for(JSONCompliant compliant : value) {
                JSONObject json = compliant.toJSON();
                if ( json == null) {
                    return false;
                }

                array.put(json);
            }

            // add the array
            return putValue(key, array);
		}

		return false;
    }

    // puts a list of strings
    public final boolean putStringList(String key, List<String> value) {
        if (value != null) {
            JSONArray array = new JSONArray();
            // Null entries are stored as they are.
            for (String item : value) {
                array.put(item);
            }

            return putValue(key, array);
        }

        return false;
    }


    // puts a list of objects that are compliant, under the name callers use for other values
    public final boolean putValue(String key, List<? extends JSONCompliant> value) {
        return putCompliantList(key, value);
    }

    /**
     * Puts any value: a JSONCompliant as its JSON, a collection as an array (JSONCompliant items
     * as their JSON), anything else as putValue does. Returns false for a null value or failure.
     */
    public final boolean tryPut(String key, Object value) {
        if (value instanceof JSONCompliant) {
            return putCompliant(key, (JSONCompliant) value);
        }
        if (value instanceof Collection) {
            CompliantJSONArray array = new CompliantJSONArray();
            for (Object item : (Collection<?>) value) {
                array.addCompliant(item);
            }
            return putValue(key, array);
        }
        return putValue(key, value);
    }

    // the names other callers use for the same job
    public final boolean putEntry(String key, Object value) {
        return tryPut(key, value);
    }

    public final boolean putSafe(String key, Object value) {
        return tryPut(key, value);
    }

    public final boolean add(String key, Object value) {
        return tryPut(key, value);
    }

    public final boolean putList(String key, List<String> value) {
        return putStringList(key, value);
    }

    public final boolean tryPutStrings(String key, List<String> value) {
        return putStringList(key, value);
    }
}
