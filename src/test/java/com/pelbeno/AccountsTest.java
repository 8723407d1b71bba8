/*
 * Runs against the live application through the WebAppHarness helpers: register, get and post send
 * HTTP calls with a session cookie, query reads the database, and the mail field collects the
 * messages sent. Every test registers a fresh address from newEmail, so tests never share an
 * account. Codes are taken from mail links with link and then checked against database rows or
 * sent back to the API.
 */
package com.pelbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * The account jobs of the API and the activation page, end to end: register with its welcome and
 * activation mails, activate, check activation, sign in and out with the session limit, reset the
 * password by mail, and the profile calls of the signed-in user.
 */
public class AccountsTest extends WebAppHarness {

	/**
	 * The base URL the application puts in its mail links and redirects; link and the redirect
	 * checks match it exactly.
	 */
	private static final String HOST = "http://localhost:8080";

	@Test
	public void createAccountSendsWelcomeAndActivationMails() throws Exception {
		String email = newEmail();
		String cookie = register(email, "secret1");
		assertNotNull(cookie);
		// The welcome mail links to the bare host.
		assertTrue(mailTo(email, "Welcome to PelbeNo").contains("<a href=\"" + HOST + "\">"));
		// The code in the mailed activation link must equal the one stored in log_activation for
		// this user's address.
		String code = link(mailTo(email, "Pelbeno - Time to verify your email with us"), "/useractivation?g=");
		assertEquals(code, query("SELECT generated_id FROM log_activation a JOIN user u ON a.userid = u.id"
				+ " WHERE u.auth_email = ?", email).get(0)[0]);

		// The format is checked first: "not-an-email" gives INVALID_EMAIL_FORMAT.
		assertEquals("INVALID_EMAIL_FORMAT", status(post("/api/user/create_email_account", null, "firstName", "A",
				"lastName", "B", "email", "not-an-email", "password", "x")));
		// The same address in upper case still counts as taken, so the email check ignores case.
		assertEquals("EMAIL_TAKEN", status(post("/api/user/create_email_account", null, "firstName", "A",
				"lastName", "B", "email", email.toUpperCase(), "password", "x")));
	}

	@Test
	public void activationLinkVerifiesEmailAndRedirects() throws Exception {
		String email = newEmail();
		String cookie = register(email, "secret1");
		String id = get("/api/user/get_user_info", cookie).json().getString("id");
		// Before the link is used, the account reports activated false.
		JSONObject before = get("/api/user/check_account_activated?userid=" + id, cookie).json();
		assertEquals("SUCCESS", before.getString("status"));
		assertEquals(false, before.getBoolean("activated"));

		String code = link(mailTo(email, "Pelbeno - Time to verify your email with us"), "/useractivation?g=");
		// For a known code the activation page answers with a 302 redirect ending in /pelbeno; for
		// an unknown code it redirects to HOST/signin.
		Response r = get("/useractivation?g=" + code, null);
		assertEquals(302, r.status);
		assertTrue(r.header("Location"), r.header("Location").endsWith("/pelbeno"));
		assertEquals(true, get("/api/user/check_account_activated?userid=" + id, cookie).json().getBoolean("activated"));
		// email_verified becomes true in the user table.
		assertEquals(Boolean.TRUE, query("SELECT email_verified FROM user WHERE id = ?", id).get(0)[0]);
		assertEquals(HOST + "/signin", get("/useractivation?g=nosuchcode", null).header("Location"));
	}

	@Test
	public void activateUserApi() throws Exception {
		String email = newEmail();
		String cookie = register(email, "secret1");
		String code = link(mailTo(email, "Pelbeno - Time to verify your email with us"), "/useractivation?g=");
		// activate_user with the mailed code verifies the email like the page does, and reports
		// SUCCESS.
		assertEquals("SUCCESS", status(get("/api/user/activate_user?generatedid=" + code, cookie)));
		assertEquals(Boolean.TRUE, query("SELECT email_verified FROM user WHERE auth_email = ?", email).get(0)[0]);
		assertEquals("ACTIVATE_USER_FAIL", status(get("/api/user/activate_user?generatedid=nosuchcode", cookie)));
	}

	@Test
	public void checkAccountActivatedFailsForBadIds() throws Exception {
		String cookie = register(newEmail(), "secret1");
		// A missing userid, a non-numeric one and an unknown number each give the same failure
		// status; the query string serves as the assertion message.
		for (String q : new String[] { "", "?userid=abc", "?userid=999999999" }) {
			assertEquals(q, "CHECK_ACCOUNT_ACTIVATED_FAIL", status(get("/api/user/check_account_activated" + q, cookie)));
		}
	}

	@Test
	public void signInLimitsSessionsAndRejectsBadCredentials() throws Exception {
		String email = newEmail();
		String first = register(email, "secret1");
		String last = null;
		// Three more sign-ins after register make four sessions. Afterwards the first cookie reads
		// UNAUTHORISED while the newest still works, so by then the first session has been ended.
		for (int i = 0; i < 3; i++) {
			Response r = post("/api/user/signin_using_email", null, "email", email, "password", "secret1");
			assertEquals("SUCCESS", status(r));
			last = r.sessionCookie();
		}
		assertEquals("SUCCESS", status(get("/api/user/get_user_info", last)));
		assertEquals("UNAUTHORISED", get("/api/user/get_user_info", first).json().getString("error"));

		// A wrong password and an unknown address give the same SIGNIN_FAIL.
		assertEquals("SIGNIN_FAIL", status(post("/api/user/signin_using_email", null, "email", email, "password", "wrong")));
		assertEquals("SIGNIN_FAIL", status(post("/api/user/signin_using_email", null, "email", newEmail(), "password", "x")));
	}

	@Test
	public void signOutEndsTheSession() throws Exception {
		String cookie = register(newEmail(), "secret1");
		// After signout the same cookie is rejected.
		assertEquals("SUCCESS", status(get("/api/user/signout", cookie)));
		assertEquals("UNAUTHORISED", get("/api/user/get_user_info", cookie).json().getString("error"));
	}

	@Test
	public void resetPasswordByMail() throws Exception {
		String email = newEmail();
		register(email, "secret1");
		// request_new_password is called without a cookie.
		assertEquals("SUCCESS", status(get("/api/user/request_new_password?email=" + email, null)));
		String code = link(mailTo(email, "Pelbeno - Reset Password"), "/resetpassword?u=");
		// set_new_password with the mailed code also signs the user in: its response carries a
		// session cookie that works.
		Response r = post("/api/user/set_new_password", null, "generatedid", code, "password", "secret2");
		assertEquals("SUCCESS", status(r));
		assertEquals("SUCCESS", status(get("/api/user/get_user_info", r.sessionCookie())));
		assertEquals("SUCCESS", status(post("/api/user/signin_using_email", null, "email", email, "password", "secret2")));
		// The old password no longer signs in.
		assertEquals("SIGNIN_FAIL", status(post("/api/user/signin_using_email", null, "email", email, "password", "secret1")));

		assertEquals("USER_NOT_EXIST", status(get("/api/user/request_new_password?email=" + newEmail(), null)));
		assertEquals("RESET_PASSWORD_FAIL",
				status(post("/api/user/set_new_password", null, "generatedid", "nosuchcode", "password", "secret3")));
	}

	@Test
	public void profileCallsActOnSignedInUser() throws Exception {
		String cookie = register(newEmail(), "secret1");
		// This expects register to have given the account the first name Ann.
		assertEquals("Ann", get("/api/user/get_user_info", cookie).json().getString("firstName"));
		assertEquals("SUCCESS", status(get("/api/user/update_full_name?firstName=Bo&lastName=Ng", cookie)));
		// An empty first name is refused.
		assertEquals("UPDATE_FULLNAME_FAIL", status(get("/api/user/update_full_name?firstName=&lastName=Ng", cookie)));
		assertEquals("SUCCESS", status(post("/api/user/mark_onboarded", cookie)));
		// /api/mindinkuser returns the updated names, a fullName that joins them with one space,
		// and onboarded true.
		JSONObject user = get("/api/mindinkuser", cookie).json();
		assertEquals("Bo", user.getString("firstName"));
		assertEquals("Ng", user.getString("lastName"));
		assertEquals("Bo Ng", user.getString("fullName"));
		assertEquals(true, user.getBoolean("onboarded"));
	}

	/**
	 * Reads the status field of a JSON reply; Jettison's getString throws if the reply has no such
	 * field.
	 */
	private static String status(Response r) throws Exception {
		return r.json().getString("status");
	}

	/** The text of the mail with this subject sent to email, waiting for it to arrive. */
	private static String mailTo(String email, String subject) throws Exception {
		// Polls up to 40 rounds. Each round scans every received message and then waits up to 500
		// ms for one more, so the whole wait is at most about 20 s.
		for (int i = 0; i < 40; i++) {
			for (MimeMessage m : mail.getReceivedMessages()) {
				// Matches only on the first recipient and on the exact subject.
				if (email.equals(m.getAllRecipients()[0].toString()) && subject.equals(m.getSubject())) {
					return text(m);
				}
			}
			mail.waitForIncomingEmail(500, mail.getReceivedMessages().length + 1);
		}
		throw new AssertionError("no mail '" + subject + "' to " + email);
	}

	/**
	 * Turns a message into text by walking multipart content depth first and joining the parts; a
	 * part that is not multipart becomes the string form of its content.
	 */
	private static String text(Part part) throws Exception {
		Object content = part.getContent();
		if (!(content instanceof Multipart)) {
			return String.valueOf(content);
		}
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < ((Multipart) content).getCount(); i++) {
			s.append(text(((Multipart) content).getBodyPart(i)));
		}
		return s.toString();
	}

	/** The code after HOST + path in a mail's link. */
	private static String link(String text, String path) {
		Matcher m = Pattern.compile(Pattern.quote(HOST + path) + "(\\w+)").matcher(text);
		// Fails with the whole mail text as its message when no link is found.
		assertTrue(text, m.find());
		return m.group(1);
	}
}
