/*
 * Plain holder behind Interpretation: its package-visible fields have no setters, and each getter
 * returns its field as stored, null if never assigned.
 */
package com.ixnotec.nmdp.speechkit;

import org.json.JSONObject;

final class InterpretationImpl implements Interpretation {
    String format;
    JSONObject result;
    String version;

    public final JSONObject getResult() {
        return this.result;
    }

    public final String getVersion() {
        return this.version;
    }

    public final String getFormat() {
        return this.format;
    }
}
