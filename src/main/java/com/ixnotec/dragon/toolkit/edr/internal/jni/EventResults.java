/*
 * Handle for a native results event, built like EventAudioSampleInfo. The base gets the upcast
 * address and this class keeps the original one. getResults fills a StringArray.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class EventResults extends Event {
    private long javaCPtr;

    protected EventResults(long cPointer, boolean cMemoryOwn) {
        super(edrJNI.EventResults_JNIUpcast(cPointer), cMemoryOwn);
        this.javaCPtr = cPointer;
    }

    protected static long getCPtr(EventResults objectAddress) {
        return objectAddress == null ? 0 : objectAddress.javaCPtr;
    }

    @Override
    public synchronized void delete() {
        // This class's own address is cleared first, then super.delete clears the base address. On
        // an owned event the throw stops both, leaving both addresses set.
        if (this.javaCPtr != 0) {
            if (this.javaCMemOwn) {
                this.javaCMemOwn = false;
                throw new UnsupportedOperationException("C++ destructor does not have public access");
            }
            this.javaCPtr = 0;
        }
        super.delete();
    }

    public EDRReturnCode getResults(StringArray results) {
        return EDRReturnCode.intToEnum(edrJNI.EventResults_getResults(this.javaCPtr, this, results));
    }
}
