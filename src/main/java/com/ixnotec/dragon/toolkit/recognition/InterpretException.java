package com.ixnotec.dragon.toolkit.recognition;

/**
 * Exception class to notify failure to interpret recognition  
 * result source into universal interpreted format.
 */
public class InterpretException extends Exception {
    /**
     * Create exception with error message.
     */
    public InterpretException(String error) {
        // Carries only the message; no cause is attached.
        super(error);
    }
}
