package com.ixnotec.dragon.toolkit.edr.internal.jni;

/**
 * Called back by the native recognizer during a recognition, on the thread of the native call.
 */
public interface IDictationRecognizerListener {
    void eventCallback(Event event);

    void reportError(EDRReturnCode error);
}
