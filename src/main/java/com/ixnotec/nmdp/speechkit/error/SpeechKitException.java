/*
 * A checked exception that carries only a message and no cause.
 */
package com.ixnotec.nmdp.speechkit.error;

public final class SpeechKitException extends Exception {

    public SpeechKitException(String s) {
        super(s);
    }
}
