/*
 * Holds the Subject and Book that together make up a SubjectBook key. Equality and hashing go
 * through null-safe lookups of each entity's id, so the entity objects themselves are not
 * compared.
 */
package com.pelbeno.model;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

/**
 * Composite key of {@link SubjectBook}: a book set for a subject.
 * Equal keys link the same Subject and Book ids.
 */
@Embeddable
public class SubjectBookPK implements Serializable {
	private static final long serialVersionUID = 1L;

	@ManyToOne
	private Subject subject;

	@ManyToOne
	private Book book;

	public Subject getSubject() {
		return subject;
	}
	public void setSubject(Subject subject) {
		this.subject = subject;
	}
	public Book getBook() {
		return book;
	}
	public void setBook(Book book) {
		this.book = book;
	}

	private static Long idOf(Subject subject) {
		return subject == null ? null : subject.getId();
	}

	private static Long idOf(Book book) {
		return book == null ? null : book.getId();
	}

	/**
	 * A key with Subject 5 and Book 9 equals any key whose subject and book have ids 5 and 9,
	 * whatever instances they are; a missing entity and an unsaved one both count as a null id.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SubjectBookPK)) {
			return false;
		}
		SubjectBookPK that = (SubjectBookPK) o;
		return Objects.equals(idOf(subject), idOf(that.subject)) && Objects.equals(idOf(book), idOf(that.book));
	}

	@Override
	public int hashCode() {
		// Built from the same ids as equals, so equal keys hash alike. Because ids appear on
		// insert, a key's hash changes once its subject or book is saved.
		return Objects.hash(idOf(subject), idOf(book));
	}
}
