package com.ixnotec.dragon.toolkit.edr.internal.jni;

/**
 * Integer holder passed to getSize and getOptions as an out parameter; it reads 0 until set.
 */
public class MutableInteger {
    private int _value = 0;

    public void setValue(int value) {
        this._value = value;
    }

    public int getValue() {
        return this._value;
    }
}
