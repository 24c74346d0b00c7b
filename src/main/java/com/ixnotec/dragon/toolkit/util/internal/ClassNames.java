package com.ixnotec.dragon.toolkit.util.internal;

public final class ClassNames {

    private ClassNames() {
    }

    /**
     * @return the simple name of the class; for an anonymous class that of its enclosing class,
     *         or null when there is none
     */
    public static String getName(Class<?> c) {
        while (c != null && c.isAnonymousClass()) {
            c = c.getEnclosingClass();
        }
        return c == null ? null : c.getSimpleName();
    }
}
