/*
 * Abstract base of the exceptions passed to Listener.onError; it holds only a message.
 */
package com.ixnotec.nmdp.speechkit;

public abstract class TransactionException extends Exception {
    public TransactionException(String message) {
        super(message);
    }
}
