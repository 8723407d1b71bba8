/*
 * Holds the User and Subject that together make up a UserSubject key. Equality and hashing go
 * through null-safe lookups of each entity's id, so the entity objects themselves are not
 * compared.
 */
package com.pelbeno.model;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

/**
 * Composite key of {@link UserSubject}: a user taking a subject.
 * Equal keys link the same User and Subject ids.
 */
@Embeddable
public class UserSubjectPK implements Serializable {
	private static final long serialVersionUID = 1L;

	@ManyToOne
	private User user;

	@ManyToOne
	private Subject subject;

	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public Subject getSubject() {
		return subject;
	}
	public void setSubject(Subject subject) {
		this.subject = subject;
	}

	private static Long idOf(User user) {
		return user == null ? null : user.getId();
	}

	private static Long idOf(Subject subject) {
		return subject == null ? null : subject.getId();
	}

	/**
	 * A key with User 3 and Subject 7 equals any key whose user and subject have ids 3 and 7,
	 * whatever instances they are; a missing entity and an unsaved one both count as a null id.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof UserSubjectPK)) {
			return false;
		}
		UserSubjectPK that = (UserSubjectPK) o;
		return Objects.equals(idOf(user), idOf(that.user)) && Objects.equals(idOf(subject), idOf(that.subject));
	}

	@Override
	public int hashCode() {
		// Uses the same ids as equals. Because ids are assigned on insert, a key's hash changes
		// once its user or subject is saved.
		return Objects.hash(idOf(user), idOf(subject));
	}
}
