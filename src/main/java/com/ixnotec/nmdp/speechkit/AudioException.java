/*
 * A TransactionException subtype that only carries a message.
 */
package com.ixnotec.nmdp.speechkit;

public class AudioException extends TransactionException {
    public AudioException(String s) {
        super(s);
    }
}
