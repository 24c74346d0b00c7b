/*
 * Declares the JNI entry points into the native EDR engine for the dictation recognizer, string
 * maps, string arrays, word sets and recognition events. Most calls return an int code, and values
 * come back through holder objects passed in, such as StringBuffer, MutableInteger, MutableFloat
 * and EDRMutableRecognizerEvent. The create functions receive only the Java wrapper to set up,
 * while later calls on that object pass its address and the object together.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

/**
 * Native methods of the EDR engine (libraries mrec, textproc, server and dmt_edr, loaded by
 * EdrRecognizerImpl). A handle is passed as its address followed by its Java object.
 */
public class edrJNI {
    public static final native int DictationRecognizer_destroy(long jarg1, DictationRecognizer jarg1_);
    /**
     * Besides the recognizer, init takes a StringMap handle as a second address-and-object pair.
     */
    public static final native int DictationRecognizer_init(long jarg1, DictationRecognizer jarg1_, long jarg2, StringMap jarg2_);
    public static final native int DictationRecognizer_finish(long jarg1, DictationRecognizer jarg1_);
    /**
     * Overload 0 starts with only the listener; overload 1 also passes a StringMap handle ahead of
     * it. The listener goes over as a plain Java object, with no address.
     */
    public static final native int DictationRecognizer_startRecognition__JNI_0(long jarg1, DictationRecognizer jarg1_, IDictationRecognizerListener jarg2);
    public static final native int DictationRecognizer_startRecognition__JNI_1(long jarg1, DictationRecognizer jarg1_, long jarg2, StringMap jarg2_, IDictationRecognizerListener jarg3);
    public static final native int DictationRecognizer_stopRecognition(long jarg1, DictationRecognizer jarg1_);
    public static final native int DictationRecognizer_cancelRecognition(long jarg1, DictationRecognizer jarg1_);
    /**
     * This call takes the audio as bytes; JNIPushShortAudio takes 16-bit samples for the same
     * recognizer handle.
     */
    public static final native int DictationRecognizer_pushAudio(long jarg1, DictationRecognizer jarg1_, byte[] jarg2);
    public static final native int DictationRecognizer_resetSpeakerProfile(long jarg1, DictationRecognizer jarg1_);
    public static final native int DictationRecognizer_registerWordSet(long jarg1, DictationRecognizer jarg1_, long jarg2, WordSet jarg2_);
    /**
     * Unregistering names the word set by an ID string, while registering passes the word set's
     * own handle.
     */
    public static final native int DictationRecognizer_unregisterWordSet(long jarg1, DictationRecognizer jarg1_, String jarg2);
    public static final native int DictationRecognizer_getRegisteredWordSets(long jarg1, DictationRecognizer jarg1_, long jarg2, StringArray jarg2_);
    public static final native int DictationRecognizer_buildWordSets(long jarg1, DictationRecognizer jarg1_, long jarg2, StringArray jarg2_);
    public static final native int DictationRecognizer_unbuildWordSets(long jarg1, DictationRecognizer jarg1_);
    public static final native int DictationRecognizer_sleep(long jarg1, DictationRecognizer jarg1_);
    public static final native int DictationRecognizer_wake(long jarg1, DictationRecognizer jarg1_);
    public static final native int StringMap_destroy(long jarg1, StringMap jarg1_);
    /**
     * The value found for the key is written into the StringBuffer; the int returned is the code
     * of the call.
     */
    public static final native int StringMap_getValueForKey(long jarg1, StringMap jarg1_, String jarg2, StringBuffer jarg3);
    public static final native int StringMap_setValueForKey(long jarg1, StringMap jarg1_, String jarg2, String jarg3);
    public static final native int StringMap_removeKeyValue(long jarg1, StringMap jarg1_, String jarg2);
    public static final native int WordSet_destroy(long jarg1, WordSet jarg1_);
    /**
     * After the handle, init takes an ID string and a long.
     */
    public static final native int WordSet_init(long jarg1, WordSet jarg1_, String jarg2, long jarg3);
    public static final native int WordSet_getId(long jarg1, WordSet jarg1_, StringBuffer jarg2);
    public static final native int WordSet_getOptions(long jarg1, WordSet jarg1_, MutableInteger jarg2);
    public static final native int WordSet_clear(long jarg1, WordSet jarg1_);
    public static final native int StringArray_destroy(long jarg1, StringArray jarg1_);
    public static final native int StringArray_getSize(long jarg1, StringArray jarg1_, MutableInteger jarg2);
    public static final native int StringArray_getStringAtIndex(long jarg1, StringArray jarg1_, int jarg2, StringBuffer jarg3);
    public static final native int StringArray_push(long jarg1, StringArray jarg1_, String jarg2);
    public static final native int StringArray_clear(long jarg1, StringArray jarg1_);
    public static final native int Event_getType(long jarg1, Event jarg1_, EDRMutableRecognizerEvent jarg2);
    /**
     * Both upcasts take and return a bare address, with no Java object alongside.
     */
    public static final native long EventAudioSampleInfo_JNIUpcast(long jarg1);
    public static final native int EventAudioSampleInfo_getPowerdBFS(long jarg1, EventAudioSampleInfo jarg1_, MutableFloat jarg2);
    public static final native long EventResults_JNIUpcast(long jarg1);
    /**
     * Unlike most handles here, the StringArray and the MutableFloat are passed as objects only,
     * without an address.
     */
    public static final native int EventResults_getResults(long jarg1, EventResults jarg1_, StringArray jarg2);
    /**
     * A contact is added as five strings after the handle.
     */
    public static final native int WordSetContact_addContact(long jarg1, WordSetContact jarg1_, String jarg2, String jarg3, String jarg4, String jarg5, String jarg6);
    public static final native int WordSetDefault_addItem(long jarg1, WordSetDefault jarg1_, String jarg2);
    /**
     * Returns void, so no code reports whether the log listener was taken.
     */
    public static final native void EDRRegisterLogCallback(ILogListener jarg1);
    /**
     * Each create function receives the Java object alone and returns an int code.
     */
    public static final native int createStringArray(StringArray jarg1);
    public static final native int createStringMap(StringMap jarg1);
    public static final native int createDictationRecognizer(DictationRecognizer jarg1);
    public static final native int createWordSetContact(WordSetContact jarg1);
    public static final native int createWordSetDefault(WordSetDefault jarg1);
    public static final native int JNIEDRReturnCodeToString(int jarg1, StringBuffer jarg2);
    public static final native int JNIPushShortAudio(long jarg1, DictationRecognizer jarg1_, short[] jarg2);
}
