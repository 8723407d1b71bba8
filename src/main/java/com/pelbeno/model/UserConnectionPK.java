package com.pelbeno.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of {@link UserConnection}: the Pelbeno user id, the provider and the user id at the provider.
 */
@Embeddable
public class UserConnectionPK implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "userId")
	private String userId;

	@Column(name = "providerId")
	private String providerId;

	@Column(name = "providerUserId")
	private String providerUserId;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getProviderId() {
		return providerId;
	}
	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}
	public String getProviderUserId() {
		return providerUserId;
	}
	public void setProviderUserId(String providerUserId) {
		this.providerUserId = providerUserId;
	}

	private static boolean same(String x, String y) {
		return x == null ? y == null : x.equals(y);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof UserConnectionPK)) {
			return false;
		}
		UserConnectionPK that = (UserConnectionPK) o;
		return same(userId, that.userId) && same(providerId, that.providerId)
				&& same(providerUserId, that.providerUserId);
	}

	@Override
	public int hashCode() {
		int result = userId == null ? 0 : userId.hashCode();
		result = 31 * result + (providerId == null ? 0 : providerId.hashCode());
		result = 31 * result + (providerUserId == null ? 0 : providerUserId.hashCode());
		return result;
	}
}
