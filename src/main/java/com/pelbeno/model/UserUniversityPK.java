/*
 * Embeddable composite key that pairs a User and a University through two many-to-one links.
 * equals and hashCode compare the linked entities' ids instead of the objects, so keys built from
 * different instances with the same ids match.
 */
package com.pelbeno.model;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

/**
 * Composite key of {@link UserUniversity}: a user at a university.
 * Equal keys link the same User and University ids.
 */
@Embeddable
public class UserUniversityPK implements Serializable {
	private static final long serialVersionUID = 1L;

	@ManyToOne
	private User user;

	@ManyToOne
	private University university;

	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public University getUniversity() {
		return university;
	}
	public void setUniversity(University university) {
		this.university = university;
	}

	/**
	 * Maps a missing user to a null id, so equals and hashCode also work on keys that are only
	 * partly filled; two keys with both sides unset are equal.
	 */
	private static Long idOf(User user) {
		return user == null ? null : user.getId();
	}

	private static Long idOf(University university) {
		return university == null ? null : university.getId();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof UserUniversityPK)) {
			return false;
		}
		UserUniversityPK that = (UserUniversityPK) o;
		return Objects.equals(idOf(user), idOf(that.user)) && Objects.equals(idOf(university), idOf(that.university));
	}

	@Override
	public int hashCode() {
		// Hashes the same id pair that equals compares, so equal keys always hash alike; a User
		// whose id is null hashes like no user at all.
		return Objects.hash(idOf(user), idOf(university));
	}
}
