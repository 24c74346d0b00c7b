/*
 * Maps native log-level integers to Java constants and back. Constants are built in declaration
 * order: FATAL is fixed at 1, and each later constant takes the next counter value, giving ERROR 2
 * through TRACE 6. intToEnum scans the constants linearly and throws IllegalArgumentException for
 * any other integer, such as 0 or 7.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public enum EDRLogLevel {
    EDRLOGLEVEL_FATAL(1),
    EDRLOGLEVEL_ERROR,
    EDRLOGLEVEL_WARNING,
    EDRLOGLEVEL_INFO,
    EDRLOGLEVEL_DEBUG,
    EDRLOGLEVEL_TRACE;
    
    private final int javaValue;

    // Next value handed to a constant declared without an explicit one
    private static final class OrdinalCounter {
        private static int nextValue = 0;

        private OrdinalCounter() {
        }
    }

    private EDRLogLevel() {
        this.javaValue = OrdinalCounter.nextValue;
        OrdinalCounter.nextValue++;
    }

    /**
     * Setting the counter to value + 1 makes the following implicit constants continue from the
     * explicit one, which is how ERROR gets 2.
     */
    private EDRLogLevel(int value) {
        this.javaValue = value;
        OrdinalCounter.nextValue = this.javaValue + 1;
    }

    private int getIntValue() {
        return this.javaValue;
    }

    public static EDRLogLevel intToEnum(int intVal) {
        for (EDRLogLevel value : EDRLogLevel.class.getEnumConstants()) {
            if (value.getIntValue() == intVal) {
                return value;
            }
        }
        throw new IllegalArgumentException("Undefined enumeration value in " + EDRLogLevel.class + " for integer '" + intVal + "'.");
    }

    public final int enumToInt() {
        return this.javaValue;
    }
}
