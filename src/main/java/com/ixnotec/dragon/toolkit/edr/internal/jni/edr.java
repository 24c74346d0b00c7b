package com.ixnotec.dragon.toolkit.edr.internal.jni;

/** JNI API to EDR engine */
public class edr implements edrConstants
{

	/** Registers a global log callback to retrieve EDR engine logging messages */
	public static void EDRRegisterLogCallback(ILogListener listener)
	{
		edrJNI.EDRRegisterLogCallback(listener);
	}
	
	/** Creates a string array */
	public static EDRReturnCode createStringArray(StringArray ptr)
	{
		return EDRReturnCode.intToEnum(edrJNI.createStringArray(ptr));
	}

	/** Creates a string map */
	public static EDRReturnCode createStringMap(StringMap ptr)
	{
		return EDRReturnCode.intToEnum(edrJNI.createStringMap(ptr));
	}

	public static EDRReturnCode createDictationRecognizer(DictationRecognizer ptr)
	{
		return EDRReturnCode.intToEnum(edrJNI.createDictationRecognizer(ptr));
	}

	public static EDRReturnCode createWordSetContact(WordSetContact ptr)
	{
		return EDRReturnCode.intToEnum(edrJNI.createWordSetContact(ptr));
	}

	public static EDRReturnCode createWordSetDefault(WordSetDefault ptr)
	{
		return EDRReturnCode.intToEnum(edrJNI.createWordSetDefault(ptr));
	}

	/** Provides the string representation of an EDR return code */
	public static EDRReturnCode JNIEDRReturnCodeToString(EDRReturnCode error_code, StringBuffer error_string)
	{
		// Converts the code to its int form for the native call and maps the native int result
		// back to an EDRReturnCode. The text is written into error_string.
		return EDRReturnCode.intToEnum(edrJNI.JNIEDRReturnCodeToString(error_code.enumToInt(), error_string));
	}

	/** Pushes audio data into the given recognizer */
	public static EDRReturnCode JNIPushShortAudio(DictationRecognizer obj, short[] buf)
	{
		// Passes both the native handle from getCPtr and the Java object itself to the native
		// call, next to the sample buffer.
		return EDRReturnCode.intToEnum(edrJNI.JNIPushShortAudio(DictationRecognizer.getCPtr(obj), obj, buf));
	}
}
