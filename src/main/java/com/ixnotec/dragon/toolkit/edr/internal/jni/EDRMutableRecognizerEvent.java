package com.ixnotec.dragon.toolkit.edr.internal.jni;

/**
 * Holder passed to native calls as an out parameter for an event type. It reads 0 (RESULTS) until
 * set.
 */
public class EDRMutableRecognizerEvent {
    private int _value = 0;

    public void setValue(int value) {
        this._value = value;
    }

    public int getValue() {
        return this._value;
    }

    public EDRRecognizerEvent toEDRRecognizerEvent() {
        return EDRRecognizerEvent.intToEnum(this._value);
    }
}
