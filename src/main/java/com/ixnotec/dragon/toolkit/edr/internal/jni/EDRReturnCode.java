/*
 * Maps native result integers to Java constants. SUCCESS is fixed at 0, and each later constant
 * takes the next counter value in declaration order, ending with INVALID_FILE_FORMAT at 17.
 * Inserting or reordering a constant shifts every value after it, which would misread native
 * results.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public enum EDRReturnCode {
    EDRRETURNCODE_SUCCESS(0),
    EDRRETURNCODE_FAILED,
    EDRRETURNCODE_NOT_INITIALIZED,
    EDRRETURNCODE_INVALID_PARAMETER,
    EDRRETURNCODE_INVALID_IN_CURRENT_STATE,
    EDRRETURNCODE_AUDIO_DATA_DISCARDED,
    EDRRETURNCODE_NOT_IN_VALID_RANGE,
    EDRRETURNCODE_UNSUPPORTED_LANGUAGE,
    EDRRETURNCODE_INVALID_LANGUAGE_SETTINGS,
    EDRRETURNCODE_INVALID_KEY,
    EDRRETURNCODE_INVALID_VALUE,
    EDRRETURNCODE_INVALID_SETTING,
    EDRRETURNCODE_WORDSET_ALREADY_REGISTERED,
    EDRRETURNCODE_WORDSET_NOT_REGISTERED,
    EDRRETURNCODE_WORSETS_ALREADY_BUILT,
    EDRRETURNCODE_COULD_NOT_OPEN_FILE,
    EDRRETURNCODE_COULD_NOT_OPEN_FILE_WRITE,
    EDRRETURNCODE_INVALID_FILE_FORMAT;
    
    private final int javaValue;

    // Next value handed to a constant declared without an explicit one
    private static final class OrdinalCounter {
        private static int nextValue = 0;

        private OrdinalCounter() {
        }
    }

    private EDRReturnCode() {
        this.javaValue = OrdinalCounter.nextValue;
        OrdinalCounter.nextValue++;
    }

    private EDRReturnCode(int value) {
        this.javaValue = value;
        OrdinalCounter.nextValue = this.javaValue + 1;
    }

    private int getIntValue() {
        return this.javaValue;
    }

    /**
     * Every wrapper in this package passes native results through here, so a code outside 0 to 17
     * throws IllegalArgumentException instead of being returned. getEnumConstants supplies the
     * constants for a linear scan on each call.
     */
    public static EDRReturnCode intToEnum(int intVal) {
        for (EDRReturnCode value : EDRReturnCode.class.getEnumConstants()) {
            if (value.getIntValue() == intVal) {
                return value;
            }
        }
        throw new IllegalArgumentException("Undefined enumeration value in " + EDRReturnCode.class + " for integer '" + intVal + "'.");
    }

    public final int enumToInt() {
        return this.javaValue;
    }
}
