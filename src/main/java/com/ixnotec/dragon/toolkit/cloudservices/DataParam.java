package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A param whose value is a {@link Data.Dictionary}. The subclasses tell the server whether it is a
 * whole value or one part of a sequence sent in pieces.
 */
public abstract class DataParam extends Param {
	public final Data.Dictionary data;
	private final String kind;

	DataParam(String name, String kind, Data.Dictionary data) {
		super(name);
		this.kind = kind;
		this.data = data;
	}

	public Data.Dictionary getData() {
		return data;
	}

	@Override
	final void writeTo(JSONObject message) throws JSONException {
		message.put("kind", kind);
		message.put("data", data.toJSON());
	}
}
