/*
 * Reads universities, subjects and books, and reads and writes a user's text highlights and notes,
 * all through the Hibernate session of the current Spring transaction opened by the class-level
 * @Transactional. Catalog lookups return only rows flagged active, so an inactive university,
 * subject or book behaves like a missing one: null from single lookups and absent from lists.
 * Highlights and notes are keyed by isbn and chapter url strings rather than by a book entity.
 * They are created with persist and removed with bulk HQL deletes over a list of ids.
 */
package com.pelbeno.dao;

import com.pelbeno.model.Book;
import com.pelbeno.model.Subject;
import com.pelbeno.model.TextHighlight;
import com.pelbeno.model.TextNote;
import com.pelbeno.model.University;

import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class UniversityDao {
	
	@Autowired
	private SessionFactory sessionFactory;
	
	public List<University> getAllUniversities(){
		Session session = this.sessionFactory.getCurrentSession();
		Query query = session.createQuery("from University u where u.active = ?");
		// Here active is bound as a parameter, while the single-row lookups below write true into
		// the query; both filter the same way.
		query.setParameter(0, true);
		return query.list();
	}
	
	/**
	 * @param uniid
	 * @return
	 */
	public List<Subject> getAllSubjectsByUniId(Long uniid){
		Session session = this.sessionFactory.getCurrentSession();
		// Comparing s.university.id against the id filters on the foreign key without loading the
		// university.
		Query query = session.createQuery("from Subject s where s.university.id = ? and s.active = ?");
		query.setParameter(0, uniid);
		query.setParameter(1, true);
		return query.list();	
	}
	
	/**
	 * @param uniId
	 * @return
	 */
	public University getUniversity(Long uniId){
		Session session = this.sessionFactory.getCurrentSession();
		Query query = session.createQuery("from University u where u.id = ? and u.active = true");
		query.setParameter(0, uniId);
		// uniqueResult yields null when the id is unknown or the university is inactive.
		return (University) query.uniqueResult();
	}
	
	/**
	 * @param subjectId
	 * @return
	 */
	public Subject getSubject(Long subjectId){
		Session session = this.sessionFactory.getCurrentSession();
		Query query = session.createQuery("from Subject s where s.id = ? and s.active = true");
		query.setParameter(0, subjectId);
		return (Subject)query.uniqueResult();
	}
	
	
	/**
	 * @param bookId
	 * @return
	 */
	public Book getBook(Long bookId){
		Session session = this.sessionFactory.getCurrentSession();
		Query query = session.createQuery("from Book b where b.id = ? and b.active = true");
		query.setParameter(0, bookId);
		// For a missing or inactive book this returns null, which findOrCreateBookPurchase passes
		// on unchecked.
		return (Book)query.uniqueResult();
	}	
	
	/**
	 * @param isbn
	 * @return
	 */
	public Book getBookByIsbn(String isbn){
		Session session = this.sessionFactory.getCurrentSession();
		Query query = session.createQuery("from Book b where b.isbn = ? and b.active = true");
		// Matches the isbn exactly. If two active books share an isbn, uniqueResult throws
		// NonUniqueResultException.
		query.setParameter(0, isbn);
		return (Book)query.uniqueResult();
	}		
	
	/**
	 * @param uniid
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Subject> getAllBooksByUniId(Long uniid){
		Session session = this.sessionFactory.getCurrentSession();
		Query query = session.createQuery("from Subject s where s.university.id = ? and s.active = ?");
		query.setParameter(0, uniid);
		query.setParameter(1, true);
		return query.list();	
	}	
	
	/**
	 * @param userId
	 * @return
	 */	
	public List<Book> getRegisteredBook(Long userId) {
		Session session = this.sessionFactory.getCurrentSession();
		Query query = session
				.createQuery("select b from BookPurchase bp join bp.book b where bp.user.id = ? and bp.book.active = true and bp.active = true order by b.title");
		query.setParameter(0, userId);
		return query.list();
	}

	/**
	 * @param searchText
	 * @param maxResult
	 * @return
	 */
	public List<Book> searchBooks(String searchText, int maxResult) {
		Session session = this.sessionFactory.getCurrentSession();
		Query query;
		// A null searchText throws NullPointerException here, since only the empty string selects
		// the unfiltered branch.
		if (!searchText.isEmpty()) {
			query = session
					.createQuery("from Book b where (lower(b.title) like ? or lower(b.author) like ? or lower(b.isbn) like ?) and b.active = true order by lower(b.title)");
			query.setMaxResults(maxResult);
			// Both sides are lowercased, so "Java" becomes "%java%" and matches a title such as
			// "Learning JAVA". The same pattern is bound to title, author and isbn, and
			// setMaxResults caps the list.
			query.setParameter(0, "%" + searchText.toLowerCase() + "%");
			query.setParameter(1, "%" + searchText.toLowerCase() + "%");
			query.setParameter(2, "%" + searchText.toLowerCase() + "%");
		} else {
			// no search text: return all active books
			query = session
					.createQuery("from Book b where b.active = true order by lower(b.title)");
			query.setMaxResults(maxResult);
		}
		return query.list();
	}		

	/**
	 * @param userId
	 * @param bookId
	 * @return
	 */
	public boolean isBookPurchasedByUserId(Long userId, Long bookId) {
		Session session = this.sessionFactory.getCurrentSession();
		// Reads only the purchased flag of the user's active purchase of the book; none means false.
		Query query = session
				.createQuery("select bp.purchased from BookPurchase bp where active = true and bp.user.id = ? and bp.book.id = ?");
		query.setParameter(0, userId);
		query.setParameter(1, bookId);

		// With no active purchase, uniqueResult is null and Boolean.TRUE.equals(null) gives false.
		// More than one active purchase of the book makes uniqueResult throw.
		return Boolean.TRUE.equals(query.uniqueResult());
	}	
	
	/**
	 * @param ids
	 * @return
	 */
	public List<TextHighlight> getHighlightsByIds(List<Long> ids) {
		Session session = this.sessionFactory.getCurrentSession();
		Query query = session.createQuery("from TextHighlight h where h.id IN (:lst)");
		// The named list parameter expands into one bind value per id in the IN clause.
		query.setParameterList("lst", ids);
		return query.list();
	}

	/**
	 * @param userid
	 * @param isbn
	 * @return
	 */
	public List<TextHighlight> getAllHighlightsForUserInBook(Long userid, String isbn) {
		Session session = this.sessionFactory.getCurrentSession();
		// Returns every highlight the user made in the book with this isbn, across all chapters.
		Query query = session.createQuery("from TextHighlight h where h.user.id = ? and h.isbn = ?");
		query.setParameter(0, userid);
		query.setParameter(1, isbn);
		return query.list();
	}
	
	/**
	 * @param userid
	 * @param isbn
	 * @param chapterHref
	 * @return
	 */
	public List<TextHighlight> getAllHighlightsForUserInBookChapter(Long userid, String isbn, String chapterHref) {
		Session session = this.sessionFactory.getCurrentSession();
		// chapterUrl must equal chapterHref exactly, so the caller must pass the href in the same
		// form it was stored.
		Query query = session.createQuery("from TextHighlight h where h.user.id = ? and h.isbn = ? and h.chapterUrl = ?");
		query.setParameter(0, userid);
		query.setParameter(1, isbn);
		query.setParameter(2, chapterHref);
		return query.list();
	}	

	/**
	 * @param highlight
	 * @return
	 */
	public TextHighlight persistHighlight(TextHighlight highlight) {
		Session session = this.sessionFactory.getCurrentSession();
		// persist makes the passed highlight managed by the session, and the same instance is
		// returned.
		session.persist(highlight);
		return highlight;
	}

	/**
	 * @param highlightIDsToDelete
	 */
	public void deleteHighlights(List<Long> highlightIDsToDelete) {
		Session session = this.sessionFactory.getCurrentSession();
		Query query = session.createQuery("DELETE FROM TextHighlight h WHERE h.id IN (:lst)");
		query.setParameterList("lst", highlightIDsToDelete);
		// The bulk delete runs directly in the database and bypasses the session, so highlight
		// objects already loaded in this session are not marked as removed.
		query.executeUpdate();
	}
	
	/**
	 * @param note
	 * @return
	 */
	public TextNote createNote(TextNote note) {
		Session session = this.sessionFactory.getCurrentSession();
		session.persist(note);
		return note;
	}
	
	
	/**
	 * @param note
	 * @return
	 */
	public TextNote updateNote(TextNote note) {
		Session session = this.sessionFactory.getCurrentSession();
		// updatedDate is set on the passed note before merge, so the new date is among the values
		// copied.
		note.setUpdatedDate(new Date());
		// merge copies the note onto the instance the session already holds (the owner check
		// loaded it in this request's session) and returns that instance.
		return (TextNote) session.merge(note);
	}	

	/**
	 * @param ids
	 * @return
	 */
	public List<TextNote> getNotesByIds(List<Long> ids) {
		Session session = this.sessionFactory.getCurrentSession();
		Query query = session.createQuery("from TextNote n where n.id IN (:ids)");
		query.setParameterList("ids", ids);
		return query.list();
	}
	
	/**
	 * @param isbn
	 * @return
	 */
	public List<TextNote> getAllNotesForBook(String isbn) {
		Session session = this.sessionFactory.getCurrentSession();
		// Unlike the highlight queries, the note queries filter only by book and chapter, not by
		// user.
		Query query = session.createQuery("from TextNote n where n.isbn = ?");
		query.setParameter(0, isbn);

		return query.list();
	}
	
	/**
	 * @param isbn
	 * @param chapterHref
	 * @return
	 */
	public List<TextNote> getAllNotesForBookChapter(String isbn, String chapterHref) {
		Session session = this.sessionFactory.getCurrentSession();
		Query query = session.createQuery("from TextNote n where n.isbn = ? and n.chapterUrl = ?");
		query.setParameter(0, isbn);
		query.setParameter(1, chapterHref);

		return query.list();
	}	

	/**
	 * @param noteIDsToDelete
	 */
	public void deleteNotes(List<Long> noteIDsToDelete) {
		Session session = this.sessionFactory.getCurrentSession();
		Query query = session.createQuery("DELETE FROM TextNote n WHERE n.id IN (:lst)");
		query.setParameterList("lst", noteIDsToDelete);
		// Like deleteHighlights, this bulk delete skips the session, so note objects loaded
		// earlier keep their in-memory state.
		query.executeUpdate();
	}	
	



}
