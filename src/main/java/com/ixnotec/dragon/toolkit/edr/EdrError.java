package com.ixnotec.dragon.toolkit.edr;

/**
 * An error of the dictation engine.
 */
public abstract class EdrError {
    public abstract int getReasonCode();

    public abstract String getReason();
}
