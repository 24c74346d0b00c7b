package com.ixnotec.dragon.toolkit.oem.impl;

import android.util.Log;

/**
 * Convenience class for easy use of Android Logger class. Same behaviour as util.Logger, with the
 * short names d, e, warning and verbose that the platform layer calls.
 */
public final class Logger {

    private static final String TAG = "NMT";

    public static void debug(Object messageSource, String message) {
        Log.d(TAG, formatMessage(messageSource, message));
    }

    public static void d(Object messageSource, String message) {
        debug(messageSource, message);
    }

    public static void verbose(Object messageSource, String message) {
        Log.v(TAG, formatMessage(messageSource, message));
    }

    public static void info(Object messageSource, String message) {
        Log.i(TAG, formatMessage(messageSource, message));
    }

    public static void warn(Object messageSource, String message) {
        Log.w(TAG, formatMessage(messageSource, message));
    }

    public static void warning(Object messageSource, String message) {
        warn(messageSource, message);
    }

    public static void error(Object messageSource, String message) {
        Log.e(TAG, formatMessage(messageSource, message));
    }

    public static void e(Object messageSource, String message) {
        error(messageSource, message);
    }

    public static void error(Object messageSource, String message, Throwable t) {
        Log.e(TAG, formatMessage(messageSource, message), t);
    }

    /**
     * A null src returns the message unchanged. A String src is used as the prefix itself, a Class
     * by its own name, and any other object by its runtime class (an anonymous class by its
     * enclosing class).
     */
    private static String formatMessage(Object src, String msg) {
        if (src == null) {
            return msg;
        }
        final String className;
        if (src instanceof String) {
            className = (String) src;
        } else {
            Class<?> c = src instanceof Class ? (Class<?>) src : src.getClass();
            while (c.isAnonymousClass() && c.getEnclosingClass() != null) {
                c = c.getEnclosingClass();
            }
            className = c.getSimpleName();
        }
        if (className != null && className.length() != 0) {
            return className + ": " + msg;
        }
        return msg;
    }
}
