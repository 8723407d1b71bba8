/*
 * Carries where a passage sits in a book: the isbn, the chapter id and link, a CFI string, and
 * start and end offsets. The two copyLocationFrom overloads fill it from a TextHighlight or a
 * TextNote with the same field mapping, so highlights and notes share one JSON location shape.
 */
package com.pelbeno.model.dto;

import com.pelbeno.model.TextHighlight;
import com.pelbeno.model.TextNote;

/**
 * JSON view of a location in a book: the chapter and the offsets of a passage in it.
 */
public class LocationDto {
	private String isbn;
	private String chapterId;
	/**
	 * Filled from the entity's getChapterUrl, so the JSON name differs from the entity's name.
	 */
	private String chapterHref;
	private String cfiLocation;
	private Integer startOffset;
	private Integer endOffset;

	public LocationDto() {
	}

	/** Copies the location of the highlight. */
	public void copyLocationFrom(TextHighlight h) {
		// Overwrites all six fields, and a null getter result makes that field null; h itself must
		// not be null.
		this.isbn = h.getIsbn();
		this.chapterId = h.getChapterId();
		this.chapterHref = h.getChapterUrl();
		this.cfiLocation = h.getCfiLocation();
		this.startOffset = h.getStartOffset();
		this.endOffset = h.getEndOffset();
	}

	/** Copies the location of the note. */
	public void copyLocationFrom(TextNote n) {
		// Same mapping as the highlight overload, field by field; both overloads must change
		// together when a location field is added.
		this.isbn = n.getIsbn();
		this.chapterId = n.getChapterId();
		this.chapterHref = n.getChapterUrl();
		this.cfiLocation = n.getCfiLocation();
		this.startOffset = n.getStartOffset();
		this.endOffset = n.getEndOffset();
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
	public String getChapterHref() {
		return chapterHref;
	}
	public void setChapterHref(String chapterHref) {
		this.chapterHref = chapterHref;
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
}
