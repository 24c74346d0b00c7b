/*
 * Gathers the settings for one recognition request and fills gaps from device information. The
 * constructor uses explicit values first and falls back to DeviceInfo for the client id, the user
 * id and the device model. Carrier and network type are looked up again on each call.
 * getInputFormat and getOutputFormat translate AudioType values into codec constants. They pick
 * from the logging or the standard protocol family depending on loggingEnabled.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.client.logging.protocol.audio.format.DataFormatLogging;
import com.ixnotec.client.standard.protocol.audio.format.DataFormat;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.AudioType.Encoding;
import com.ixnotec.dragon.toolkit.oem.impl.DeviceInfo;
import com.ixnotec.dragon.toolkit.oem.platform.AppContext;

import java.util.List;

final class RecognitionParams {
	private final AppContext platformInfo;
	private final String clientId;
	private final String topic;
	private final String voiceModel;
	private final byte[] audioHeader;
	private final String appKey;
	/**
	 * Narrowed from the int constructor argument; see the cast in the constructor.
	 */
	private final short sampleChannels;
	private final String language;
	private final short sampleSize;
	private final String userId;
	private final AudioType inputFormat;
	private final AudioType outputFormat;
	private final String deviceModel;
	private final boolean loggingEnabled;
	private final List<NMTConfig> nmtConfigs;

	public RecognitionParams(AppContext platformInfo, String clientId, final String appKey,
			final int sampleChannels, final String language, final int sampleSize, String topic,
			byte[] audioHeader, String voiceModel, String userId,
			AudioType inputFormat, AudioType outputFormat, List<NMTConfig> nmtConfigs, 
			final boolean loggingEnabled) {
		this.platformInfo = platformInfo;
		// An empty or null id asks DeviceInfo. If that also gives null, the literal "unknown" is
		// stored, so getClientId never returns null.
		if (clientId == null || clientId.length() == 0)
			clientId = DeviceInfo.from(platformInfo).getClientId();
		this.clientId = clientId != null ? clientId : "unknown";
		this.appKey = appKey;
		// The cast keeps only the low 16 bits: 70000 becomes 4464, while usual values such as 1, 2
		// or 16 pass unchanged.
		this.sampleChannels = (short) sampleChannels;
		this.language = language;
		this.sampleSize = (short) sampleSize;
		this.topic = topic;
		this.audioHeader = audioHeader;
		this.voiceModel = voiceModel;
		// A supplied non-empty id wins. Otherwise the platform id is used, with an empty one
		// normalized to null, so getUserId reports "unknown" for both missing and empty values.
		if (userId != null && userId.length() > 0) {
			this.userId = userId;
		} else {
			String platformUserId = DeviceInfo.from(platformInfo).getUserId();
			this.userId = (platformUserId != null && platformUserId.length() == 0) ? null : platformUserId;
		}
		this.inputFormat = inputFormat;
		this.outputFormat = outputFormat;
		// Read once here, unlike carrier and network type, which are fetched again on every call.
		this.deviceModel = DeviceInfo.from(platformInfo).getDeviceModel();
		this.nmtConfigs = nmtConfigs;
		this.loggingEnabled = loggingEnabled;
	}

	public final String getClientId() {
		return this.clientId;
	}

	public final String getTopic() {
		return this.topic;
	}

	public final String getVoiceModel() {
		return this.voiceModel;
	}

	public final byte[] getAudioHeader() {
		return this.audioHeader;
	}

	public final String getAppKey() {
		return this.appKey;
	}

	public final short getChannelCount() {
		return this.sampleChannels;
	}

	public final String getLanguage() {
		return this.language;
	}

	public final short getSampleSize() {
		return this.sampleSize;
	}

	public final String getCarrier() {
		String carrier = DeviceInfo.from(platformInfo).getCarrier();
		// A null or empty carrier is replaced by the literal "carrier".
		return carrier != null && carrier.length() != 0 ? carrier : "carrier";
	}

	public final String getNetworkType() {
		String networkType = DeviceInfo.from(platformInfo).getNetworkType();
		// A null or empty network type is replaced by "unknown".
		return networkType != null && networkType.length() > 0 ? networkType : "unknown";
	}

	public final String getUserId() {
		// Null is stored when neither the argument nor the platform gave a non-empty id; it is
		// reported as "unknown".
		return this.userId != null ? this.userId : "unknown";
	}

	public final boolean isLoggingEnabled() {
		return this.loggingEnabled;
	}
	
	public final List<NMTConfig> getNmtConfigs() {
		return this.nmtConfigs;
	}

	/**
	 * The result is typed Object because the two constant families are different types, and it is
	 * null when the encoding or frequency has no mapping. inputFormat must be non-null, since
	 * toCodecParameter reads its fields directly.
	 */
	public final Object getInputFormat() {
		return toCodecParameter(inputFormat, loggingEnabled);
	}

	public final Object getOutputFormat() {
		return toCodecParameter(outputFormat, loggingEnabled);
	}

	/**
	 * Unlike getOutputFormat, this returns the AudioType itself rather than a codec constant.
	 */
	public final AudioType getOutputAudioType() {
		return this.outputFormat;
	}

	public final String getDeviceModel() {
		return this.deviceModel;
	}

	/**
	 * Each branch picks the same-named constant from DataFormat when logging is off and from
	 * DataFormatLogging when it is on, so both families need matching constant names for every
	 * mapped case.
	 */
	private static Object toCodecParameter(AudioType audioType, boolean loggingEnabled) {
		Object dataFormat;
		// For this encoding and the next two, only 8000 and 16000 Hz map; any other frequency,
		// such as 44100, yields null.
		if (audioType.encoding == Encoding.PCM_16) {
			if (audioType.frequency == 8000) {
				dataFormat = !loggingEnabled ? DataFormat.DefinedByType.ALAW_8kHz
						: DataFormatLogging.DefinedByType.ALAW_8kHz;
			} else if (audioType.frequency == 16000) {
				dataFormat = !loggingEnabled ? DataFormat.DefinedByType.ALAW_16kHz
						: DataFormatLogging.DefinedByType.ALAW_16kHz;
			} else {
				dataFormat = null;
			}
		} else if (audioType.encoding == Encoding.SPEEX) {
			if (audioType.frequency == 8000) {
				dataFormat = !loggingEnabled ? DataFormat.DefinedByType.SPEEX_8kHz
						: DataFormatLogging.DefinedByType.SPEEX_8kHz;
			} else if (audioType.frequency == 16000) {
				dataFormat = !loggingEnabled ? DataFormat.DefinedByType.SPEEX_16kHz
						: DataFormatLogging.DefinedByType.SPEEX_16kHz;
			} else {
				dataFormat = null;
			}
		} else if (audioType.encoding == Encoding.OPUS) {
			if (audioType.frequency == 8000) {
				dataFormat = !loggingEnabled ? DataFormat.DefinedByType.OPUS_8kHz
						: DataFormatLogging.DefinedByType.OPUS_8kHz;
			} else if (audioType.frequency == 16000) {
				dataFormat = !loggingEnabled ? DataFormat.DefinedByType.OPUS_16kHz
						: DataFormatLogging.DefinedByType.OPUS_16kHz;
			} else {
				dataFormat = null;
			}
		} else if (audioType.encoding == Encoding.ULAW) {
			// From here on the frequency is ignored, and the encoding alone selects the constant.
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.ALAW_6kHz
					: DataFormatLogging.DefinedByType.ALAW_6kHz;
		} else if (audioType.encoding == Encoding.GSM_FR) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.GSM_FR_6kHz
					: DataFormatLogging.DefinedByType.GSM_FR_6kHz;
		} else if (audioType.encoding == Encoding.AMR0) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.AMR_0
					: DataFormatLogging.DefinedByType.AMR_0;
		} else if (audioType.encoding == Encoding.AMR1) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.AMR_1
					: DataFormatLogging.DefinedByType.AMR_1;
		} else if (audioType.encoding == Encoding.AMR2) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.AMR_2
					: DataFormatLogging.DefinedByType.AMR_2;
		} else if (audioType.encoding == Encoding.AMR3) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.AMR_3
					: DataFormatLogging.DefinedByType.AMR_3;
		} else if (audioType.encoding == Encoding.AMR4) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.AMR_4
					: DataFormatLogging.DefinedByType.AMR_4;
		} else if (audioType.encoding == Encoding.AMR5) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.AMR_5
					: DataFormatLogging.DefinedByType.AMR_5;
		} else if (audioType.encoding == Encoding.AMR6) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.AMR_6
					: DataFormatLogging.DefinedByType.AMR_6;
		} else if (audioType.encoding == Encoding.AMR7) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.AMR_7
					: DataFormatLogging.DefinedByType.AMR_7;
		} else if (audioType.encoding == Encoding.MP3_8KBPS) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.MP3_8kbps
					: DataFormatLogging.DefinedByType.MP3_8kbps;
		} else if (audioType.encoding == Encoding.MP3_16KBPS) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.MP3_16kbps
					: DataFormatLogging.DefinedByType.MP3_16kbps;
		} else if (audioType.encoding == Encoding.MP3_24KBPS) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.MP3_24kbps
					: DataFormatLogging.DefinedByType.MP3_24kbps;
		} else if (audioType.encoding == Encoding.MP3_32KBPS) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.MP3_32kbps
					: DataFormatLogging.DefinedByType.MP3_32kbps;
		} else if (audioType.encoding == Encoding.MP3_40KBPS) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.MP3_40kbps
					: DataFormatLogging.DefinedByType.MP3_40kbps;
		} else if (audioType.encoding == Encoding.MP3_48KBPS) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.MP3_48kbps
					: DataFormatLogging.DefinedByType.MP3_48kbps;
		} else if (audioType.encoding == Encoding.MP3_56KBPS) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.MP3_56kbps
					: DataFormatLogging.DefinedByType.MP3_56kbps;
		} else if (audioType.encoding == Encoding.MP3_64KBPS) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.MP3_64kbps
					: DataFormatLogging.DefinedByType.MP3_64kbps;
		} else if (audioType.encoding == Encoding.MP3_80KBPS) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.MP3_80kbps
					: DataFormatLogging.DefinedByType.MP3_80kbps;
		} else if (audioType.encoding == Encoding.MP3_96KBPS) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.MP3_96kbps
					: DataFormatLogging.DefinedByType.MP3_96kbps;
		} else if (audioType.encoding == Encoding.MP3_112KBPS) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.MP3_112kbps
					: DataFormatLogging.DefinedByType.MP3_112kbps;
		} else if (audioType.encoding == Encoding.MP3_128KBPS) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.MP3_128kbps
					: DataFormatLogging.DefinedByType.MP3_128kbps;
		} else if (audioType.encoding == Encoding.MP3_144KBPS) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.MP3_144kbps
					: DataFormatLogging.DefinedByType.MP3_144kbps;
		} else if (audioType.encoding == Encoding.MP3_160KBPS) {
			dataFormat = !loggingEnabled ? DataFormat.DefinedByType.MP3_160kbps
					: DataFormatLogging.DefinedByType.MP3_160kbps;
		} else {
			// Any encoding not listed above yields null rather than an exception.
			dataFormat = null;
		}
		return dataFormat;
	}
}
