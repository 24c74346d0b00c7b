/*
 * Read-only view of a result: format, version and a JSON object.
 */
package com.ixnotec.nmdp.speechkit;

import org.json.JSONObject;

public interface Interpretation {
    String getFormat();

    JSONObject getResult();

    String getVersion();
}
