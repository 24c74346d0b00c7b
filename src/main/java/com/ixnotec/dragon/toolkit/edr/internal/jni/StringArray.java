/*
 * Java handle over a native string array, using the same address-and-ownership scheme as
 * DictationRecognizer. The public constructor starts empty and hands itself to
 * edr.createStringArray so that an address can be attached. Each operation forwards the address to
 * edrJNI and maps the result through EDRReturnCode.intToEnum. Strings come out through a
 * caller-supplied StringBuffer, and the size comes out through a MutableInteger.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class StringArray {
    protected boolean javaCMemOwn;
    /**
     * Native address, zero when nothing is attached or after delete.
     */
    private long javaCPtr;

    protected StringArray(long cPointer, boolean cMemoryOwn) {
        this.javaCMemOwn = cMemoryOwn;
        this.javaCPtr = cPointer;
    }

    /**
     * A null array maps to address zero, which DictationRecognizer passes along for its
     * StringArray parameters.
     */
    protected static long getCPtr(StringArray objectAddress) {
        return objectAddress == null ? 0 : objectAddress.javaCPtr;
    }

    /**
     * Destroys the native array only if it is owned, then forgets the address; a second call does
     * nothing.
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

    public StringArray() {
        this.javaCMemOwn = false;
        this.javaCPtr = 0;
        edr.createStringArray(this);
    }

    /**
     * Releases any owned array before taking the new address as owned; zero leaves the handle
     * empty.
     */
    protected synchronized void setCPtr(long objectAddress) {
        delete();
        if (objectAddress != 0) {
            this.javaCPtr = objectAddress;
            this.javaCMemOwn = true;
        }
    }

    /**
     * Releases any owned array, then keeps the new address without ownership, so delete will not
     * destroy it.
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
        return EDRReturnCode.intToEnum(edrJNI.StringArray_destroy(this.javaCPtr, this));
    }

    public EDRReturnCode getSize(MutableInteger size) {
        return EDRReturnCode.intToEnum(edrJNI.StringArray_getSize(this.javaCPtr, this, size));
    }

    /**
     * The string is written into the given StringBuffer rather than returned, because the return
     * value carries the result code.
     */
    public EDRReturnCode getStringAtIndex(int index, StringBuffer value) {
        return EDRReturnCode.intToEnum(edrJNI.StringArray_getStringAtIndex(this.javaCPtr, this, index, value));
    }

    public EDRReturnCode push(String value) {
        return EDRReturnCode.intToEnum(edrJNI.StringArray_push(this.javaCPtr, this, value));
    }

    public EDRReturnCode clear() {
        return EDRReturnCode.intToEnum(edrJNI.StringArray_clear(this.javaCPtr, this));
    }
}
