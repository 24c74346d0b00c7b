/*
 * Keeps one cloud registration alive and uses it to obtain session tokens. The constructor posts
 * an initial registration request to the task queue. fetchRegistration either uses the
 * registration already held or requests a new one and continues once it arrives. Each session
 * fetch first refreshes the cached third-party login from the retriever, if one was supplied. A
 * reference count starting at one guards release. After release, any registration that arrives
 * late is released at once instead of kept.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.platform.AppContext;
import com.ixnotec.dragon.toolkit.oem.platform.FileManager;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;

final class CloudRegistration2 {
	private final String appKey;
	private final String serverUrl;
	private final String secret;
	private final int port;
	private final String language;
	private final String model;
	private final CloudServices.ThirdPartyLoginRetriever thirdPartyLoginRetriever;
	private final boolean useTls;
	private final FileManager callbackHandler;
	private final boolean secureConnection;
	private final String proxy;
	private final String userAgent;
	private final AppContext listener;
	private final TaskQueue mainThreadHandler;
	/**
	 * Null until an asynchronous registration succeeds; the getters below return null before then.
	 */
	private CloudRegistration registration;
	/**
	 * Cached login; it is kept when the retriever later returns null, so a login fetched earlier
	 * stays usable.
	 */
	private ThirdPartyLogin thirdPartyLogin;
	private int refCount;
	private boolean released = false;

	CloudRegistration2(String appKey, String serverUrl, String secret, int port, String language,
			String model, CloudServices.ThirdPartyLoginRetriever thirdPartyLoginRetriever, boolean useTls,
			FileManager callbackThread, boolean secureConnection, String proxy, String userAgent,
			AppContext listener, TaskQueue mainThreadHandler) {
		this.appKey = appKey;
		this.serverUrl = serverUrl;
		this.secret = secret;
		this.port = port;
		this.language = language;
		this.model = model;
		this.thirdPartyLoginRetriever = thirdPartyLoginRetriever;
		this.useTls = useTls;
		this.callbackHandler = callbackThread;
		this.secureConnection = secureConnection;
		this.proxy = proxy;
		this.userAgent = userAgent;
		this.listener = listener;
		this.mainThreadHandler = mainThreadHandler;
		thirdPartyLogin = null;
		refCount = 1;
		// The first request is deferred to the queue and has neither follow-up nor callback, so a
		// failure there is only logged.
		mainThreadHandler.post(new Runnable() {
			@Override
			public final void run() {
				createRegistration(null, null);
			}
		});
	}

	final void fetchRegistration(final OAuthToken.TokenCallback callback) {
		Runnable getSession = new Runnable() {
			@Override
			public final void run() {
				// Only when a retriever exists is the login refreshed; without one, the cached
				// value (null unless set earlier) goes to getSession as it is.
				if (thirdPartyLoginRetriever != null) {
					ThirdPartyLogin fetched = thirdPartyLoginRetriever.fetchThirdPartyLogin();
					if (fetched == null && thirdPartyLogin == null) {
						Logger.error(CloudRegistration2.this, "third party login is null!!!");
						callback.onTokenError(new CloudError(CloudError.TYPE_NO_THIRD_PARTY_LOGIN));
						return;
					} else {
						thirdPartyLogin = (fetched == null) ? thirdPartyLogin : fetched;
					}
				}
				registration.getSession(thirdPartyLogin, callback);
			}
		};
		// With no registration yet, the session fetch runs from the success callback; on failure
		// the caller's callback receives the error instead.
		if (registration == null) {
			createRegistration(getSession, callback);
		} else {
			getSession.run();
		}
	}

	/**
	 * Yields the held registration's token for the cached login, or null before any registration
	 * exists.
	 */
	final String getRegistrationId() {
		return registration != null ? registration.getToken(thirdPartyLogin) : null;
	}

	/**
	 * Yields the registration's client id, or null before any registration exists.
	 */
	final String getRegistrationSecret() {
		return registration != null ? registration.getClientId() : null;
	}

	final void release() {
		if (released)
			return;
		// Reaching zero marks the object released; later calls return early, so the count never
		// drops below zero.
		--refCount;
		if (refCount == 0) {
			released = true;
			if (registration != null)
				registration.release();
		}
	}

	private void createRegistration(final Runnable onSuccess, final OAuthToken.TokenCallback callback) {
		CloudRegistration.newRegistration(appKey, serverUrl, language, model, secret, port,
				new CloudRegistration.RegistrationCallback() {
					@Override
					public final void onNewRegistrationSucceeded(CloudRegistration registration) {
						// A registration that succeeds after release is discarded and onSuccess is
						// skipped, so a pending caller's callback gets no answer.
						if (released) {
							registration.release();
							return;
						} else if (CloudRegistration2.this.registration != null) {
							registration.release();
						} else {
							CloudRegistration2.this.registration = registration;
						}

						if (onSuccess != null) {
							onSuccess.run();
						}
					}

					@Override
					public final void onNewRegistrationFailed(CloudError error) {
						Logger.error(CloudRegistration2.this, "createRegistration(" + error.toString() + ")");
						if (callback != null) {
							callback.onTokenError(error);
						}
					}
				}, useTls, callbackHandler, secureConnection, proxy, userAgent, listener);
	}
}
