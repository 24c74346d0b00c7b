/*
 * Pairs a provider id with a user id, writes them as a JsonMap under "providerId" and "userId",
 * and compares logins by both fields, with two null ids counting as equal.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.platform.json.JsonMap;

/**
 * A user's login with another provider, exchanged for a cloud token.
 */
public class ThirdPartyLogin {
	public String ProviderId;
	public String UserId;

	public ThirdPartyLogin(String providerId, String userId) {
		this.ProviderId = providerId;
		this.UserId = userId;
	}

	public JsonMap toJSON() {
		JsonMap json = new JsonMap();
		json.tryPut("providerId", ProviderId);
		json.tryPut("userId", UserId);
		return json;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ThirdPartyLogin)) {
			return false;
		}
		ThirdPartyLogin login = (ThirdPartyLogin) other;
		// A null id matches only a null id, so two logins with a null provider and the same user
		// id are equal.
		return (ProviderId == null ? login.ProviderId == null : ProviderId.equals(login.ProviderId))
				&& (UserId == null ? login.UserId == null : UserId.equals(login.UserId));
	}

	@Override
	public int hashCode() {
		// A null id hashes as 0, so a login with both ids null hashes to 0, in step with the null
		// handling in equals.
		return (ProviderId == null ? 0 : ProviderId.hashCode()) * 31 + (UserId == null ? 0 : UserId.hashCode());
	}
}
