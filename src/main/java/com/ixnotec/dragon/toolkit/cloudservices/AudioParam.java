package com.ixnotec.dragon.toolkit.cloudservices;

import android.util.Base64;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chunk of the audio streamed under a param name, or with a null chunk the end of that audio.
 * PCM goes as 16-bit little-endian samples, encoded audio as its bytes, both in base64.
 */
public class AudioParam extends Param {
	public final AudioChunk chunk;

	public AudioParam(String name, AudioChunk chunk) {
		super(name);
		this.chunk = chunk;
	}

	@Override
	void writeTo(JSONObject message) throws JSONException {
		message.put("kind", "audio");
		if (chunk == null) {
			message.put("end", true);
			return;
		}
		AudioType type = chunk.audioType;
		message.put("codec", type.encoding.name());
		message.put("rate", type.frequency);
		message.put("data", Base64.encodeToString(toBytes(chunk), Base64.NO_WRAP));
	}

	static byte[] toBytes(AudioChunk chunk) {
		if (chunk.audioType.encoding != AudioType.Encoding.PCM_16) {
			return chunk.audioBytes;
		}
		short[] samples = chunk.audioShorts;
		byte[] bytes = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			bytes[2 * i] = (byte) samples[i];
			bytes[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		return bytes;
	}
}
