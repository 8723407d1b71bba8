/*
 * Maps one note a user wrote on a passage of a book. It has the same user, book, isbn, chapter,
 * location and offset fields as a highlight, plus a subject line, the note text, the selected
 * passage and the time of the last update. The book reference may be null while the isbn still
 * names the book. Apart from the id, which the database assigns on insert, the class fills no
 * field itself.
 */
package com.pelbeno.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A note a user wrote on a passage of a book chapter.
 */
@Entity
@Table(name = "text_note")
public class TextNote extends AbstractPelbenoEntity {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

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

	@Column(name = "start_offset")
	private Integer startOffset;

	@Column(name = "end_offset")
	private Integer endOffset;

	/**
	 * A plain string column, not a relation to the Subject entity, so it is not tied to any
	 * subject row.
	 */
	@Column(name = "subject")
	private String subject;

	@Lob
	@Column(name = "text_note")
	private String textNote;

	// the passage the note was written on
	@Lob
	@Column(name = "selected_text")
	private String selectedText;

	/**
	 * Has no default, unlike User's createdDate, so it stays null until the caller sets it on each
	 * change.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "updated_date")
	private Date updatedDate;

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
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getTextNote() {
		return textNote;
	}
	public void setTextNote(String textNote) {
		this.textNote = textNote;
	}
	public String getSelectedText() {
		return selectedText;
	}
	public void setSelectedText(String selectedText) {
		this.selectedText = selectedText;
	}
	public Date getUpdatedDate() {
		return updatedDate;
	}
	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}
}
