package com.ixnotec.dragon.toolkit.cloudservices;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named part of a {@link Transaction}'s request, sent to the server in the order it is added.
 */
public abstract class Param {
	public final String name;

	protected Param(String name) {
		this.name = name;
	}

	/** Writes this param's kind and value into its message to the server. */
	abstract void writeTo(JSONObject message) throws JSONException;
}
