/*
 * Maps one highlight a user made in a book: the owning user, the Book row if one was matched, the
 * isbn as given, the chapter id and url, a location string, start and end offsets and a color. The
 * isbn is stored apart from the book reference, so the row still names its book when that
 * reference is null.
 */
package com.pelbeno.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A highlight a user made on a passage of a book chapter.
 */
@Entity
@Table(name = "text_highlight")
public class TextHighlight extends AbstractPelbenoEntity {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	/**
	 * Owning side of the link to User, written to the userid column.
	 */
	@ManyToOne
	@JoinColumn(name = "userid")
	private User user;

	// null when no active book has the isbn
	@ManyToOne
	@JoinColumn(name = "bookid", nullable = true)
	private Book book;

	@Column(name = "isbn")
	private String isbn;

	@Column(name = "chapter_id")
	private String chapterId;

	@Column(name = "chapter_url", length = 1024)
	private String chapterUrl;

	@Column(name = "cfi_location", length = 1024)
	private String cfiLocation;

	/**
	 * Both offsets are nullable Integers, and nothing here checks that the start is not past the
	 * end.
	 */
	@Column(name = "start_offset")
	private Integer startOffset;

	@Column(name = "end_offset")
	private Integer endOffset;

	/**
	 * A free string; the class puts no limit on the values it holds.
	 */
	@Column(name = "color")
	private String color;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public Book getBook() {
		return book;
	}
	public void setBook(Book book) {
		this.book = book;
	}
	public String getIsbn() {
		return isbn;
	}
	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}
	public String getChapterId() {
		return chapterId;
	}
	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}
	public String getChapterUrl() {
		return chapterUrl;
	}
	public void setChapterUrl(String chapterUrl) {
		this.chapterUrl = chapterUrl;
	}
	public String getCfiLocation() {
		return cfiLocation;
	}
	public void setCfiLocation(String cfiLocation) {
		this.cfiLocation = cfiLocation;
	}
	public Integer getStartOffset() {
		return startOffset;
	}
	public void setStartOffset(Integer startOffset) {
		this.startOffset = startOffset;
	}
	public Integer getEndOffset() {
		return endOffset;
	}
	public void setEndOffset(Integer endOffset) {
		this.endOffset = endOffset;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
}
