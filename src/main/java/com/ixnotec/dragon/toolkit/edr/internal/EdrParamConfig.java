/*
 * Collects engine parameters as string pairs and turns them into a native StringMap when
 * buildStringMap is called; setting a key again replaces its value, and entries are added in
 * HashMap iteration order, not in the order they were set.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrConfig;
import com.ixnotec.dragon.toolkit.edr.internal.jni.StringMap;

import java.util.HashMap;

public final class EdrParamConfig extends EdrConfig {
    private final HashMap<String, String> params = new HashMap<String, String>();

    @Override
    public final void setParam(String key, String value) {
        this.params.put(key, value);
    }

    protected final StringMap buildStringMap() {
        StringMap config = new StringMap();
        for (String key : this.params.keySet()) {
            config.setValueForKey(key, this.params.get(key));
        }
        return config;
    }

    public final boolean hasParam(String name) {
        return this.params.containsKey(name);
    }
}
