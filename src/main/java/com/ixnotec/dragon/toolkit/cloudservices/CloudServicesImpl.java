package com.ixnotec.dragon.toolkit.cloudservices;

import android.util.Base64;

import com.ixnotec.dragon.toolkit.oem.impl.DeviceInfo;
import com.ixnotec.dragon.toolkit.oem.impl.FileManagerOem;
import com.ixnotec.dragon.toolkit.oem.impl.TaskRunnerImpl;
import com.ixnotec.dragon.toolkit.oem.platform.AppContext;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link CloudServicesBase} over a {@link CloudConnection}. The connection opens with the first
 * transaction and again with the next one after it dropped, once a {@link CloudRegistration2}
 * has signed in (anonymously) and given the token that the greeting carries.
 */
final class CloudServicesImpl extends CloudServicesBase implements CloudConnection.Listener {
	private final AppContext context;
	private final CloudConfig config;
	private final CloudRegistration2 registration;
	private CloudConnection connection;
	private String sessionId;
	private int lastTransactionId;
	private boolean released;

	CloudServicesImpl(AppContext context, CloudConfig config) {
		super(new TaskRunnerImpl());
		Preconditions.checkNotNull("context", context);
		Preconditions.checkNotNull("config", config);
		this.context = context;
		this.config = config;
		SSLConfig ssl = config.sslConfig();
		// Each value goes where CloudRegistration.newRegistration reads it, whatever the name of
		// CloudRegistration2's parameter: app id and key, device id, platform, the server as the
		// authorization server, no reset, the cache's files, TLS and its trust.
		registration = new CloudRegistration2(config.appId,
				Base64.encodeToString(config.appKey != null ? config.appKey : new byte[0], Base64.NO_WRAP), config.host,
				config.port, config.clientId != null ? config.clientId : DeviceInfo.from(context).getUserId(), "android",
				null, false, new FileManagerOem(context, ""), config.usesTls(), ssl != null ? ssl.trust() : null, null,
				context, _mainThreadHandler);
	}

	@Override
	protected boolean canStartTransaction() {
		return !released;
	}

	@Override
	protected CommandContext createCommandContext(Transaction transaction) {
		if (connection == null || connection.isClosed()) {
			final CloudConnection opening = new CloudConnection(config, _mainThreadHandler, this);
			connection = opening;
			registration.fetchRegistration(new OAuthToken.TokenCallback() {
				@Override
				public void onTokenReceived(OAuthToken token) {
					if (!opening.isClosed()) {
						opening.open(createGreeting(token));
					}
				}

				@Override
				public void onTokenError(CloudError error) {
					opening.failSignIn(error);
				}
			});
		}
		return new CommandContext(connection, ++lastTransactionId, _mainThreadHandler);
	}

	@Override
	public void release() {
		released = true;
		super.release();
		registration.release();
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

	@Override
	public AppContext getContext() {
		return context;
	}

	@Override
	public String getSessionID() {
		return sessionId;
	}

	@Override
	public void onSessionStarted(CloudConnection c, String id) {
		if (c == connection) {
			sessionId = id;
		}
	}

	@Override
	public void onConnectionClosed(CloudConnection c) {
		if (c == connection) {
			connection = null;
			sessionId = null;
		}
	}

	/** The token, the application's and device's ids, the codecs and the settings, as the server first hears them. */
	private JSONObject createGreeting(OAuthToken token) {
		boolean calllog = false;
		for (NMTConfig nmtConfig : config.nmtConfigs) {
			if (nmtConfig instanceof CalllogConfig) {
				calllog = ((CalllogConfig) nmtConfig).enabled;
			}
		}
		String appKey = config.appKey != null ? Base64.encodeToString(config.appKey, Base64.NO_WRAP) : null;
		RecognitionParams params = new RecognitionParams(context, config.clientId, appKey, 1, null, 16, null, null,
				null, config.userId, config.recorderCodec, config.playerCodec, config.nmtConfigs, calllog);
		JSONObject greeting = new JSONObject();
		try {
			greeting.put("access_token", token.accessToken);
			greeting.put("app_id", config.appId);
			greeting.put("app_key", params.getAppKey());
			greeting.put("client_id", params.getClientId());
			greeting.put("user_id", params.getUserId());
			greeting.put("device_model", params.getDeviceModel());
			greeting.put("carrier", params.getCarrier());
			greeting.put("network_type", params.getNetworkType());
			greeting.put("codec_in", String.valueOf(params.getInputFormat()));
			greeting.put("codec_out", String.valueOf(params.getOutputFormat()));
			JSONObject settings = new JSONObject();
			for (NMTConfig nmtConfig : params.getNmtConfigs()) {
				settings.put(nmtConfig.getName(), nmtConfig.getValue());
			}
			greeting.put("settings", settings);
		} catch (JSONException e) {
			// Every value is a string, a boolean or an object.
		}
		return greeting;
	}
}
