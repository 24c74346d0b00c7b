package com.ixnotec.client.standard.protocol.audio.format;

/**
 * Stand-in for the audio formats of the cloud client's protocol library (the standard protocol), which no
 * package registry serves: the formats RecognitionParams names, as constants.
 */
public final class DataFormat {
	private DataFormat() {
	}

	public enum DefinedByType {
		ALAW_6kHz, ALAW_8kHz, ALAW_16kHz, SPEEX_8kHz, SPEEX_16kHz, OPUS_8kHz, OPUS_16kHz, GSM_FR_6kHz,
		AMR_0, AMR_1, AMR_2, AMR_3, AMR_4, AMR_5, AMR_6, AMR_7,
		MP3_8kbps, MP3_16kbps, MP3_24kbps, MP3_32kbps, MP3_40kbps, MP3_48kbps, MP3_56kbps, MP3_64kbps,
		MP3_80kbps, MP3_96kbps, MP3_112kbps, MP3_128kbps, MP3_144kbps, MP3_160kbps
	}
}
