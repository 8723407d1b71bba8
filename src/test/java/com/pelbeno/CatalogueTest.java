/*
 * Exercises the catalogue and reading endpoints over HTTP, checking the JSON answers and, where
 * the answer alone cannot show it, the database rows. setUp inserts two universities, three
 * subjects and four books on the first test only. It also registers a fresh user before every
 * test, so each test starts with nothing registered. Every inserted name, title and ISBN carries
 * the random tag T, so searches and lookups hit only this run's rows. The ids helpers turn arrays
 * into sorted id lists, so the order of a response never matters.
 */
package com.pelbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * The catalogue and reading API for a signed-in user: universities, subjects and books added and
 * removed, book search, highlights, notes and the user's DTO, over catalogue rows put in by hand.
 */
public class CatalogueTest extends WebAppHarness {

	/**
	 * The tag is "zq" plus six UUID characters. It prefixes every name, hash tag, title and ISBN
	 * inserted here, so search(T) matches only this class's books and reruns against the same
	 * database do not collide.
	 */
	private static final String T = "zq" + UUID.randomUUID().toString().substring(0, 6);
	/**
	 * These are static because JUnit makes a new instance per test; instance fields would be reset
	 * and the rows inserted again. Each holds what sql returned for its insert and is later
	 * matched against the JSON "id" fields.
	 */
	private static long uniA, uniB, sub1, sub2, sub3, book1, book2, book3, book4;
	/**
	 * Session cookie of the user registered in setUp. A new user per test keeps one test's
	 * registrations out of another.
	 */
	private String me;

	@Before
	public void setUp() throws Exception {
		// uniA stays 0 until the first insert, so the catalogue is inserted once and reused by
		// every later test.
		if (uniA == 0) {
			uniA = sql("insert into university (name, active, hash_tag) values (?, 1, ?)", "Alpha " + T, "#a" + T);
			uniB = sql("insert into university (name, active, hash_tag) values (?, 1, ?)", "Beta " + T, "#b" + T);
			sub1 = subject("BIO101", uniA);
			sub2 = subject("CHE101", uniA);
			sub3 = subject("PHY101", uniB);
			// The arguments are the ISBN suffix, the title after T, the author, the active flag,
			// the price in cents and the linked subjects. book3 is inactive and book4 sits only
			// under uniB's subject; the listing, subject and search tests rely on both.
			book1 = book(1, "Biology", "Ann Smith", 1, 1250, sub1);
			// book2 is linked to sub1 and sub3, so it belongs to both universities and its
			// subjects object holds two entries.
			book2 = book(2, "Chemistry", "Bob Jones", 1, 999, sub1, sub3);
			book3 = book(3, "Old Biology", "Ann Smith", 0, 500, sub1);
			book4 = book(4, "Physics", "Cy Brown", 1, 100, sub3);
		}
		me = register(newEmail(), "secret1");
	}

	@Test
	public void universitiesAddedAndRemoved() throws Exception {
		// find returns null when uniA is not listed, and getString would then throw a
		// NullPointerException rather than fail an assertion.
		JSONObject a = find(get("/api/get_all_universities", me).json().getJSONArray("universities"), uniA);
		assertEquals("#a" + T, a.getString("ht"));
		assertEquals("Alpha " + T, a.getString("name"));
		assertEquals("SUCCESS", status("/api/user/add_universities?uniId=" + uniA));
		// Once added, the university leaves the "all" list, which shows only universities the user
		// has not registered.
		assertEquals(null, find(get("/api/get_all_universities", me).json().getJSONArray("universities"), uniA));
		assertTrue(find(get("/api/get_registered_universities", me).json().getJSONArray("universities"), uniA) != null);
		assertEquals("SUCCESS", status("/api/user/delete_university?uniId=" + uniA));
		assertTrue(find(get("/api/get_all_universities", me).json().getJSONArray("universities"), uniA) != null);
		// Zero is exact because the user was created in setUp with no registrations.
		assertEquals(0, get("/api/get_registered_universities", me).json().getJSONArray("universities").length());
		// No university has id 0, and the endpoint reports this through its status field, not
		// through an HTTP error.
		assertEquals("ADD_UNI_FOR_USER_FAIL", status("/api/user/add_universities?uniId=0"));
	}

	@Test
	public void subjectAddedWithItsActiveBooks() throws Exception {
		// sub3 belongs to uniB, so only uniA's two subjects are listed.
		assertEquals(ids(sub1, sub2), ids(get("/api/get_all_subjects_by_uniid?uniId=" + uniA, me), "subjects"));
		// book1 is added before the subject, so the subject add can be checked to leave exactly
		// one purchase row for it, not a second one.
		assertEquals("SUCCESS", status("/api/user/add_book?bookId=" + book1));
		assertEquals("SUCCESS", status("/api/user/add_subject?subjectId=" + sub1));
		long userId = get("/api/mindinkuser", me).json().getLong("id");
		String purchases = "select purchased from book_purchase where userid = ? and bookid = ?";
		assertEquals(1, query(purchases, userId, book1).size());
		// get(0) throws if the subject add made no row for book2. book3 gets none at all because
		// it is inactive.
		assertEquals(false, query(purchases, userId, book2).get(0)[0]);
		assertEquals(0, query(purchases, userId, book3).size());
		// The registered subject moves from the "all" list to the registered list of uniA.
		assertEquals(ids(sub2), ids(get("/api/get_all_subjects_by_uniid?uniId=" + uniA, me), "subjects"));
		assertEquals(ids(sub1), ids(get("/api/user/get_registered_subjects?uniId=" + uniA, me), "subjects"));
		assertEquals("SUCCESS", status("/api/user/delete_subject?subjectId=" + sub1));
		assertEquals(ids(), ids(get("/api/user/get_registered_subjects?uniId=" + uniA, me), "subjects"));
		// A non-numeric id is answered with the failure status.
		assertEquals("ADD_SUBJECT_FOR_USER_FAIL", status("/api/user/add_subject?subjectId=abc"));
	}

	@Test
	public void booksListedAddedAndRemoved() throws Exception {
		JSONObject books = get("/api/get_all_books_by_uniid?uniId=" + uniA, me).json();
		// book3 is inactive and book4 is linked only to uniB, which leaves book1 and book2.
		assertEquals(ids(book1, book2), ids(books, "books"));
		JSONObject b1 = find(books.getJSONArray("books"), book1);
		// The 1250 cents stored by book() come back formatted as dollars.
		assertEquals("$12.50", b1.getString("price"));
		// The subjects object is keyed by subject_number, not by the tagged subject name.
		assertEquals(sub1, b1.getJSONObject("subjects").getJSONObject("BIO101").getLong("sujectId"));
		JSONObject b2 = find(books.getJSONArray("books"), book2);
		// Both of book2's links count here, including the one to uniB's subject.
		assertEquals(2, b2.getJSONObject("subjects").length());

		assertEquals("SUCCESS", status("/api/user/add_book?bookId=" + book4));
		JSONObject mine = get("/api/user/get_registered_books", me).json();
		assertEquals(ids(book4), ids(mine, "books"));
		// Adding a book directly records it as not purchased.
		assertFalse(mine.getJSONArray("books").getJSONObject(0).getBoolean("purchased"));
		assertEquals("SUCCESS", status("/api/user/delete_book?bookId=" + book4));
		assertEquals(ids(), ids(get("/api/user/get_registered_books", me).json(), "books"));
	}

	@Test
	public void searchMatchesActiveUnregisteredBooks() throws Exception {
		// Search is case-insensitive: the upper-cased tag matches the lower-case titles. book3 is
		// left out as inactive.
		assertEquals(ids(book1, book2, book4), ids(search(T.toUpperCase()), "books"));
		// This matches the author "Ann Smith" in a different case; the space is sent as %20 by
		// search.
		assertEquals(ids(book1), ids(search("ann SMITH"), "books"));
		// T + "-4" is book4's ISBN, so search also looks at ISBNs.
		assertEquals(ids(book4), ids(search(T + "-4"), "books"));
		assertEquals("SUCCESS", status("/api/user/add_book?bookId=" + book1));
		// A book the user has registered drops out of their search results.
		assertEquals(ids(book2, book4), ids(search(T), "books"));

		String many = "mn" + UUID.randomUUID().toString().substring(0, 6);
		// The 21 books share the title many, one more than the cap checked next.
		for (int i = 0; i < 21; i++) {
			sql("insert into book (isbn, title, author, price, active) values (?, ?, 'X', 1, 1)", many + i, many);
		}
		assertEquals(20, search(many).getJSONArray("books").length());
		// This count includes the 21 books just inserted, so it is at least 24.
		long active = ((Number) query("select count(*) from book where active = 1").get(0)[0]).longValue();
		List<Long> all = ids(search(""), "books");
		// An empty search lists active books the user has not registered, capped at 20. With 24 or
		// more active rows, min(20, active - 1) is 20.
		assertEquals(Math.min(20, active - 1), all.size());
		// The inactive book stays hidden even when the search text is empty.
		assertFalse(all.contains(book3));
	}

	@Test
	public void highlightsOfTheirOwner() throws Exception {
		// A second owner, to show that listing and deleting are scoped to the caller.
		String other = register(newEmail(), "secret1");
		// The location ISBN is book1's.
		String spec = "{\"color\":\"yellow\",\"location\":{\"isbn\":\"" + T + "-1\",\"chapterHref\":\"ch1.html\","
				+ "\"cfiLocation\":\"epubcfi(/6/2)\",\"startOffset\":1,\"endOffset\":5}}";
		JSONObject mine = json("POST", "/api/highlights", me, spec).json();
		assertEquals("yellow", mine.getString("color"));
		assertEquals(get("/api/mindinkuser", me).json().getLong("id"), mine.getJSONObject("user").getLong("id"));
		long theirs = json("POST", "/api/highlights", other, spec).json().getLong("id");
		// The other user's highlight at the same chapter is not listed for me.
		JSONArray listed = get("/api/highlights?isbn=" + T + "-1&chapter=ch1.html", me).json().getJSONArray("highlights");
		assertEquals(1, listed.length());
		assertEquals(mine.getLong("id"), listed.getJSONObject(0).getLong("id"));

		// Both ids are sent, but only the caller's highlight is removed; the status is still
		// SUCCESS.
		String ids = "{\"highlights\":[{\"id\":" + mine.getLong("id") + "},{\"id\":" + theirs + "}]}";
		assertEquals("SUCCESS", json("DELETE", "/api/highlights", me, ids).json().getString("status"));
		assertEquals(0, query("select 1 from text_highlight where id = ?", mine.getLong("id")).size());
		assertEquals(1, query("select 1 from text_highlight where id = ?", theirs).size());
		// Replacing "yellow" with null makes the color JSON null, which the endpoint refuses with
		// status ERROR.
		assertEquals("ERROR", json("POST", "/api/highlights", me, spec.replace("\"yellow\"", "null")).json()
				.getString("status"));
	}

	@Test
	public void notesOfTheirOwner() throws Exception {
		String other = register(newEmail(), "secret1");
		String spec = "{\"noteText\":\"first\",\"location\":{\"isbn\":\"" + T + "-2\",\"chapterHref\":\"ch2.html\","
				+ "\"cfiLocation\":\"epubcfi(/6/4)\",\"startOffset\":2,\"endOffset\":9}}";
		JSONObject note = json("POST", "/api/notes", me, spec).json();
		long id = note.getLong("id");
		// The other user's note at the same location; its response is not checked.
		json("POST", "/api/notes", other, spec.replace("first", "theirs"));
		JSONArray listed = get("/api/notes?isbn=" + T + "-2&chapter=ch2.html", me).json().getJSONArray("notes");
		assertEquals(1, listed.length());
		assertEquals(id, listed.getJSONObject(0).getLong("id"));

		note.put("noteText", "second");
		// mine keeps the owner's user id and the new text, taken before the next line swaps in the
		// other user's id.
		String mine = note.toString();
		note.getJSONObject("user").put("id", get("/api/mindinkuser", other).json().getLong("id"));
		// Even a body naming the other user as owner is refused when that user updates my note,
		// and the row keeps "first".
		assertEquals("ERROR", json("PUT", "/api/notes/" + id, other, note.toString()).json().getString("status"));
		assertEquals("first", query("select text_note from text_note where id = ?", id).get(0)[0]);
		// The owner's update with its own user id succeeds and is stored.
		assertEquals("second", json("PUT", "/api/notes/" + id, me, mine).json().getString("noteText"));
		assertEquals("second", query("select text_note from text_note where id = ?", id).get(0)[0]);

		String ids = "{\"notes\":[{\"id\":" + id + "}]}";
		// The response is ignored; the row count after it is the check.
		json("DELETE", "/api/notes", other, ids);
		assertEquals(1, query("select 1 from text_note where id = ?", id).size());
		assertEquals("SUCCESS", json("DELETE", "/api/notes", me, ids).json().getString("status"));
		assertEquals(0, query("select 1 from text_note where id = ?", id).size());
		// Note text of a single space is refused.
		assertEquals("ERROR", json("POST", "/api/notes", me, spec.replace("\"first\"", "\" \"")).json()
				.getString("status"));
	}

	@Test
	public void userDto() throws Exception {
		JSONObject u = get("/api/mindinkuser", me).json();
		// These names come from what register submits, not from this class.
		assertEquals("Ann", u.getString("firstName"));
		assertEquals("Lee", u.getString("lastName"));
		assertTrue(u.getLong("id") > 0);
	}

	private String status(String path) throws Exception {
		return get(path, me).json().getString("status");
	}

	private JSONObject search(String text) throws Exception {
		// Only spaces are encoded, so text holding & or % would reach the query string raw.
		return get("/api/search_books?searchText=" + text.replace(" ", "%20"), me).json();
	}

	/**
	 * The name gets the tag but subject_number stays plain, so book JSON keys subjects as "BIO101"
	 * and so on.
	 */
	private static long subject(String number, long uni) throws Exception {
		return sql("insert into subject (name, subject_number, uniid, active) values (?, ?, ?, 1)", number + " " + T,
				number, uni);
	}

	/**
	 * Inserts the book with ISBN T-n and a title prefixed by T, then one active subject_book row
	 * per subject, and returns the book's id.
	 */
	private static long book(int n, String title, String author, int active, long cents, long... subjects)
			throws Exception {
		long id = sql("insert into book (isbn, title, author, active, price) values (?, ?, ?, ?, ?)", T + "-" + n,
				T + " " + title, author, active, cents);
		for (long s : subjects) {
			sql("insert into subject_book (subjectid, bookid, active) values (?, ?, 1)", s, id);
		}
		return id;
	}

	/**
	 * Linear scan returning the first match, or null when no item has the id.
	 */
	private static JSONObject find(JSONArray items, long id) throws Exception {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getLong("id") == id) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * The result is sorted, but ids(long...) is not. Expected lists are written in insertion order
	 * (sub1, sub2; book1, book2), which matches only while ids grow with insertion.
	 */
	private static List<Long> ids(JSONObject response, String key) throws Exception {
		JSONArray items = response.getJSONArray(key);
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < items.length(); i++) {
			ids.add(items.getJSONObject(i).getLong("id"));
		}
		Collections.sort(ids);
		return ids;
	}

	private static List<Long> ids(long... values) {
		List<Long> ids = new ArrayList<Long>();
		for (long v : values) {
			ids.add(v);
		}
		return ids;
	}

	/**
	 * Unwraps the response's JSON for the JSONObject overload.
	 */
	private static List<Long> ids(Response r, String key) throws Exception {
		return ids(r.json(), key);
	}
}
