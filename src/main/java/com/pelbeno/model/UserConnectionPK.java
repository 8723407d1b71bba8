/*
 * Holds the three string columns that together identify a UserConnection row and compares keys
 * field by field. Two keys are equal when userId, providerId and providerUserId all match, with
 * null matching null.
 */
package com.pelbeno.model;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of {@link UserConnection}: the Pelbeno user id, the provider and the user id at the provider.
 */
@Embeddable
public class UserConnectionPK implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A String, while User's id is a Long, so this column holds the user id as text.
	 */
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

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof UserConnectionPK)) {
			return false;
		}
		UserConnectionPK that = (UserConnectionPK) o;
		return Objects.equals(userId, that.userId) && Objects.equals(providerId, that.providerId)
				&& Objects.equals(providerUserId, that.providerUserId);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal keys hash alike.
		return Objects.hash(userId, providerId, providerUserId);
	}
}
