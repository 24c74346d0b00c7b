package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an NVSL error.
 * Get the error code by {@link #getReasonCode()}, and the error message by
 * {@link #getReason()}.
 */
public class NVSLError implements JSONCompliant {
	
	/**
	 * The class that holds NVSL error reason code.
	 */
	public static class Reason {
		/**
		 * Each code is an index into reasonMessages. A new code needs its message at the same
		 * index.
		 */
		public static final int CANCELED = 0;
		public static final int AUDIO_FRAMES_DROPPED = 1;
		public static final int NO_RESULT = 2;
		public static final int CANT_START = 3;
		public static final int FILE_ERROR = 4;
		public static final int LANGID_NOT_SUPPORTED = 5;
		public static final int NOT_INITIALIZED = 6;
		public static final int CONFIG_NOT_COMPATIBLE = 7;
		public static final int AUDIO_CHECK_ERROR = 8;
		public static final int AUDIO_INCONSISTENT = 9;
		public static final int MAX_AUDIO_NUM = 10;
		public static final int AUDIO_TOO_SHORT = 11;
		public static final int AUDIO_TOO_LONG = 12;
		public static final int AUDIO_TOO_SOFT = 13;
		public static final int AUDIO_TOO_LOUD = 14;
		public static final int AUDIO_TOO_NOISY = 15;
		public static final int SPEECH_TOO_SHORT = 16;
		public static final int SPEECH_TOO_LONG = 17;
		
		// The array index must match the above codes.
		private static final String[] reasonMessages = {
			"Identification canceled",		// 0
			"Audio frames dropped", 		// 1
			"No identified result", 		// 2
			"Can't start", 					// 3
			"File error", 					// 4
			"Language detection not supported", // 5
			"NVSL is not initialized.", 	// 6
			"Voiceprint config is not compatible with engine", 	// 7			
			"Audio check process error", 	// 8
			"Audios are not consistent", 	// 9
			"Max audio number is reached in voiceprint", 	// 10
			"Audio information is too short",// 11
			"Audio information is too long",// 12
			"Audio information is too soft",// 13
			"Audio information is too loud",// 14
			"Audio information is too noisy",// 15
			"Speech information is too short", // 16
			"Speech information is too long", // 17
		};
	}

    private final int reasonCode;
    private final String reason;
    
	/**
	 * reasonCode must be in 0..17, or the array access throws ArrayIndexOutOfBoundsException.
	 */
	NVSLError(int reasonCode) {
		this.reasonCode = reasonCode;
		reason = Reason.reasonMessages[reasonCode];
	}

	/**
	 * Returns the {@link Reason} code.
	 */
	public int getReasonCode() {
		return reasonCode;
	}
	
	/**
     * Returns the error reason message.
     */
	public String getReason() {
		return reason;
	}
	
	/**
	 * Represents this object in JSON format.
	 * @return This object in JSON format.
	 */
	public JSONObject toJSON(){
		CompliantJSONObject obj = new CompliantJSONObject();
		// Only the code is serialized. The message is rebuilt from the table when the JSON is read
		// back.
		obj.tryPut("code", Integer.valueOf(this.reasonCode));
		return obj;
	}
	
	/**
	 * Creates an NVSLError object from the given JSON.
	 * @param json The JSON to create the object from.
	 * @return An NVSLError object initialized with the values from the JSON.
	 * @throws JSONException if there are missing or invalid JSON values.
	 */
	public static NVSLError createFromJSON(JSONObject json) throws JSONException{
		int reasonCode = json.getInt("code");
		// Checked against the table length, so a bad code surfaces as JSONException rather than as
		// an array index failure.
		if(reasonCode < 0 || reasonCode >= Reason.reasonMessages.length)
			throw new JSONException("Invalid code");
		return new NVSLError(reasonCode);
	}
	
	/**
	 * The reason message
	 */
	@Override
	public final String toString() {
		// Returns the message text, not the numeric code.
		return reason;
	}
}
