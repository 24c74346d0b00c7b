package com.ixnotec.dragon.toolkit;

/**
 * Build-time settings of the toolkit.
 */
public final class Build {

    /** True in debug builds: extra diagnostic logging. */
    public static final boolean DEBUG = false;

    private Build() {
    }
}
