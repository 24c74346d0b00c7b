package com.ixnotec.dragon.toolkit.util;

import android.util.Log;

import com.ixnotec.dragon.toolkit.util.internal.ClassNames;

/**
 * Convenience class for easy use of Android Logger class.
 * 
 */
public final class Logger {

    /**
     * Prints a debugging message.
     * @param messageSource
     *            The source of the message. Can be set to this so that it prints the classname or to null if the
     *            message should not have a source.
     * 
     * @param message
     *            The message to be printed.
     */
    public static void debug(Object messageSource, String message) {
        // All levels log under the single tag "NMT".
        Log.d("NMT", formatMessage(messageSource, message));
    }

    public static void info(Object messageSource, String message) {
        Log.i("NMT", formatMessage(messageSource, message));
    }

    public static void warn(Object messageSource, String message) {
        Log.w("NMT", formatMessage(messageSource, message));
    }

    public static void error(Object messageSource, String message) {
        Log.e("NMT", formatMessage(messageSource, message));
    }

    public static void error(Object messageSource, String message, Throwable t) {
        Log.e("NMT", formatMessage(messageSource, message), t);
    }

    /**
     * A null src returns the message unchanged. A String src is used as the prefix itself, a Class
     * by its own name, and any other object by its runtime class. A null or empty name also leaves
     * the message unprefixed.
     */
    private static String formatMessage(Object src, String msg) {

        if (src == null) {
            return msg;
        }

        // no source name is prefixed when the code is considered obfuscated
        final String className;
        // When the check below finds the nested class is renamed by an obfuscator, no source prefix is
        // added for any caller.
        if (ObfuscationCheck.obfuscated) {
            className = null;
        }
        else if (src instanceof String) {
            className = (String) src;
        }
        else if (src instanceof Class) {
            className = ClassNames.getName((Class<?>) src);
        }
        else {
            className = ClassNames.getName(src.getClass());
        }

        if (className != null && className.length() != 0) {
            return className + ": " + msg;
        }
        else {
            return msg;
        }
    }

    /**
     * The flag is computed once, when this class is first used, and never changes afterwards.
     */
    private static final class ObfuscationCheck {
        private final static boolean obfuscated;

        static {
            // the check class is considered unobfuscated only when its simple name is still "ObfuscationCheck"
            obfuscated = !"ObfuscationCheck".equals(Logger.ObfuscationCheck.class.getSimpleName());
        }
    }
}
