package com.ixnotec.dragon.toolkit.edr;

/**
 * String settings of the dictation engine.
 */
public abstract class EdrConfig {
    public abstract void setParam(String key, String value);
}
