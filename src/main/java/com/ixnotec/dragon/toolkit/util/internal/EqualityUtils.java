package com.ixnotec.dragon.toolkit.util.internal;

public final class EqualityUtils {

    private EqualityUtils() {
    }

    /**
     * @return true when both are null or a.equals(b)
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
