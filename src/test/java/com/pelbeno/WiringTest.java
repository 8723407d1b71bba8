/*
 * Runs against the started application to check which pages answer without a session, which
 * redirect to sign-in until a user registers, that the icon is served at any path depth, that a
 * www host is redirected, and that the API refuses calls without the session cookie that account
 * creation sets.
 */
package com.pelbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * The application as started: public and protected pages, the icon, the www redirect and the API
 * behind its session filter.
 */
public class WiringTest extends WebAppHarness {

	/**
	 * Redirects from the application name this fixed address rather than the harness's own base
	 * URL, so Location is compared with it as a plain string.
	 */
	private static final String SIGNIN = "http://localhost:8080/signin";

	@Test
	public void publicPagesAnswerWithoutSession() throws Exception {
		assertView(get("/signin", null), "<title>PelbeNo</title>");
		assertView(get("/index", null), "<title>PelbeNo</title>");
		assertView(get("/viewsignin", null), "PelbeNo - Sign in");
		assertView(get("/viewregister", null), "name=\"firstName\"");
	}

	@Test
	public void protectedPagesRedirectUntilSignedIn() throws Exception {
		String[] paths = { "/", "/pelbeno", "/viewmindink", "/ereader", "/reader/x" };
		for (String path : paths) {
			Response r = get(path, null);
			assertEquals(path, 302, r.status);
			assertEquals(path, SIGNIN, r.header("Location"));
		}
		// Registering gives a session cookie, and with it each path that redirected above now
		// answers 200.
		String cookie = register(newEmail(), "secret1");
		assertView(get("/", cookie), "<title>PelbeNo</title>");
		assertView(get("/pelbeno", cookie), "<title>PelbeNo</title>");
		assertView(get("/viewmindink", cookie), "PelbeNo - My books");
		assertView(get("/ereader", cookie), "PelbeNo - eReader");
		assertView(get("/reader/x", cookie), "<title>PelbeNo</title>");
	}

	@Test
	public void faviconAtAnyDepth() throws Exception {
		for (String path : new String[] { "/favicon.ico", "/a/b/favicon.ico" }) {
			Response r = get(path, null);
			assertEquals(path, 200, r.status);
			// The same icon is served at both depths, which is checked by its length in bytes.
			assertEquals(path, 1150, r.bytes.length);
		}
	}

	@Test
	public void wwwHostRedirects() throws Exception {
		// Sending its own Host header works because the harness enables restricted headers.
		Response r = get("/viewsignin", null, "Host", "www.webapp.example");
		assertEquals(302, r.status);
		assertEquals(SIGNIN, r.header("Location"));
	}

	@Test
	public void createAccountThenApiOpensWithCookie() throws Exception {
		String email = newEmail();
		Response r = post("/api/user/create_email_account", null, "firstName", "Ann", "lastName", "Lee", "email", email,
				"password", "secret1");
		JSONObject json = r.json();
		assertEquals("SUCCESS", json.getString("status"));
		assertTrue(json.getLong("userId") > 0);
		String cookie = r.sessionCookie();
		assertNotNull(cookie);

		Response again = post("/api/user/create_email_account", null, "firstName", "Ann", "lastName", "Lee", "email",
				email, "password", "secret1");
		// A second account with the same email is refused.
		assertEquals("EMAIL_TAKEN", again.json().getString("status"));

		assertEquals("UNAUTHORISED", get("/api/user/get_user_info", null).json().getString("error"));
		// a path parameter does not make the call look like a public one
		assertEquals("UNAUTHORISED", get("/api/user/get_user_info;favicon.ico", null).json().getString("error"));
		JSONObject info = get("/api/user/get_user_info", cookie).json();
		assertEquals("Ann", info.getString("firstName"));
		assertEquals("Lee", info.getString("lastName"));
	}

	/**
	 * The body is the assertion message, so a failing check prints the page.
	 */
	private static void assertView(Response r, String text) {
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains(text));
	}
}
