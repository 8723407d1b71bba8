package com.pelbeno.model;

import java.io.Serializable;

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

	private static boolean same(Long x, Long y) {
		return x == null ? y == null : x.equals(y);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SubjectBookPK)) {
			return false;
		}
		SubjectBookPK that = (SubjectBookPK) o;
		return same(idOf(subject), idOf(that.subject)) && same(idOf(book), idOf(that.book));
	}

	@Override
	public int hashCode() {
		Long subjectId = idOf(subject);
		Long bookId = idOf(book);
		int result = subjectId == null ? 0 : subjectId.hashCode();
		result = 31 * result + (bookId == null ? 0 : bookId.hashCode());
		return result;
	}
}
