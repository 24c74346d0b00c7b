/*
 * Java handle over a native string-to-string map, with the same lifecycle as StringArray.
 * edr.createStringMap receives the new object so that an address can be attached. Owned memory is
 * freed by delete or finalize, and every call returns an EDRReturnCode. DictationRecognizer passes
 * such maps as settings to init and startRecognition.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class StringMap {
    protected boolean javaCMemOwn;
    /**
     * Native address, zero when nothing is attached or after delete.
     */
    private long javaCPtr;

    protected StringMap(long cPointer, boolean cMemoryOwn) {
        this.javaCMemOwn = cMemoryOwn;
        this.javaCPtr = cPointer;
    }

    /**
     * A null map maps to address zero, so the settings arguments of DictationRecognizer may be
     * null.
     */
    protected static long getCPtr(StringMap objectAddress) {
        return objectAddress == null ? 0 : objectAddress.javaCPtr;
    }

    /**
     * Destroys the native map only when owned, then clears the address; calling it again is a
     * no-op.
     */
    public synchronized void delete() {
        if (this.javaCPtr != 0) {
            if (this.javaCMemOwn) {
                destroy();
                this.javaCMemOwn = false;
            }
            this.javaCPtr = 0;
        }
    }

    public StringMap() {
        this.javaCMemOwn = false;
        this.javaCPtr = 0;
        edr.createStringMap(this);
    }

    /**
     * Frees any owned map before adopting the new address as owned.
     */
    protected synchronized void setCPtr(long objectAddress) {
        delete();
        if (objectAddress != 0) {
            this.javaCPtr = objectAddress;
            this.javaCMemOwn = true;
        }
    }

    /**
     * Frees any owned map, then keeps the new address unowned.
     */
    protected synchronized void setCPtrNotOwn(long objectAddress) {
        delete();
        if (objectAddress != 0) {
            this.javaCPtr = objectAddress;
            this.javaCMemOwn = false;
        }
    }

    @Override
    protected void finalize() {
        delete();
    }

    private EDRReturnCode destroy() {
        return EDRReturnCode.intToEnum(edrJNI.StringMap_destroy(this.javaCPtr, this));
    }

    /**
     * The value is delivered through the StringBuffer, since the return value is the result code.
     */
    public EDRReturnCode getValueForKey(String key, StringBuffer value) {
        return EDRReturnCode.intToEnum(edrJNI.StringMap_getValueForKey(this.javaCPtr, this, key, value));
    }

    public EDRReturnCode setValueForKey(String key, String value) {
        return EDRReturnCode.intToEnum(edrJNI.StringMap_setValueForKey(this.javaCPtr, this, key, value));
    }

    public EDRReturnCode removeKeyValue(String key) {
        return EDRReturnCode.intToEnum(edrJNI.StringMap_removeKeyValue(this.javaCPtr, this, key));
    }
}
