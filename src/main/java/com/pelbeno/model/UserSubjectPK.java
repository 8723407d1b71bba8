package com.pelbeno.model;

import java.io.Serializable;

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

	private static boolean same(Long x, Long y) {
		return x == null ? y == null : x.equals(y);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof UserSubjectPK)) {
			return false;
		}
		UserSubjectPK that = (UserSubjectPK) o;
		return same(idOf(user), idOf(that.user)) && same(idOf(subject), idOf(that.subject));
	}

	@Override
	public int hashCode() {
		Long userId = idOf(user);
		Long subjectId = idOf(subject);
		int result = userId == null ? 0 : userId.hashCode();
		result = 31 * result + (subjectId == null ? 0 : subjectId.hashCode());
		return result;
	}
}
