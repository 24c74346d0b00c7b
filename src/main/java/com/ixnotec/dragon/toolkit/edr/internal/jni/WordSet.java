/*
 * Base handle for a native word set, whose address and ownership fields are protected so that
 * subclasses can set them directly. The protected constructor leaves the address zero, and
 * subclass constructors attach the real native object. init, getId, getOptions and clear work on
 * whatever set the subclass attached. getCPtr is public because
 * DictationRecognizer.registerWordSet and other callers need the native address.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class WordSet {
    protected boolean javaCMemOwn;
    protected long javaCPtr;

    protected WordSet() {
    }

    public static long getCPtr(WordSet objectAddress) {
        return objectAddress == null ? 0 : objectAddress.javaCPtr;
    }

    /**
     * Destroys the native set only when owned, then zeroes the address; later calls do nothing.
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

    /**
     * Private, so subclasses free native memory only through delete.
     */
    private EDRReturnCode destroy() {
        return EDRReturnCode.intToEnum(edrJNI.WordSet_destroy(this.javaCPtr, this));
    }

    public EDRReturnCode init(String id, long options) {
        return EDRReturnCode.intToEnum(edrJNI.WordSet_init(this.javaCPtr, this, id, options));
    }

    public EDRReturnCode getId(StringBuffer id) {
        return EDRReturnCode.intToEnum(edrJNI.WordSet_getId(this.javaCPtr, this, id));
    }

    public EDRReturnCode getOptions(MutableInteger options) {
        return EDRReturnCode.intToEnum(edrJNI.WordSet_getOptions(this.javaCPtr, this, options));
    }

    public EDRReturnCode clear() {
        return EDRReturnCode.intToEnum(edrJNI.WordSet_clear(this.javaCPtr, this));
    }
}
