package com.ixnotec.dragon.toolkit.oem.platform.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON array with an append that callers use for objects.
 */
public class JsonArray extends JSONArray {

    public JsonArray() {
        super();
    }

    public JsonArray add(JSONObject value) {
        put(value);
        return this;
    }
}
