/*
 * Each test makes a request and then polls the analytics_event table through event or events,
 * allowing rows to appear some time after the response. Rows come back as arrays in COLUMNS order:
 * index 0 is event_type, 2 the session id, 3 isbn, 4 url, 5 details and 7 ip_address. A unique
 * user agent, a fresh user or a fresh ISBN keeps each test's rows apart from the others.
 */
package com.pelbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

/**
 * The analytics events that the @LogAnalytics aspect, the page controllers and the book controller
 * store in analytics_event as the application runs.
 */
public class AnalyticsTest extends WebAppHarness {

	/**
	 * Every helper and assertion reads columns by position, so reordering this list shifts every
	 * e[...] index below.
	 */
	private static final String COLUMNS = "select event_type, user_id, pelbeno_session_id, isbn, url, details,"
			+ " user_agent, ip_address from analytics_event where ";

	@Test
	public void viewPageStoresAccessViewWithTelemetry() throws Exception {
		// A random user agent marks out this request's row.
		String agent = "agent-" + UUID.randomUUID();
		assertEquals(200, get("/viewsignin", null, "User-Agent", agent).status);
		Object[] e = event("user_agent = ?", agent);
		assertEquals("ACCESS_VIEW", e[0]);
		// details is a JSON string whose tag is the view path.
		assertEquals("{\"tag\":\"/viewsignin\"}", e[5]);
		assertEquals("/viewsignin", e[4]);
		assertEquals("127.0.0.1", e[7]);
	}

	@Test
	public void readerStoresOpeningReaderWithUserAndSession() throws Exception {
		String cookie = register(newEmail(), "secret1");
		long user = userId(cookie);
		assertEquals(200, get("/reader/anything", cookie).status);
		Object[] e = event("user_id = ? and details = ?", user, "{\"tag\":\"Opening Reader\"}");
		assertEquals("ACCESS_VIEW", e[0]);
		// The stored session id is the cookie value itself.
		assertEquals(cookie, e[2]);
		assertEquals("/reader/anything", e[4]);
	}

	@Test
	public void activationStoresToken() throws Exception {
		String cookie = register(newEmail(), "secret1");
		// Reads the code straight from log_activation instead of from the mail.
		String code = (String) query("select generated_id from log_activation where userid = ?", userId(cookie))
				.get(0)[0];
		get("/useractivation?g=" + code, null);
		Object[] e = event("event_type = 'ACTIVATION' and details like ?", "%" + code + "%");
		String details = e[5].toString();
		// details begins with the tag and the token; more keys may follow.
		assertTrue(details, details.startsWith("{\"tag\":\"/useractivation\",\"token\":\"" + code + "\""));
	}

	@Test
	public void searchStoresCriteriaAndUser() throws Exception {
		String cookie = register(newEmail(), "secret1");
		long user = userId(cookie);
		assertEquals("SUCCESS", get("/api/search_books?searchText=bio", cookie).json().getString("status"));
		Object[] e = event("user_id = ? and event_type = 'SEARCH'", user);
		// Search events put the search text in a criteria key next to the tag.
		assertEquals("{\"tag\":\"searchBooks\",\"criteria\":\"bio\"}", e[5]);
	}

	@Test
	public void purchaseCallsStoreBookId() throws Exception {
		String cookie = register(newEmail(), "secret1");
		long user = userId(cookie);
		// sql returns the new row's id. The ISBN ends in nanoTime modulo 100000 without zero
		// padding, so a value of 42 gives "9780000042".
		long book = sql("insert into book (isbn, title, author, price, active) values (?, 'T', 'A', 1500, 1)",
				"97800000" + (System.nanoTime() % 100000));
		get("/api/bookpurchase/token?book_id=" + book, cookie);
		get("/api/bookpurchase/withouttoken?book_id=" + book + "&first_name=Ann&last_name=Lee&address=1+St"
				+ "&suburb=S&state=NSW&postcode=2000", cookie);
		event("user_id = ? and event_type = 'PURCHASE' and details = ?", user,
				"{\"tag\":\"purchaseBookWithToken\",\"bookID\":\"" + book + "\"}");
		// The purchase without a token logs more keys after bookID, so only this prefix is
		// matched.
		event("user_id = ? and event_type = 'PURCHASE' and details like ?", user,
				"{\"tag\":\"purchaseBookWithoutToken\",\"bookID\":\"" + book + "\",%");
	}

	@Test
	public void highlightAndNoteCallsStoreTheirTag() throws Exception {
		String cookie = register(newEmail(), "secret1");
		long user = userId(cookie);
		// Each row holds the HTTP method, the path, the expected event_type and the expected tag;
		// calls other than GET send an empty JSON body.
		String[][] calls = { { "GET", "/api/highlights?isbn=1&chapter=c", "HIGHLIGHT", "GET" },
				{ "POST", "/api/highlights", "HIGHLIGHT", "CREATE" },
				{ "DELETE", "/api/highlights", "HIGHLIGHT", "DELETE" },
				{ "GET", "/api/notes?isbn=1&chapter=c", "NOTE", "GET" }, { "POST", "/api/notes", "NOTE", "CREATE" },
				{ "PUT", "/api/notes/7", "NOTE", "UPDATE" }, { "DELETE", "/api/notes", "NOTE", "DELETE" } };
		for (String[] c : calls) {
			if ("GET".equals(c[0])) {
				get(c[1], cookie);
			} else {
				json(c[0], c[1], cookie, "{}");
			}
			// Checked right after each call, and event requires exactly one match, so every call
			// must log just one row for its type and tag.
			event("user_id = ? and event_type = ? and details like ?", user, c[2], "{\"tag\":\"" + c[3] + "\"%");
		}
	}

	@Test
	public void bookPageStoresReadButImageAndForeignRefererDoNot() throws Exception {
		String cookie = register(newEmail(), "secret1");
		long user = userId(cookie);
		String isbn = "978111" + (System.nanoTime() % 1000000);
		String page = "/content/books/" + isbn + "/OEBPS/ch1.html";
		get("/content/books/" + isbn + "/OEBPS/cover.png", cookie, "Referer", "http://localhost:8080/ereader");
		get(page, cookie, "Referer", "http://elsewhere.example/");
		get(page, cookie, "Referer", "http://localhost:8080/ereader");
		// Of the three requests, only the chapter page with the local Referer logs READ; the image
		// and the foreign Referer log nothing.
		Object[] e = event("user_id = ? and event_type = 'READ'", user);
		assertEquals(isbn, e[3]);
		assertEquals(page, e[4]);
		// Waits for late rows before counting, so a second READ arriving after the first would
		// still be caught.
		Thread.sleep(500);
		assertEquals(1, query(COLUMNS + "user_id = ? and event_type = 'READ'", user).size());
	}

	@Test
	public void failedEventWriteNeitherFailsRequestNorLaterEvents() throws Exception {
		// A user agent of 1100 'x' characters is expected to make the event write fail; the
		// request must still return 200, and no row with it may exist.
		String agent = new String(new char[1100]).replace('\0', 'x');
		assertEquals(200, get("/viewsignin", null, "User-Agent", agent).status);
		// Gives the failed write time to finish before the next requests.
		Thread.sleep(300);
		String next = "agent-" + UUID.randomUUID();
		for (int i = 0; i < 3; i++) {
			assertEquals(200, get("/viewregister", null, "User-Agent", next).status);
		}
		// All three later events are stored, so one failed write does not stop later ones.
		assertEquals(3, events(3, "user_agent = ?", next).size());
		assertEquals(0, query(COLUMNS + "user_agent = ?", agent).size());
	}

	/** The user id of the session with this cookie. */
	private static long userId(String cookie) throws Exception {
		// Finds the session row keyed by the cookie value and reads its userid.
		return ((Number) query("select userid from pelbeno_session where sessionid = ?", cookie).get(0)[0])
				.longValue();
	}

	/** Waits up to 10 s for the one event row that matches and returns it. */
	private static Object[] event(String where, Object... params) throws Exception {
		// Fails unless exactly one row matches, with the where text as the message.
		List<Object[]> rows = events(1, where, params);
		assertEquals(where, 1, rows.size());
		return rows.get(0);
	}

	/** Waits up to 10 s for at least count event rows that match and returns them. */
	private static List<Object[]> events(int count, String where, Object... params) throws Exception {
		// 100 rounds with a 100 ms sleep bound the wait at about 10 s. The loop returns as soon as
		// at least count rows exist, so it may return more rows than count.
		for (int i = 0; i < 100; i++) {
			List<Object[]> rows = query(COLUMNS + where, params);
			if (rows.size() >= count) {
				return rows;
			}
			Thread.sleep(100);
		}
		fail("fewer than " + count + " events where " + where);
		return null;
	}
}
