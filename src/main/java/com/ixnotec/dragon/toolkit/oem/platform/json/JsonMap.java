package com.ixnotec.dragon.toolkit.oem.platform.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON object whose puts throw no checked exception: a value JSON can't hold (such as NaN) or a null
 * key is logged and left out.
 */
public class JsonMap extends JSONObject {

    public JsonMap() {
        super();
    }

    public JsonMap(String json) throws JSONException {
        super(json);
    }

    @Override
    public JsonMap put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            com.ixnotec.dragon.toolkit.oem.impl.Logger.warn(this, "Unable to put " + name + ": " + e.getMessage());
        }
        return this;
    }

    public JsonMap set(String name, Object value) {
        return put(name, value);
    }

    public JsonMap set(String name, String value) {
        return put(name, value);
    }

    public JsonMap set(String name, int value) {
        return put(name, Integer.valueOf(value));
    }

    public JsonMap set(String name, long value) {
        return put(name, Long.valueOf(value));
    }

    public JsonMap set(String name, double value) {
        return put(name, Double.valueOf(value));
    }

    public JsonMap set(String name, boolean value) {
        return put(name, Boolean.valueOf(value));
    }

    public JsonMap putValue(String name, Object value) {
        return put(name, value);
    }

    /**
     * Puts the value if it isn't null.
     * @return true if the value was put.
     */
    public boolean tryPut(String name, Object value) {
        if (name == null || value == null) {
            return false;
        }
        try {
            super.put(name, value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
