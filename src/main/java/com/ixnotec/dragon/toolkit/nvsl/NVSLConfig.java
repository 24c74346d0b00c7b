package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the file names and the false mean and deviation go to JSON. The calibration file and the
 * audio-check limits are not serialized, so createFromJSON restores them to their defaults.
 */
public class NVSLConfig implements JSONCompliant {
	// JSON keys
	private static final String KEY_XMLCONFFILE = "xmlconffile";
	private static final String KEY_SPKIDFILE = "spkidfile";
	private static final String KEY_LANGIDFILE = "langidfile";
	private static final String KEY_FALSEMEAN = "falsemean";
	private static final String KEY_FALSESTD = "falsestd";
	
	final String xmlConfFile;
	final String speakerIdFile;
	final String languageIdFile;
	String calibrationFile;
	float falseMean = 0.0f;
	float falseStd = 1.0f;

	/**
	 * Audio-check limits. The setters do not check that each minimum stays below its maximum.
	 */
	float minAudioLength = 1.0f;
	float maxAudioLength = 600.0f;
	float minSpeechLength = 0.0f;
	float maxSpeechLength = 500.0f;
	float audioNoisyThreshold = 10.0f;
	float audioSoftThreshold = 2.0f;
	float audioLoudThreshold = 600.0f;

	/**
	 * Constructs an NVSL config using the given speaker ID file.
	 * @param speakerIdFile The Speaker ID file.
	 */
	public NVSLConfig(String speakerIdFile) {
		// Uses "NVSLEngine.xml" as the XML config. Language ID is off because no language ID file
		// is given.
		this("NVSLEngine.xml", speakerIdFile, null);
	}
	
	/**
	 * Constructs an NVSL config using the given speaker ID and language ID file.
	 * @param speakerIdFile The Speaker ID file.
	 * @param languageIdFile The Language ID file.
	 */
	public NVSLConfig(String speakerIdFile, String languageIdFile) {
		this("NVSLEngine.xml", speakerIdFile, languageIdFile);
	}

	/**
	 * Constructs an NVSL config using the given xmlConfFile file, the speaker ID file and language ID file.
	 * @param xmlConfFile The xmlConfFile file.
	 * @param speakerIdFile The Speaker ID file, must not be null.
	 * @param languageIdFile The Language ID file, can be null if to turn off languageID.
	 */
	public NVSLConfig(String xmlConfFile, String speakerIdFile, String languageIdFile) {
		
		Checker.checkNotNull("xmlConfFile", xmlConfFile);
		Checker.checkNotNull("speakerIdFile", speakerIdFile);
		// Null is allowed here and turns language ID off. A non-null name must pass
		// checkStringArg.
		if (null != languageIdFile) {
			Checker.checkStringArg("languageIdFile", languageIdFile);
		}
		
		this.xmlConfFile = xmlConfFile;
		this.speakerIdFile = speakerIdFile;
		this.languageIdFile = languageIdFile;
		this.calibrationFile = null;
	}

	// True unless the speaker ID file name starts with "TD"
	public boolean isTIMode() {
		// The constructor rejects a null speakerIdFile, so this call needs no null check. Example:
		// "TD1.nsrpkg" gives false.
		return !speakerIdFile.startsWith("TD");
	}

	// Language ID must be turned on by setting languageIdFile
	public boolean isLangID() {
		return null != languageIdFile;
	}
	
	/**
	 * Sets the false mean and false standard deviation.
	 * @param falseMean the false mean.
	 * @param falseStd the false standard deviation.
	 */
	public void setFalseMeanAndStd(float falseMean, float falseStd) {
		this.falseMean = falseMean;
		this.falseStd = falseStd;
	}

	public float getFalseMean() {
		return falseMean;
	}

	public float getFalseStdDeviation() {
		return falseStd;
	}
	
	/**
	 * Sets the calibration file. It is null by default.
	 * @param calibrationFile the calibration file.
	 */
	public void setCalibrationFile(String calibrationFile) {
		this.calibrationFile = calibrationFile;
	}

	// Audio check setting.
	public float getMinAudioLength() {
		return minAudioLength;
	}

	public void setMinAudioLength(float minAudioLength) {
		this.minAudioLength = minAudioLength;
	}

	public float getMaxAudioLength() {
		return maxAudioLength;
	}

	public void setMaxAudioLength(float maxAudioLength) {
		this.maxAudioLength = maxAudioLength;
	}

	public float getMinSpeechLength() {
		return minSpeechLength;
	}

	public void setMinSpeechLength(float minSpeechLength) {
		this.minSpeechLength = minSpeechLength;
	}

	public float getMaxSpeechLength() {
		return maxSpeechLength;
	}

	public void setMaxSpeechLength(float maxSpeechLength) {
		this.maxSpeechLength = maxSpeechLength;
	}

	public float getAudioNoisyThreshold() {
		return audioNoisyThreshold;
	}

	public void setAudioNoisyThreshold(float audioNoisyThreshold) {
		this.audioNoisyThreshold = audioNoisyThreshold;
	}

	public float getAudioSoftThreshold() {
		return audioSoftThreshold;
	}

	public void setAudioSoftThreshold(float audioSoftThreshold) {
		this.audioSoftThreshold = audioSoftThreshold;
	}

	public float getAudioLoudThreshold() {
		return audioLoudThreshold;
	}

	public void setAudioLoudThreshold(float audioLoudThreshold) {
		this.audioLoudThreshold = audioLoudThreshold;
	}


	// package
	final String getSpeakerIdBase() {
		String spkIdBase = null;
		if (null != speakerIdFile) {
			// replace removes every ".nsrpkg" occurrence, not just a suffix. Example: "spk.nsrpkg"
			// gives "spk".
			spkIdBase = speakerIdFile.replace(".nsrpkg", "");
		}
		return spkIdBase;
	}

	/**
	 * Represents this object in JSON format.
	 * @return This object in JSON format.
	 */
	@Override
	public JSONObject toJSON() {
		CompliantJSONObject root = new CompliantJSONObject();
		root.tryPut(KEY_XMLCONFFILE, this.xmlConfFile);
		root.tryPut(KEY_SPKIDFILE, this.speakerIdFile);
		// May be null. createFromJSON reads it back with a null default.
		root.tryPut(KEY_LANGIDFILE, this.languageIdFile);
		root.tryPut(KEY_FALSEMEAN, Float.valueOf(this.falseMean));
		root.tryPut(KEY_FALSESTD, Float.valueOf(this.falseStd));
		return root;
	}
	
	/**
	 * Creates a NVSLConfig object from the given JSON.
	 * @param obj The JSON to create the object from.
	 * @return An NVSLConfig object initialized with the values from the JSON.
	 * @throws JSONException if there are missing or invalid JSON values.
	 */
	public static NVSLConfig createFromJSON(JSONObject obj) throws JSONException{
		// optString yields null when a key is absent. A missing xmlconffile or spkidfile then
		// fails the constructor's not-null checks, and falsemean and falsestd are required by
		// getDouble.
		String xmlConfFile = obj.optString(KEY_XMLCONFFILE, null);
		String speakerIdFile = obj.optString(KEY_SPKIDFILE, null);
		String languageIdFile = obj.optString(KEY_LANGIDFILE, null);		
		float falseMean = (float)obj.getDouble(KEY_FALSEMEAN);
		float falseStd = (float)obj.getDouble(KEY_FALSESTD);
		NVSLConfig ret =  new NVSLConfig(xmlConfFile, speakerIdFile, languageIdFile);
		// The constructor does not take these values, so they are applied afterwards.
		ret.setFalseMeanAndStd(falseMean, falseStd);
		return ret;
	}
}
