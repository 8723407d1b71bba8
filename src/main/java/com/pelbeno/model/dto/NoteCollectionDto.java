/*
 * Wraps NoteDto items in a list that starts empty; addNote appends in call order, and setNotes
 * swaps the whole list.
 */
package com.pelbeno.model.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON view of a list of notes.
 */
public class NoteCollectionDto {
	private List<NoteDto> notes = new ArrayList<NoteDto>();

	public NoteCollectionDto() {
	}

	public void addNote(NoteDto note) {
		this.notes.add(note);
	}

	public List<NoteDto> getNotes() {
		return notes;
	}
	public void setNotes(List<NoteDto> notes) {
		this.notes = notes;
	}
}
