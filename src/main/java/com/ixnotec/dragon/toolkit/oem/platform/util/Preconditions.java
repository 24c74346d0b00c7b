package com.ixnotec.dragon.toolkit.oem.platform.util;

/**
 * Argument and state checks. Argument checks throw IllegalArgumentException, state checks
 * IllegalStateException.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /** The argument must not be null. */
    public static void checkNotNull(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    public static void checkArgNotNull(String name, Object value) {
        checkNotNull(name, value);
    }

    public static void checkArg(String name, Object value) {
        checkNotNull(name, value);
    }

    /** At least one of the values must be non-null. */
    public static void checkArg(String names, Object... values) {
        if (values != null) {
            for (Object v : values) {
                if (v != null) {
                    return;
                }
            }
        }
        throw new IllegalArgumentException("at least one of " + names + " must not be null");
    }

    /** The condition describes what the argument must be ("greater than 0"). */
    public static void checkArgument(String name, String requirement, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(name + " must be " + requirement);
        }
    }

    public static void checkArg(String name, String requirement, boolean condition) {
        checkArgument(name, requirement, condition);
    }

    /** The string must be neither null nor empty. */
    public static void checkString(String name, String value) {
        checkNotNull(name, value);
        if (value.length() == 0) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
    }

    public static void checkState(Object src, boolean condition) {
        checkState(src, condition, "Illegal state");
    }

    public static void checkState(Object src, boolean condition, String message) {
        if (!condition) {
            String owner = src == null ? "" : (src instanceof Class ? ((Class<?>) src).getSimpleName()
                    : src.getClass().getSimpleName()) + ": ";
            throw new IllegalStateException(owner + message);
        }
    }
}
