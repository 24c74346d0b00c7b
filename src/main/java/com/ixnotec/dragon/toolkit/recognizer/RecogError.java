package com.ixnotec.dragon.toolkit.recognizer;

/**
 * <p>In the event that an error has occurred during recognition, this class 
 * is used to hold the error description and error code.</p>
 *
 */
public class RecogError {
    
    public static final int ERR_CODE_CANCELED = 0;
    public static final int ERR_CODE_AUDIO_FRAMES_DROPPED = 1;
	public static final int ERR_CODE_NO_RESULT = 2;
	public static final int ERR_CODE_CANT_START = 3;
	public static final int ERR_CODE_FILE = 4;
	public static final int ERR_CODE_NOT_INITIALIZED = 5;
	public static final int ERR_CODE_TRANSITION_DEF = 7;
	public static final int ERR_CODE_CONSTRAINT_DEF = 8;
	public static final int ERR_CODE_WORDSLOT_DEF = 9;
	public static final int ERR_CODE_MISSING_WORDLIST = 10;
	
	/**
	 * Array index equals the error code. Index 6 has no named code and serves as the generic
	 * fallback, which is why the codes skip from 5 to 7.
	 */
	private static final String errorDescriptions[] = { 
	        "Recognition canceled",
	    	"Audio frames dropped",
	    	"No recognition result",
	        "Can't start",
	        "File error",
	        "Engine is not initialized",
	        "Error",
	        "Elvis Transition definition error",
	        "Elvis Constraint definition error",
	        "Elvis WordSlot definition error",
	        "Elvis Missing wordlist"
	};
	
	private int errorCode;
	private String errorDescription;
	
	public RecogError(int errorCode) {
		this(errorCode, null);
	}
	
	public RecogError(int errorCode, String errorDesc) {
		this.errorCode = errorCode;
		// An explicit description always wins over the table.
		if (errorDesc != null) {
			errorDescription = errorDesc;
		}
		else if (errorCode >= 0 && errorCode < errorDescriptions.length) {
			// E.g. code 3 gives "Can't start"; a negative code or 11 and higher falls to "Error".
			errorDescription = errorDescriptions[errorCode];
		} else {
			// generic "Error" description
			errorDescription = errorDescriptions[6];
		}
	} 
	
	public int getErrorCode() { return errorCode; }
	public String getErrorDescription() { return errorDescription;	}
	
}
