/*
 * Checks arguments and state, throwing on failure and returning silently on success. Most public
 * methods only forward to one of five core checks (checkNotNull, checkAnyNotNull, checkArg with a
 * condition, checkString and checkState), so every alias gives the same message as its core. The
 * class holds no state, and the checks can be called in any order. For example,
 * checkString("name", "") throws "name must not be empty".
 */
package com.ixnotec.dragon.toolkit.util.internal;

import java.util.Collection;

/**
 * Argument and state checks. The argument checks name the argument first and throw
 * {@link IllegalArgumentException}; the state checks throw {@link IllegalStateException}.
 */
public final class Checker {

    private Checker() {
    }

    // --- null checks

    public static void checkNotNull(String argName, Object value) {
        if (value == null) {
            // The message begins with the given name, so checkNotNull("initParam", null) reports
            // "initParam must not be null".
            throw new IllegalArgumentException(argName + " must not be null");
        }
    }

    public static void checkArgForNull(String argName, Object value) {
        checkNotNull(argName, value);
    }

    public static void checkParamNotNull(String argName, Object value) {
        checkNotNull(argName, value);
    }

    /**
     * A value check: null and empty strings are rejected.
     */
    public static void checkArg(String argName, Object value) {
        checkNotNull(argName, value);
        // Only CharSequence values get the emptiness test; any other non-null value passes, even
        // an empty array or collection.
        if (value instanceof CharSequence && ((CharSequence) value).length() == 0) {
            throw new IllegalArgumentException(argName + " must not be empty");
        }
    }

    public static void checkAnyNotNull(String argNames, Object... values) {
        // The check returns at the first non-null value, so (null, "x") passes. A null varargs
        // array and an all-null one both fall through to the throw.
        if (values != null) {
            for (Object value : values) {
                if (value != null) {
                    return;
                }
            }
        }
        // argNames goes into the message as given, so callers usually pass all the names in one
        // string.
        throw new IllegalArgumentException(argNames + ": at least one must not be null");
    }

    public static void checkAnyArgNotNull(String argNames, Object... values) {
        checkAnyNotNull(argNames, values);
    }

    public static void checkArgsNotAllNull(String argNames, Object... values) {
        checkAnyNotNull(argNames, values);
    }

    public static void checkAtLeastOneArgNotNull(String argNames, Object... values) {
        checkAnyNotNull(argNames, values);
    }

    public static void checkNotBothNull(String argNames, Object first, Object second) {
        checkAnyNotNull(argNames, first, second);
    }

    /**
     * The array and each of its elements must not be null.
     */
    public static void checkArrayArg(String argName, Object[] values) {
        checkNotNull(argName, values);
        // A null element is reported under the array's argName, without its index; an empty array
        // passes.
        for (Object value : values) {
            checkNotNull(argName, value);
        }
    }

    // --- conditions

    /**
     * @param requirement what the argument must be, e.g. "greater than 0"
     */
    public static void checkArg(String argName, String requirement, boolean condition) {
        if (!condition) {
            // The requirement follows "must be", so "greater than 0" gives "count must be greater
            // than 0".
            throw new IllegalArgumentException(argName + " must be " + requirement);
        }
    }

    public static void check(String argName, String requirement, boolean condition) {
        checkArg(argName, requirement, condition);
    }

    public static void checkArgument(String argName, String requirement, boolean condition) {
        checkArg(argName, requirement, condition);
    }

    public static void checkArgument(String argName, boolean condition) {
        // With no requirement text, the message only says the argument is invalid.
        if (!condition) {
            throw new IllegalArgumentException(argName + " is invalid");
        }
    }

    public static void checkArgForCondition(String argName, String requirement, boolean condition) {
        checkArg(argName, requirement, condition);
    }

    public static void checkCondition(String argName, String requirement, boolean condition) {
        checkArg(argName, requirement, condition);
    }

    public static void checkParam(String argName, String requirement, boolean condition) {
        checkArg(argName, requirement, condition);
    }

    // --- strings

    public static void checkString(String argName, String value) {
        checkNotNull(argName, value);
        // The length is read only after the null check, so a null value gets the null message, not
        // a NullPointerException.
        if (value.length() == 0) {
            throw new IllegalArgumentException(argName + " must not be empty");
        }
    }

    public static void checkNotEmpty(String argName, String value) {
        checkString(argName, value);
    }

    public static void checkStringArg(String argName, String value) {
        checkString(argName, value);
    }

    public static void checkStringArgForNullOrEmpty(String argName, String value) {
        checkString(argName, value);
    }

    /**
     * The array must not be null, nor any of its strings null or empty.
     */
    public static void checkStrings(String argName, String[] values) {
        checkNotNull(argName, values);
        // The first null or empty string throws; an empty array passes.
        for (String value : values) {
            checkString(argName, value);
        }
    }

    public static void checkStringsNotEmpty(String argName, String[] values) {
        checkStrings(argName, values);
    }

    // --- state

    public static void checkState(Object source, boolean condition) {
        checkState(source, condition, "invalid state");
    }

    public static void checkState(Object source, boolean condition, String message) {
        if (!condition) {
            // The source name is a prefix, so checkState(this, false) in a class Foo gives "Foo:
            // invalid state".
            throw new IllegalStateException(name(source) + message);
        }
    }

    public static void checkAssert(Object source, boolean condition, String message) {
        checkState(source, condition, message);
    }

    private static String name(Object source) {
        if (source == null) {
            return "";
        }
        // A Class source names itself and any other object its runtime class. An anonymous class
        // has an empty simple name, which leaves only ": " before the message.
        Class<?> c = source instanceof Class ? (Class<?>) source : source.getClass();
        return c.getSimpleName() + ": ";
    }
}
