package com.ixnotec.dragon.toolkit.edr.internal.jni;

/**
 * Float holder passed to getPowerdBFS as an out parameter; it reads 0.0 until set.
 */
public class MutableFloat {
    private float _value = 0.0f;

    public void setValue(float value) {
        this._value = value;
    }

    public float getValue() {
        return this._value;
    }
}
