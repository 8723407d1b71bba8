/*
 * Flattens a TextNote for JSON. copyFromTextNote builds fresh UserDto and LocationDto objects from
 * the note and copies its id and its three text fields.
 */
package com.pelbeno.model.dto;

import com.pelbeno.model.TextNote;

/**
 * JSON view of a note.
 */
public class NoteDto {
	private Long id;
	private UserDto user;
	private LocationDto location;
	private String subject;
	private String noteText;
	private String selectedText;

	public NoteDto() {
	}

	/** Copies the id, author, location and texts of the note. */
	public void copyFromTextNote(TextNote n) {
		this.id = n.getId();

		// A new UserDto is made on every call. If the note has no user, UserDto.copyFrom returns
		// early, so user becomes an all-null object rather than null.
		UserDto userDto = new UserDto();
		userDto.copyFrom(n.getUser());
		this.user = userDto;

		LocationDto locationDto = new LocationDto();
		locationDto.copyLocationFrom(n);
		this.location = locationDto;

		this.subject = n.getSubject();
		// The entity's getTextNote value goes into the noteText field.
		this.noteText = n.getTextNote();
		this.selectedText = n.getSelectedText();
	}

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public UserDto getUser() {
		return user;
	}
	public void setUser(UserDto user) {
		this.user = user;
	}
	public LocationDto getLocation() {
		return location;
	}
	public void setLocation(LocationDto location) {
		this.location = location;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getNoteText() {
		return noteText;
	}
	public void setNoteText(String noteText) {
		this.noteText = noteText;
	}
	public String getSelectedText() {
		return selectedText;
	}
	public void setSelectedText(String selectedText) {
		this.selectedText = selectedText;
	}
}
