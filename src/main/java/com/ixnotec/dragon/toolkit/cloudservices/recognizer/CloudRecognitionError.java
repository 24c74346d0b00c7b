/*
 * Copies the type, code, text and prompt of a TransactionError into a fixed value that can be
 * written to JSON and read back. toJSON and createFromJSON use the same keys "type", "code",
 * "text" and "prompt", so an error survives the round trip with its four fields.
 */
package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Why a cloud recognition failed, as its transaction reported it (see {@link TransactionError}).
 */
public class CloudRecognitionError implements JSONCompliant {
	private final int type;
	private final int errorCode;
	private final String errorText;
	private final String prompt;

	/**
	 * Only these four fields are kept; the transaction and any cloud error of the TransactionError
	 * are not carried over.
	 */
	public CloudRecognitionError(TransactionError error) {
		this(error.getType(), error.getErrorCode(), error.getErrorText(), error.getPrompt());
	}

	private CloudRecognitionError(int type, int errorCode, String errorText, String prompt) {
		this.type = type;
		this.errorCode = errorCode;
		this.errorText = errorText;
		this.prompt = prompt;
	}

	/** One of the {@link TransactionError} types. */
	public int getType() {
		return type;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorText() {
		return errorText;
	}

	public String getPrompt() {
		return prompt;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("code", errorCode);
			// putOpt leaves out a null value, so a missing "text" or "prompt" key means null, and
			// createFromJSON's optString default restores it as null.
			json.putOpt("text", errorText);
			json.putOpt("prompt", prompt);
		} catch (JSONException e) {
			// Only ints and strings are put.
		}
		return json;
	}

	public static CloudRecognitionError createFromJSON(JSONObject json) throws JSONException {
		return new CloudRecognitionError(json.getInt("type"), json.getInt("code"), json.optString("text", null),
				json.optString("prompt", null));
	}

	@Override
	public String toString() {
		return "CloudRecognitionError" + toJSON();
	}
}
