/*
 * Handle for a native audio-sample event that keeps two addresses. The base receives the address
 * converted by EventAudioSampleInfo_JNIUpcast, while this class keeps the original for its own
 * calls. getPowerdBFS writes a power value into a MutableFloat.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class EventAudioSampleInfo extends Event {
    private long javaCPtr;

    protected EventAudioSampleInfo(long cPointer, boolean cMemoryOwn) {
        super(edrJNI.EventAudioSampleInfo_JNIUpcast(cPointer), cMemoryOwn);
        this.javaCPtr = cPointer;
    }

    protected static long getCPtr(EventAudioSampleInfo objectAddress) {
        return objectAddress == null ? 0 : objectAddress.javaCPtr;
    }

    @Override
    public synchronized void delete() {
        if (this.javaCPtr != 0) {
            if (this.javaCMemOwn) {
                // The ownership flag is the one shared with Event, so clearing it here means
                // super.delete would only zero the base address. The throw, however, skips
                // super.delete entirely.
                this.javaCMemOwn = false;
                throw new UnsupportedOperationException("C++ destructor does not have public access");
            }
            this.javaCPtr = 0;
        }
        super.delete();
    }

    public EDRReturnCode getPowerdBFS(MutableFloat power) {
        return EDRReturnCode.intToEnum(edrJNI.EventAudioSampleInfo_getPowerdBFS(this.javaCPtr, this, power));
    }
}
