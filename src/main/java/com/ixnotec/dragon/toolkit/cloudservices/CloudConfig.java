package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.ArrayList;
import java.util.List;

/**
 * Where and how {@link CloudServices} connects: the server's host and port, the application's id
 * and key, the codecs of recorded and played audio, and optional settings ({@link NMTConfig}); an
 * {@link SSLConfig} among them carries the connection over TLS.
 */
public class CloudConfig {
	public final String clientId;
	public final String host;
	public final int port;
	public final List<NMTConfig> nmtConfigs;
	public final String appId;
	public final byte[] appKey;
	public final String userId;
	public final AudioType recorderCodec;
	public final AudioType playerCodec;

	/**
	 * @param clientId
	 *            id of this device, or null
	 * @param userId
	 *            id of the user, or null
	 */
	protected CloudConfig(String clientId, String host, int port, List<NMTConfig> nmtConfigs, String appId,
			byte[] appKey, String userId, AudioType recorderCodec, AudioType playerCodec) {
		this.clientId = clientId;
		this.host = host;
		this.port = port;
		this.nmtConfigs = nmtConfigs != null ? nmtConfigs : new ArrayList<NMTConfig>();
		this.appId = appId;
		this.appKey = appKey;
		this.userId = userId;
		this.recorderCodec = recorderCodec;
		this.playerCodec = playerCodec;
	}

	final boolean usesTls() {
		return sslConfig() != null;
	}

	final SSLConfig sslConfig() {
		for (NMTConfig config : nmtConfigs) {
			if (config instanceof SSLConfig) {
				return (SSLConfig) config;
			}
		}
		return null;
	}

	public static class Builder {
		private final String host;
		private final int port;
		private final String appId;
		private final byte[] appKey;
		private final AudioType recorderCodec;
		private final AudioType playerCodec;
		private final boolean useTls;
		private boolean selfSigned;
		private String certSummary;
		private String certData;

		public Builder(String host, int port, String appId, byte[] appKey, AudioType recorderCodec,
				AudioType playerCodec, boolean useTls) {
			this.host = host;
			this.port = port;
			this.appId = appId;
			this.appKey = appKey;
			this.recorderCodec = recorderCodec;
			this.playerCodec = playerCodec;
			this.useTls = useTls;
		}

		/** Used only when the builder was made with useTls. */
		public Builder setSslSettings(boolean selfSigned, String certSummary, String certData) {
			this.selfSigned = selfSigned;
			this.certSummary = certSummary;
			this.certData = certData;
			return this;
		}

		public CloudConfig build() {
			List<NMTConfig> configs = new ArrayList<NMTConfig>();
			if (useTls) {
				configs.add(new SSLConfig(selfSigned, certSummary, certData));
			}
			return new CloudConfig(null, host, port, configs, appId, appKey, null, recorderCodec, playerCodec);
		}
	}
}
