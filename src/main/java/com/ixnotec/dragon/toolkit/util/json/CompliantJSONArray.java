package com.ixnotec.dragon.toolkit.util.json;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;

import org.json.JSONArray;

public final class CompliantJSONArray extends JSONArray {

    /**
     * Values that are not compliant are added unchanged. Always returns true.
     */
    public final boolean addCompliant(Object v) {

        // if compliant, convert to json 
    	if (v instanceof JSONCompliant) {
    		v = ((JSONCompliant) v).toJSON();
    	}
    	
    	// add whatever value it was
    	put(v);

        return true;
    }

    // the names other callers use for the same job
    public final boolean addValue(Object v) {
        return addCompliant(v);
    }

    public final boolean add(Object v) {
        return addCompliant(v);
    }

    public final boolean tryPut(Object v) {
        return addCompliant(v);
    }
}
