package com.ixnotec.dragon.toolkit.oem.platform;

import org.json.JSONObject;

/**
 * Represents object that can be serialized into JSON object.
 */
public interface JsonSerializable {
    /**
     * Returns a JSON representation of the serialized object instance.
     * 
     * @return created JSON object.
     */
    JSONObject toJSON();
}
