/*
 * Maps native recognizer-event integers to Java constants and back. No constant has an explicit
 * value, so the counter starting at zero numbers them in declaration order: RESULTS 0,
 * END_OF_RECOGNITION 1, AUDIO_SAMPLE_INFORMATION 2. Reordering the constants changes these
 * numbers.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public enum EDRRecognizerEvent {
    EDRRECOGNIZEREVENT_RESULTS,
    EDRRECOGNIZEREVENT_END_OF_RECOGNITION,
    EDRRECOGNIZEREVENT_AUDIO_SAMPLE_INFORMATION;
    
    private final int javaValue;

    // Next value handed to a constant declared without an explicit one
    private static final class OrdinalCounter {
        private static int nextValue = 0;

        private OrdinalCounter() {
        }
    }

    private EDRRecognizerEvent() {
        this.javaValue = OrdinalCounter.nextValue;
        OrdinalCounter.nextValue++;
    }

    private EDRRecognizerEvent(int value) {
        this.javaValue = value;
        OrdinalCounter.nextValue = this.javaValue + 1;
    }

    private int getIntValue() {
        return this.javaValue;
    }

    /**
     * Linear search over the three constants; any integer other than 0, 1 or 2 throws
     * IllegalArgumentException.
     */
    public static EDRRecognizerEvent intToEnum(int intVal) {
        for (EDRRecognizerEvent value : EDRRecognizerEvent.class.getEnumConstants()) {
            if (value.getIntValue() == intVal) {
                return value;
            }
        }
        throw new IllegalArgumentException("Undefined enumeration value in " + EDRRecognizerEvent.class + " for integer '" + intVal + "'.");
    }

    public final int enumToInt() {
        return this.javaValue;
    }
}
