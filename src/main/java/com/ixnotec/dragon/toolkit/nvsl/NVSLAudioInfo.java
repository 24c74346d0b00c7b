package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The audio information derived during the audio check.
 */
public class NVSLAudioInfo implements JSONCompliant {
	/** Processed audio information in the audio. */
	public float processedAudio;
	/** Processed speech information in the audio. */
	public float processedSpeech;
	/** Total audio duration. */
	public float totalAudioDuration;
	/**
	 * These fields are written under lowercase keys by toJSON and read back by createFromJSON, so
	 * the key names must match in both.
	 */
	public float speechLevel;
	public float saturationLevel;
	public float snr;

	/**
	 * Represents this object in JSON format.
	 * @return This object in JSON format.
	 */
	public JSONObject toJSON(){
		CompliantJSONObject audioInfo = new CompliantJSONObject();
		audioInfo.tryPut("processedaudio", Float.valueOf(processedAudio));
		audioInfo.tryPut("processedspeech", Float.valueOf(processedSpeech));
		audioInfo.tryPut("totalaudioduration", Float.valueOf(totalAudioDuration));
		audioInfo.tryPut("speechlevel", Float.valueOf(speechLevel));
		audioInfo.tryPut("saturationlevel", Float.valueOf(saturationLevel));
		audioInfo.tryPut("snr", Float.valueOf(snr));
		return audioInfo;
	}
	
	/**
	 * Creates a NVSLAudioInfo object from the given JSON.
	 * @param obj The JSON to create the object from.
	 * @return A NVSLAudioInfo object initialized with the values from the JSON.
	 * @throws JSONException if there are missing or invalid JSON values.
	 */
	public static NVSLAudioInfo createFromJSON(JSONObject obj) throws JSONException{
		NVSLAudioInfo ret = new NVSLAudioInfo();
		// getDouble throws JSONException when a key is missing or not numeric. Every value is
		// narrowed from double to float.
		ret.processedAudio = (float) obj.getDouble("processedaudio");
		ret.processedSpeech = (float) obj.getDouble("processedspeech");
		ret.totalAudioDuration = (float) obj.getDouble("totalaudioduration");
		ret.speechLevel = (float) obj.getDouble("speechlevel");
		ret.saturationLevel = (float) obj.getDouble("saturationlevel");
		ret.snr = (float) obj.getDouble("snr");
		return ret;
	}
  
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each value is scaled by 100 and truncated, e.g. 1.234f contributes 123. Equal floats
		// give equal hashes, which keeps this consistent with equals. Values that differ by less
		// than 0.01 may collide.
		result = prime * result + (int) (processedAudio * 100);
		result = prime * result + (int) (processedSpeech * 100);
		result = prime * result + (int) (totalAudioDuration * 100);
		result = prime * result + (int) (speechLevel * 100);
		result = prime * result + (int) (saturationLevel * 100);
		result = prime * result + (int) (snr * 100);
		return result;
	}
	
	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NVSLAudioInfo other = (NVSLAudioInfo) obj;
		if (processedAudio != other.processedAudio)
			return false;
		if (processedSpeech != other.processedSpeech)
			return false;
		if (totalAudioDuration != other.totalAudioDuration)
			return false;
		if (speechLevel != other.speechLevel)
			return false;
		if (saturationLevel != other.saturationLevel)
			return false;
		if (snr != other.snr)
			return false;
		return true;
	}
}
