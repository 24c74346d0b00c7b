package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.elvis.ElvisError;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;
import com.ixnotec.dragon.toolkit.vocon.VoconError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gathers per-engine errors and interpreter exceptions, and any of them may be null. The setters
 * are package-private, so only this package fills it in.
 */
public final class HybridRecognitionError implements JSONCompliant {
	private ElvisError elvisError; 
	private VoconError voconError; 
	private CloudRecognitionError cloudError;
	private InterpretException elvisException;
	private InterpretException voconException;
	private InterpretException cloudException;
	
	final void setElvisError(ElvisError error) {
		this.elvisError = error;
	}
	
	final void setElvisException(InterpretException exception) {
		this.elvisException = exception;
	}
	
	final void setVoconError(VoconError error) {
		this.voconError = error;
	}
	
	final void setVoconException(InterpretException exception) {
		this.voconException = exception;
	}
	
	final void setCloudError(CloudRecognitionError error) {
		this.cloudError = error;
	}
	
	final void setCloudException(InterpretException exception) {
		this.cloudException = exception;
	}

	final void setCloudInterpretException(InterpretException exception) {
		this.cloudException = exception;
	}

	/** The local engine of the callers of this setter is VoCon. */
	final void setLocalInterpretException(InterpretException exception) {
		this.voconException = exception;
	}
	
	/**
	 * Returns the error, if any, that was returned by Elvis.  Will be null if no error was set.
	 * @return The Elvis Error Instance.
	 */
	public final ElvisError getElvisError() {
		return this.elvisError;
	}
	
	/**
	 * Returns the error, if any, that was returned by Vocon.  Will be null if no error was set.
	 * @return The Vocon Error Instance.
	 */
	public final VoconError getVoconError() {
		return this.voconError;
	}
	
	/**
	 * Returns the message of the exception that was thrown by the Elvis interpreter.
	 * @return message of the exception that was thrown by the Elvis interpreter, or null if there is none.
	 */
	public final String getElvisInterpretationError() {
		if (this.elvisException == null) {
			return null;
		}
		return this.elvisException.getMessage();
	}
	
	/**
	 * Returns the message of the exception that was thrown by the Vocon interpreter.
	 * @return message of the exception that was thrown by the Vocon interpreter, or null if there is none.
	 */
	public final String getVoconInterpretationError() {
		if (this.voconException == null) {
			return null;
		}
		return this.voconException.getMessage();
	}
	
	/**
	 * Returns the error, if any, that was returned by the Cloud.  Will be null if no error was set.
	 * @return The Cloud Recognition Error Instance.
	 */
	public final CloudRecognitionError getCloudError() {
		return this.cloudError;
	}
	
	/**
	 * Returns the message of the exception that was thrown by the Cloud interpreter.
	 * @return message of the exception that was thrown by the Cloud interpreter, or null if there is none.
	 */
	public final String getCloudInterpretationError() {
		if (this.cloudException == null) {
			return null;
		}
		return this.cloudException.getMessage();
	}
	
	@Override
	public JSONObject toJSON() {
		CompliantJSONObject json = new CompliantJSONObject();
		json.tryPut("elvis", elvisError == null ? null : elvisError);
		json.tryPut("vocon", voconError == null ? null : voconError);
		json.tryPut("cloud", cloudError == null ? null : cloudError);
		// Exceptions are stored only by their message. Their type and stack trace do not survive a
		// round trip through JSON.
		if (elvisException != null) json.tryPut("elvis_ex", elvisException.getMessage());
		if (voconException != null) json.tryPut("vocon_ex", voconException.getMessage());
		if (cloudException != null) json.tryPut("cloud_ex", cloudException.getMessage());
		
		return json;
	}
	
	/**
	 * Reverses toJSON. Absent keys leave fields null, and each stored message is wrapped in a new
	 * InterpretException, so only getMessage matches the original.
	 */
	public static HybridRecognitionError createFromJSON(JSONObject json) throws JSONException {
		JSONObject eJson = json.optJSONObject("elvis");
		JSONObject vJson = json.optJSONObject("vocon");
		JSONObject cJson = json.optJSONObject("cloud");
		String ei = json.optString("elvis_ex", null);
		String vi = json.optString("vocon_ex", null);
		String ci = json.optString("cloud_ex", null);
		
		final ElvisError eError;
		if (eJson == null) eError = null;
		else eError = ElvisError.createFromJSON(eJson);
		
		final VoconError vError;
		if (vJson == null) vError = null;
		else vError = VoconError.createFromJSON(vJson);
		
		final CloudRecognitionError cError;
		if (cJson == null) cError = null;
		else cError = CloudRecognitionError.createFromJSON(cJson);
		
		HybridRecognitionError error = new HybridRecognitionError();
		error.elvisError = eError;
		error.voconError = vError;
		error.cloudError = cError;
		if (ei != null) error.elvisException = new InterpretException(ei);
		if (vi != null) error.voconException = new InterpretException(vi);
		if (ci != null) error.cloudException = new InterpretException(ci);

		return error;
	}
	

}
