/*
 * Java handle over a native dictation recognizer, whose address and ownership flag are shared by
 * every method. Each operation forwards the stored address, together with this object, to a static
 * edrJNI call. It converts the int result with EDRReturnCode.intToEnum, so an unknown native code
 * surfaces as IllegalArgumentException rather than as a return value. Native memory is released
 * only through delete, and only when this handle owns the address.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class DictationRecognizer {
    /**
     * When true, delete destroys the native object; setCPtr sets it, and setCPtrNotOwn and a
     * completed destroy clear it.
     */
    protected boolean javaCMemOwn;
    /**
     * Native address, zero when nothing is attached or after delete.
     */
    private long javaCPtr;

    protected DictationRecognizer(long cPointer, boolean cMemoryOwn) {
        this.javaCMemOwn = cMemoryOwn;
        this.javaCPtr = cPointer;
    }

    /**
     * A null handle maps to address zero, so callers can pass null without a Java
     * NullPointerException here.
     */
    protected static long getCPtr(DictationRecognizer objectAddress) {
        return objectAddress == null ? 0 : objectAddress.javaCPtr;
    }

    /**
     * Repeated calls are harmless: once the address is zero, nothing further happens. The result
     * of destroy is not checked.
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
     * Starts with no address and no ownership, then hands this object to
     * edr.createDictationRecognizer, so that setCPtr or setCPtrNotOwn can attach the native
     * address; until one of them does, javaCPtr stays zero.
     */
    public DictationRecognizer() {
        this.javaCMemOwn = false;
        this.javaCPtr = 0;
        edr.createDictationRecognizer(this);
    }

    /**
     * Calling delete first releases any previously owned native object before the new address
     * replaces it. An address of zero leaves the handle empty.
     */
    protected synchronized void setCPtr(long objectAddress) {
        delete();
        if (objectAddress != 0) {
            this.javaCPtr = objectAddress;
            this.javaCMemOwn = true;
        }
    }

    /**
     * Same replacement as setCPtr, but the new address is marked as not owned, so a later delete
     * or finalize only forgets it.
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

    /**
     * Kept private so that native destruction happens only inside delete, which clears the address
     * and ownership afterwards.
     */
    private EDRReturnCode destroy() {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_destroy(this.javaCPtr, this));
    }

    public EDRReturnCode init(StringMap settings) {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_init(this.javaCPtr, this, StringMap.getCPtr(settings), settings));
    }

    public EDRReturnCode finish() {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_finish(this.javaCPtr, this));
    }

    public EDRReturnCode startRecognition(IDictationRecognizerListener listener) {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_startRecognition__JNI_0(this.javaCPtr, this, listener));
    }

    /**
     * Uses a separate native entry point from the one-argument overload, adding per-call settings
     * passed by their native address.
     */
    public EDRReturnCode startRecognition(StringMap settings, IDictationRecognizerListener listener) {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_startRecognition__JNI_1(this.javaCPtr, this, StringMap.getCPtr(settings), settings, listener));
    }

    public EDRReturnCode stopRecognition() {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_stopRecognition(this.javaCPtr, this));
    }

    public EDRReturnCode cancelRecognition() {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_cancelRecognition(this.javaCPtr, this));
    }

    public EDRReturnCode pushAudio(byte[] audio) {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_pushAudio(this.javaCPtr, this, audio));
    }

    public EDRReturnCode resetSpeakerProfile() {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_resetSpeakerProfile(this.javaCPtr, this));
    }

    public EDRReturnCode registerWordSet(WordSet wordSet) {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_registerWordSet(this.javaCPtr, this, WordSet.getCPtr(wordSet), wordSet));
    }

    public EDRReturnCode unregisterWordSet(String wordSetId) {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_unregisterWordSet(this.javaCPtr, this, wordSetId));
    }

    public EDRReturnCode getRegisteredWordSets(StringArray wordSetIds) {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_getRegisteredWordSets(this.javaCPtr, this, StringArray.getCPtr(wordSetIds), wordSetIds));
    }

    public EDRReturnCode buildWordSets(StringArray wordSetIds) {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_buildWordSets(this.javaCPtr, this, StringArray.getCPtr(wordSetIds), wordSetIds));
    }

    public EDRReturnCode unbuildWordSets() {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_unbuildWordSets(this.javaCPtr, this));
    }

    public EDRReturnCode sleep() {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_sleep(this.javaCPtr, this));
    }

    public EDRReturnCode wake() {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_wake(this.javaCPtr, this));
    }
}
