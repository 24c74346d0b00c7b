/*
 * A TransactionException subtype that only carries a message.
 */
package com.ixnotec.nmdp.speechkit;

public class RecognitionException extends TransactionException {
    public RecognitionException(String s) {
        super(s);
    }
}
