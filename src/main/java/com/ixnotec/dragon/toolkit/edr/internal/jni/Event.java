/*
 * Base handle for a native recognizer event, holding its address and an ownership flag. Deleting
 * an owned event throws UnsupportedOperationException, because the native destructor cannot be
 * called from here. getType writes the event's kind into the supplied EDRMutableRecognizerEvent.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class Event {
    protected boolean javaCMemOwn;
    private long javaCPtr;

    protected Event(long cPointer, boolean cMemoryOwn) {
        this.javaCMemOwn = cMemoryOwn;
        this.javaCPtr = cPointer;
    }

    protected static long getCPtr(Event objectAddress) {
        return objectAddress == null ? 0 : objectAddress.javaCPtr;
    }

    public synchronized void delete() {
        if (this.javaCPtr != 0) {
            if (this.javaCMemOwn) {
                // Ownership is cleared before the throw, so the address survives this call but is
                // unowned; a second delete then just zeroes it.
                this.javaCMemOwn = false;
                throw new UnsupportedOperationException("C++ destructor does not have public access");
            }
            this.javaCPtr = 0;
        }
    }

    public EDRReturnCode getType(EDRMutableRecognizerEvent eventType) {
        return EDRReturnCode.intToEnum(edrJNI.Event_getType(this.javaCPtr, this, eventType));
    }
}
