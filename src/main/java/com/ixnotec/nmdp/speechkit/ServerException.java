/*
 * A TransactionException subtype that only carries a message.
 */
package com.ixnotec.nmdp.speechkit;

public class ServerException extends TransactionException {
    public ServerException(String s) {
        super(s);
    }
}
