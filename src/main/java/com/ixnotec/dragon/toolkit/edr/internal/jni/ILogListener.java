package com.ixnotec.dragon.toolkit.edr.internal.jni;

/**
 * Receives the log messages of the native engine; level is an EDRLogLevel value.
 */
public interface ILogListener {
    void log(String source, int level, String message);
}
