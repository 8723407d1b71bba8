/*
 * Serves university, subject and book lookups for a user, and manages that user's text highlights
 * and notes in books. Read methods fetch entities through UniversityDao and UserDao and then
 * filter them in memory. The "all" listings and the search drop items the user is already linked
 * to, while the "registered" listings keep only the user's own links. Highlight and note writes
 * first validate the incoming DTO, then build an entity from its location, attach the User loaded
 * by id and the Book loaded by ISBN, and pass it to the DAO. Many methods rewrap failures as
 * UniversityServiceException with a short code.
 */
package com.pelbeno.service.university;

import com.pelbeno.dao.UniversityDao;
import com.pelbeno.dao.UserDao;
import com.pelbeno.model.Book;
import com.pelbeno.model.Subject;
import com.pelbeno.model.SubjectBook;
import com.pelbeno.model.TextHighlight;
import com.pelbeno.model.TextNote;
import com.pelbeno.model.University;
import com.pelbeno.model.User;
import com.pelbeno.model.UserSubject;
import com.pelbeno.model.UserUniversity;
import com.pelbeno.model.dto.HighlightDto;
import com.pelbeno.model.dto.LocationDto;
import com.pelbeno.model.dto.NoteDto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class LocalUniversityServiceImpl implements UniversityService {

	private static final Logger log = LoggerFactory.getLogger(LocalUniversityServiceImpl.class);

	@Autowired(required=true)
	protected UserDao userDao;
	
	@Autowired(required=true)
	protected UniversityDao universityDao;
	
	/**
	 * Cap on book results, read from the search.allBooks.result property. getAllBooksByUniId uses
	 * it as a stop count, and searchBooks passes it to the DAO search.
	 */
	@Value("${search.allBooks.result}")
	private int maxSearchResult;
	

	@Override
	public List<University> getAllUniversities(Long userId) {
		try {
			
			List<University> universityList = universityDao.getAllUniversities();
			
			// List.remove(Object) matches by University.equals and removes only the first match.
			// The result therefore depends on how equals is defined for the DAO's instances.
			List<University> usersUniversities = getRegisteredUniversities(userId);
			// remove already linked universities so we list only other universities
			Iterator<University> i = usersUniversities.iterator();
			while(i.hasNext()){
				University userUniversity = i.next();
				universityList.remove(userUniversity);
			}
			
			return universityList;
		} catch (Exception e) {
			log.error(String.format("error during getAllUniversities for user id [%d].", userId),e);
			throw new UniversityServiceException("GET_ALL_UNI","FIND ALL OTHER UNIS FAILED",e);
		}
		
	}

	@Override
	public List<University> getRegisteredUniversities(Long userId) {
		
		try {
			User user = userDao.findUserById(userId);
			
			List<University> universities = new ArrayList<University>();
            // Each UserUniversity link holds its university inside the composite key pk. A user
            // with no links yields an empty list.
            for(UserUniversity userUniversity : user.getUniversities())
            {
              universities.add(userUniversity.getPk().getUniversity());
            }
            
            return universities;
		
		} catch (Exception e) {
			log.error(String.format("error during getRegisteredUniversities for user id [%d].", userId),e);
			throw new UniversityServiceException("GET_REG_UNI","FIND UNI BY USER FAILED",e);
		}
	}

	@Override
	public List<Subject> getAllSubjectsByUniId(Long uniid, Long userId) {
		
		List<Subject> subjectList = new ArrayList<Subject>();
		try {
			
			User user = userDao.findUserById(userId);
			subjectList = universityDao.getAllSubjectsByUniId(uniid);
			
            // Linked subjects are removed from the DAO list by equals. A linked subject from
            // another university matches nothing and has no effect.
            List<UserSubject> userSubjects=user.getSubjects();
            
            // remove already linked subjects so we list only other subjects
			Iterator<UserSubject> i = userSubjects.iterator();
			while(i.hasNext()){
				UserSubject userSubject = i.next();
				subjectList.remove(userSubject.getPk().getSubject());
			}
			
			return subjectList;
		
		} catch (Exception e) {
			log.error(String.format("error during getAllSubjectsByUniId for user id [%d] and uniid [%d]", userId, uniid),e);
			throw new UniversityServiceException("GET_SUB_UNI","FIND SUBS BY UNIID FAILED",e);
		}
	}

	@Override
	public List<Subject> getRegisterSubjectsByUniId(Long uniId, Long userId) {

		List<Subject> subjectList = new ArrayList<Subject>();
		try {

			User user = userDao.findUserById(userId);
            
            // Only linked subjects that belong to uniId and are active are kept. Objects.equals
            // compares the boxed Long ids by value, so 7L matches 7L even when the two are
            // separate objects.
            for(UserSubject userSubject : user.getSubjects()){
                Subject sub = userSubject.getPk().getSubject();
                if (Objects.equals(sub.getUniversity().getId(), uniId) && sub.getActive())
                    subjectList.add(sub);
            }
			return subjectList;
		
		} catch (Exception e) {
			log.error(String.format("error during getRegisterSubjectsByUniId for user id [%d] and uniid [%d]", userId, uniId),e);
			throw new UniversityServiceException("GET_REG_SUB_UNI","FIND USER BY ID FAILED",e);
		}
	}

	@Override
	public Book findBookById(Long bookId) {
		// No try/catch here, so DAO exceptions reach the caller unwrapped.
		return universityDao.getBook(bookId);
	}
	
	@Override
	public boolean isBookPurchasedByUserId(Long userId, Long bookId) {
		boolean purchased = false;
		try {
			purchased = universityDao.isBookPurchasedByUserId (userId, bookId);
		} catch (Exception e) {
			log.error("Could not check whether the book is purcahsed by useid  ["+userId+"] and bookId ["+bookId+"] :"+e.getMessage());
			throw new UniversityServiceException("IS_BOOK_PURCHASE","IS BOOK PURCHASE FAIL",e);
		}
		return purchased;
	}

	@Override
	public List<Book> getRegisteredBooks(Long userId) {
		List<Book> bookList = new ArrayList<Book>();
		try {
			bookList = universityDao.getRegisteredBook(userId);
		} catch (Exception e) {
			log.error(String.format("error during getRegisteredBooksByUniId for user id [%d] ", userId),e);
			throw new UniversityServiceException("GET_REG_BOOK_UNI","FIND USER BY ID FAILED",e);
		}
		return bookList;
	}

	@Override
	public List<Book> getAllBooksByUniId(Long uniId) {
		
		List<Book> bookList = new ArrayList<Book>();
		
		try {
			List<Subject> subjectList = universityDao.getAllSubjectsByUniId(uniId);
			
			// count is shared by both loops, so the cap applies to the total. Example with
			// maxSearchResult 3: subject A has 2 active books, so count becomes 2. Subject B has 2
			// books; the first one takes count to 3, the inner loop breaks, and the outer check
			// then stops. A cap of 0 or less returns an empty list at once.
			int count = 0;
			for(Subject subject : subjectList)
			{
			  if (count >= maxSearchResult) {
			    break;
			  }
			  
			  for(SubjectBook subjectBook : subject.getBooks())
			  {
			    // An inactive subject's books are still iterated but never added. Skipped books do
			    // not advance count. A book linked to two subjects is added, and counted, twice.
			    if (subject.getActive() && subjectBook.getPk().getBook().getActive())
			    {
			      bookList.add(subjectBook.getPk().getBook());
			      
	          if (++count >= maxSearchResult) {
	            break;
	          }
			    }
			  }
			}
			return bookList;
		} catch (Exception e) {
			log.error(String.format("error during getAllBooksByUniId for uniid [%d]", uniId),e);
			throw new UniversityServiceException("GET_ALL_BOOK_UNI","FIND BOOL BY UNI ID FAILED",e);
		} 
	}

	@Override
	public List<Book> searchBooks(String searchText, Long userId) {
		List<Book> bookList = new ArrayList<Book>();
		try {
			List<Book> registeredBookList = universityDao.getRegisteredBook(userId);
			// The DAO search is capped first and registered books are removed afterwards, so the
			// result can hold fewer than maxSearchResult books.
			bookList = universityDao.searchBooks(searchText, maxSearchResult);
			for(Book registeredBook : registeredBookList)
			{
				bookList.remove(registeredBook);
			}
		
		} catch (Exception e) {
			log.error("error during searchBooks for searchText ["+searchText+"] and userId ["+userId+"]", e);
			throw new UniversityServiceException("GET_ALL_BOOK_UNI","SEARCH BOOKS BY UNI ID FAILED",e);
		}
		return bookList;
	}

	@Override
	public List<TextHighlight> getHighlightsForUserInBookChapter(String isbn, Long userid, String href) {
		
		// The arguments are checked before any DAO call. These exceptions are thrown directly and
		// are not logged.
		if (isbn == null || isbn.trim().isEmpty()) {
			throw new UniversityServiceException("INVALID_PARAMETER", "Empty ISBN");
		}
		
		if (userid == null) {
			throw new UniversityServiceException("INVALID_PARAMETER", "Empty UserID");
		}

		List<TextHighlight> highlights = null;
		// A null or blank href switches to the whole-book query.
		if (href == null || href.trim().isEmpty()) {
			highlights = universityDao.getAllHighlightsForUserInBook(userid, isbn);
		} else {
			highlights = universityDao.getAllHighlightsForUserInBookChapter(userid, isbn, href);
		}

		return highlights;
	}

	
	@Override
	public TextHighlight createHighlight(Long userId, HighlightDto highlightSpecification) {
		
		if (userId == null) {
			throw new UniversityServiceException("INVALID_PARAMETER", "User ID is null");
		}

		// The color must be non-blank. validateLocation then checks the offsets, ISBN, chapter
		// href and CFI location.
		if (  (highlightSpecification.getColor() == null) || highlightSpecification.getColor().trim().isEmpty() ) {
			throw new UniversityServiceException("INVALID_PARAMETER", "Missing color");
		}		
		
		LocationDto location = highlightSpecification.getLocation();
		validateLocation(location);
		
		TextHighlight textHighlight = null;
		try {
			// The entity is filled from the validated location. The chapter href is stored as
			// chapterUrl, and the Book looked up by ISBN is attached as returned.
			textHighlight = new TextHighlight();
			
			User user = userDao.findUserById(userId);
			textHighlight.setUser(user);
			
			Book book = universityDao.getBookByIsbn(location.getIsbn());
			textHighlight.setBook(book);
			
			textHighlight.setIsbn(location.getIsbn());
			textHighlight.setChapterId(location.getChapterId());
			textHighlight.setChapterUrl(location.getChapterHref());
			textHighlight.setCfiLocation(location.getCfiLocation());
			textHighlight.setStartOffset(location.getStartOffset());
			textHighlight.setEndOffset(location.getEndOffset());
			
			textHighlight.setColor(highlightSpecification.getColor());
			
			universityDao.persistHighlight(textHighlight);
			
			
		} catch (Exception e) {
			// Unlike most catches in this class, this one does not log. The cause's message is
			// appended to the CREATE_ERROR message.
			throw new UniversityServiceException("CREATE_ERROR", "Could not create a highlight: " + e.getMessage(), e);
		}

		return textHighlight;
	}
	
	@Override
	public void deleteHighlights(Long requestorId, List<Long> highlightIDsToDelete) {
		try {
		  // Ownership filter: any loaded highlight whose owner id differs from requestorId has its
		  // id removed, by value, from the caller's own list. Ids the DAO did not return stay in
		  // that list and are still passed to deleteHighlights. The list must support remove, or
		  // the call fails and is rewrapped as DELETE_ERROR.
		  List<TextHighlight> highlights = universityDao.getHighlightsByIds(highlightIDsToDelete);
      for(TextHighlight tHighlight : highlights)
      {
        if (!requestorId.equals(tHighlight.getUser().getId())) {
          log.warn(String.format("Attempt to delete a highlight by non-owner. RequestorID: [%d]," +
              " OwnerID [%d], HighlightID: [%d]", requestorId, tHighlight.getUser().getId(), tHighlight.getId()));
          highlightIDsToDelete.remove(tHighlight.getId());
        }
      }

      universityDao.deleteHighlights(highlightIDsToDelete);
		} catch (Exception e) {
			// Only the message is logged here, not the stack trace.
			log.error("Could not delete highlights with IDs ["+highlightIDsToDelete+"]: " + e.getMessage());
			throw new UniversityServiceException("DELETE_ERROR", e.getMessage(), e);
		}
	}

	@Override
	public List<TextNote> getAllNotesForBookChapter(String isbn, String href) {
	  if (isbn == null || isbn.trim().isEmpty()) {
      throw new UniversityServiceException("INVALID_PARAMETER", "Empty ISBN");
    }
	  
    List<TextNote> notes = null;
    if (href == null || href.trim().isEmpty()) {
      notes = universityDao.getAllNotesForBook(isbn);
    } else {
      notes = universityDao.getAllNotesForBookChapter(isbn, href);
    }

    return notes;
	}
	
	@Override
	public TextNote createNote(Long userId, NoteDto noteSpecification) {
	    
	  if (userId == null) {
	    throw new UniversityServiceException("INVALID_PARAMETER", "User ID is null");
	  }
	  
	  // Validation runs outside the try, so its INVALID_PARAMETER errors are not rewrapped as
	  // CREATE_ERROR.
	  validateNoteSpecification(noteSpecification);
	  
	  TextNote textNote = null;
		try {
			textNote = createNoteFromSpecification(noteSpecification);
			User user = userDao.findUserById(userId);
			textNote.setUser(user);
			
			// The instance returned by the DAO replaces the locally built note and is what the
			// caller receives.
			textNote = universityDao.createNote(textNote);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new UniversityServiceException("CREATE_ERROR", "Could not create a note: " + e.getMessage(), e);
		}
	  return textNote;
	}
	
	@Override
	public TextNote updateNote(Long userId, NoteDto noteSpecification) {
	    
    if (userId == null) {
      throw new UniversityServiceException("INVALID_PARAMETER", "User ID is null");
    }
    
    // Update order: a note id must be present, then the DTO's user must be present and match
    // userId, then the stored note must exist and be owned by userId. Only after all of these are
    // the note text and location validated.
    if (noteSpecification.getId() == null) {
      throw new UniversityServiceException("INVALID_PARAMETER", "Missing NoteID for Note update");
    }

    if (noteSpecification.getUser() == null) {
      throw new UniversityServiceException("INVALID_PARAMETER", "Missing UserID for Note update");
    }
    
    if (!userId.equals( noteSpecification.getUser().getId())) {
      throw new UniversityServiceException("INVALID_PARAMETER", "Attempt to update note that belongs to a different user!");
    }
    
    List<Long> noteIds = new ArrayList<Long>();
    noteIds.add(noteSpecification.getId());
    // The single id is wrapped in a list for getNotesByIds, and only the first stored note is
    // checked for ownership.
    List<TextNote> storedNotes = universityDao.getNotesByIds(noteIds);
    if (storedNotes == null || storedNotes.isEmpty()
        || storedNotes.get(0).getUser() == null
        || !userId.equals(storedNotes.get(0).getUser().getId())) {
      throw new UniversityServiceException("INVALID_PARAMETER", "Attempt to update note that belongs to a different user!");
    }
    
    validateNoteSpecification(noteSpecification);
    
    TextNote textNote = null;
    try {
      // A fresh entity is built from the DTO rather than editing the stored one. The existing id
      // is carried into updateNote.
      textNote = createNoteFromSpecification(noteSpecification);
      textNote.setId(noteSpecification.getId());
      
      User user = userDao.findUserById(userId);
      textNote.setUser(user);
      
      textNote = universityDao.updateNote(textNote);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      // Update failures reuse the CREATE_ERROR code and the "create" wording.
      throw new UniversityServiceException("CREATE_ERROR", "Could not create a note: " + e.getMessage(), e);
    }
    return textNote;
  }

  /**
   * Shared by createNote and updateNote, and expects a location that has already been validated.
   * It sets neither the user nor the id; callers add those.
   */
  private TextNote createNoteFromSpecification(NoteDto noteSpecification) {
    TextNote textNote = new TextNote();
    LocationDto location = noteSpecification.getLocation();
    
    Book book = universityDao.getBookByIsbn(location.getIsbn());
    textNote.setBook(book);
    textNote.setIsbn(location.getIsbn());
    textNote.setChapterId(location.getChapterId());
    textNote.setChapterUrl(location.getChapterHref());
    textNote.setCfiLocation(location.getCfiLocation());
    textNote.setStartOffset(location.getStartOffset());
    textNote.setEndOffset(location.getEndOffset());
    textNote.setSubject(noteSpecification.getSubject());
    textNote.setTextNote(noteSpecification.getNoteText());
    textNote.setSelectedText(noteSpecification.getSelectedText());

    return textNote;
  }
  
  /**
   * The note text must be non-blank. The location rules are then applied.
   */
  private void validateNoteSpecification(NoteDto noteSpecification) {
    if (    (noteSpecification.getNoteText() == null) 
        || noteSpecification.getNoteText().trim().isEmpty() ) {
      throw new UniversityServiceException("INVALID_PARAMETER", "Missing Note text");
    }		
    
    LocationDto location = noteSpecification.getLocation();
    validateLocation(location);
  }
  

  /**
   * Checks run in a fixed order and only the first missing field is reported. Messages say
   * "highlight" even when called for notes, and chapterId is not checked.
   */
  private void validateLocation(LocationDto location) {
    if (location == null) {
      throw new UniversityServiceException("INVALID_PARAMETER", "Missing location");
    }
    
    if (location.getStartOffset() == null) {
      throw new UniversityServiceException("INVALID_PARAMETER", "Missing highlight startOffset");
    } else if (location.getEndOffset() == null) {
      throw new UniversityServiceException("INVALID_PARAMETER", "Missing highlight endOffset");
    } else if ((location.getIsbn() == null) || location.getIsbn().trim().isEmpty() ) {
      throw new UniversityServiceException("INVALID_PARAMETER", "Missing highlight ISBN");
    } else if ((location.getChapterHref() == null) || location.getChapterHref().trim().isEmpty() ) {
      throw new UniversityServiceException("INVALID_PARAMETER", "Missing highlight Chapter HREF");
    } else if ((location.getCfiLocation() == null) || location.getCfiLocation().trim().isEmpty() ) {
      throw new UniversityServiceException("INVALID_PARAMETER", "Missing highlight CFI location");
    }
  }

  @Override
  public void deleteNotes(Long requestorId, List<Long> noteIDsToDelete) {
    try {
      // Same ownership filter as deleteHighlights: non-owned note ids are removed from the
      // caller's list before deleteNotes is called.
      List<TextNote> notes = universityDao.getNotesByIds(noteIDsToDelete);
      for(TextNote tNote : notes)
      {
        if (!requestorId.equals(tNote.getUser().getId())) {
          log.warn(String.format("Attempt to delete a note by non-owner. RequestorID: [%d]," +
              " OwnerID [%d], NoteID: [%d]", requestorId, tNote.getUser().getId(), tNote.getId()));
          noteIDsToDelete.remove(tNote.getId());
        }
      }

      universityDao.deleteNotes(noteIDsToDelete);
    } catch (Exception e) {
      log.error("Could not delete notes with IDs ["+noteIDsToDelete+"]: " + e.getMessage());
      throw new UniversityServiceException("DELETE_ERROR", e.getMessage(), e);
    }
  }
  
}
