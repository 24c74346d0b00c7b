package com.ixnotec.dragon.toolkit.util;

import org.json.JSONObject;

/**
 * <p>
 * Classes that implement this interface can be serialized to a
 * {@link JSONObject}.
 * </p>
 */
public interface JSONCompliant {

	// instance methods

	/**
	 * @return Serialized representation
	 */
	JSONObject toJSON();
						
}
