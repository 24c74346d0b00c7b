/*
 * Holds an OAuth token parsed from a server JSON reply and builds the form body for token grant
 * requests. fromJson turns the relative lifetime into an absolute expiry date, which isExpired2
 * compares with the clock.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import java.util.Date;

import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.platform.json.JsonMap;

import org.json.JSONException;
import org.json.JSONObject;

class OAuthToken {
	interface TokenCallback {
		void onTokenError(CloudError error);

		void onTokenReceived(OAuthToken token);
	}

	public static OAuthToken fromJson(JSONObject tokenJson) throws JSONException {
		// Every field is required; org.json's getString and getLong throw JSONException when a key
		// is missing.
		final String newAccessToken = tokenJson.getString("access_token");
		final String newTokenType = tokenJson.getString("token_type");
		final String newRefreshToken = tokenJson.getString("refresh_token");
		long sExpiresIn = tokenJson.getLong("expires_in"); // in seconds
		final String newScope = tokenJson.getString("scope");
		final String nuanceUserId = tokenJson.getString("nuanceUserId");
		// The lifetime becomes an absolute time at the moment of parsing: expires_in 3600 gives
		// now plus 3,600,000 ms.
		final Date newExpDate = new Date(System.currentTimeMillis() + sExpiresIn * 1000);
		return new OAuthToken(newAccessToken, newTokenType, newRefreshToken, newExpDate, newScope, nuanceUserId);
	}

	static String buildGrantBody(String refreshToken, ThirdPartyLogin thirdPartyLogin, String nuanceUserId) {
		// A refresh token takes precedence over a login. A refresh token "abc" gives
		// grant_type=refresh_token&refresh_token=abc. No token and no login give
		// grant_type=anonymous. Otherwise the login's JSON, with the user id added, follows json=.
		StringBuffer ret = new StringBuffer("grant_type=");
		if (refreshToken != null) {
			ret.append("refresh_token&refresh_token=" + refreshToken);
		} else if (thirdPartyLogin == null) {
			ret.append("anonymous");
		} else {
			ret.append("application/json&json=");
			JsonMap thirdPartyLoginMap = thirdPartyLogin.toJSON();
			thirdPartyLoginMap.put("nuanceUserId", nuanceUserId);
			ret.append(thirdPartyLoginMap.toString());
		}
		return ret.toString();
	}

	final String accessToken;
	final String tokenType;
	final String refreshToken;
	final Date expiresAt;
	final String scope;
	ThirdPartyLogin thirdPartyLogin = null;
	final String nuanceUserId;

	private OAuthToken(String newAccessToken, String newTokenType, String newRefreshToken, Date newExpires,
			String newScope, String newNuanceUserId) {
		accessToken = newAccessToken;
		tokenType = newTokenType;
		refreshToken = newRefreshToken;
		expiresAt = newExpires;
		scope = newScope;
		nuanceUserId = newNuanceUserId;
	}

	/**
	 * Example: with expiresAt at 100,000 ms, a clock reading of 90,001 already counts as expired.
	 */
	final boolean isExpired2() {
		long curTime = System.currentTimeMillis();
		long expTime = this.expiresAt.getTime();
		boolean ret = curTime > expTime - 10000; // treated as expired 10 secs early
		Logger.debug(OAuthToken.class, "isExpired() ret:" + ret + " (curTime:" + curTime + ", expTime:" + expTime + ")");
		return ret;
	}
}
