/*
 * Contract for university, subject and book lookups scoped to a user, and for creating, reading,
 * updating and deleting that user's text highlights and notes. LocalUniversityServiceImpl is its
 * Spring implementation.
 */
package com.pelbeno.service.university;

import com.pelbeno.model.Book;
import com.pelbeno.model.Subject;
import com.pelbeno.model.TextHighlight;
import com.pelbeno.model.TextNote;
import com.pelbeno.model.University;
import com.pelbeno.model.dto.HighlightDto;
import com.pelbeno.model.dto.NoteDto;

import java.util.List;

public interface UniversityService {

	/**
	 * In the implementation, returns only universities the user is not already registered at.
	 */
	public List<University> getAllUniversities(Long userId);

	public List<University> getRegisteredUniversities(Long userId);

	public List<Subject> getAllSubjectsByUniId(Long uniId, Long userId);
	
	public List<Subject> getRegisterSubjectsByUniId(Long uniId, Long userId);
	
	public Book findBookById(Long bookId);
	public boolean isBookPurchasedByUserId(Long userId, Long bookId);
	
	public List<Book> getRegisteredBooks(Long userId);

	public List<Book> getAllBooksByUniId(Long uniId);
	
	public List<Book> searchBooks(String searchText, Long userId);
	
	/**
	 * In the implementation, a null or blank href returns the user's highlights for the whole
	 * book.
	 */
	public List<TextHighlight> getHighlightsForUserInBookChapter(String isbn, Long userid, String href);
	public TextHighlight createHighlight(Long userId, HighlightDto highlightSpecification);
    /**
     * In the implementation, ids owned by other users are dropped from the passed list before
     * deletion.
     */
    public void deleteHighlights(Long requestorId, List<Long> highlightIDsToDelete);
    
    public List<TextNote> getAllNotesForBookChapter(String isbn, String href);
    public TextNote createNote(Long userId, NoteDto noteSpecification);
    public TextNote updateNote(Long userId, NoteDto noteSpecification);
    public void deleteNotes(Long requestorId, List<Long> noteIDsToDelete);
    

}
