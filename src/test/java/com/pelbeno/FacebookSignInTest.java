/*
 * Tests Facebook sign-in in two parts: the HTTP redirect to Facebook's OAuth dialog, and the steps
 * after Facebook's callback, called directly on the application's Spring beans. facebook builds a
 * Connection whose API returns a fixed profile. userIdOf(Connection) asks the users connection
 * repository which user ids match it, which also creates a user when none matches. signIn hands
 * such an id to the sign-in adapter and returns the session cookie it sets. Both run inside an
 * OpenSessionInViewFilter, and SQL queries and the mail server then check the user rows,
 * connection rows and welcome mail.
 */
package com.pelbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbeno.service.user.UserServiceException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.orm.hibernate3.support.OpenSessionInViewFilter;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionData;
import org.springframework.social.connect.UsersConnectionRepository;
import org.springframework.social.connect.support.AbstractConnection;
import org.springframework.social.connect.web.SignInAdapter;
import org.springframework.social.facebook.api.Facebook;
import org.springframework.social.facebook.api.FacebookProfile;
import org.springframework.social.facebook.api.UserOperations;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.request.ServletWebRequest;

/**
 * Facebook sign-in: the redirect to Facebook's dialog, and what ProviderSignInController does after
 * Facebook's callback (connection lookup, sign-up, sign-in adapter) run with a stand-in Facebook
 * connection; the sign-up of new and existing users and the refusals of the sign-in.
 */
public class FacebookSignInTest extends WebAppHarness {

	@Test
	public void signInRedirectsToFacebookDialog() throws Exception {
		// No cookie is sent, so this is an anonymous start of sign-in.
		Response r = post("/signin/facebook", null);
		assertEquals(302, r.status);
		String location = r.header("Location");
		assertTrue(location, location.startsWith("https://www.facebook.com/"));
		assertTrue(location, location.contains("client_id=pelbeno-local"));
		// The callback address must come back URL-encoded inside the dialog link.
		assertTrue(location, location.contains("redirect_uri=http%3A%2F%2Flocalhost%3A8080%2Fsignin%2Ffacebook"));
	}

	@Test
	public void newFacebookUserSignsUpThenSignsInAgain() throws Exception {
		String email = newEmail();
		Connection<Facebook> fb = facebook("fb-" + email, email, "Kim", "Tran");
		// The first lookup of an unknown Facebook id creates the user and its connection.
		String userId = userIdOf(fb);
		// A new Facebook user has Facebook auth on, email auth off, and names taken from the
		// profile.
		assertEquals(1, query("SELECT 1 FROM user WHERE id = ? AND is_fb_auth = 1 AND mi_auth = 0 AND auth_email = ?"
				+ " AND first_name = 'Kim' AND last_name = 'Tran'", userId, email).size());
		assertEquals(1, query("SELECT 1 FROM UserConnection WHERE userId = ? AND providerId = 'facebook'"
				+ " AND providerUserId = ?", userId, "fb-" + email).size());
		// mailsTo waits until one mail has arrived or about 10 seconds have passed.
		assertEquals("Welcome to PelbeNo", mailsTo(email, 1)[0].getSubject());

		JSONObject info = get("/api/user/get_user_info", signIn(userId, fb)).json();
		assertEquals("Kim", info.getString("firstName"));
		assertEquals("Tran", info.getString("lastName"));

		// A second lookup returns the same user and adds no second user row.
		assertEquals(userId, userIdOf(fb));
		assertEquals(1, query("SELECT 1 FROM user WHERE auth_email = ?", email).size());
	}

	@Test
	public void invalidFacebookEmailGetsNoWelcomeMail() throws Exception {
		// Dropping ".com" leaves an address with no top-level domain; the user is still created.
		String email = newEmail().replace(".com", "");
		String userId = userIdOf(facebook("fb-" + email, email, "Kim", "Tran"));
		assertEquals(1, query("SELECT 1 FROM user WHERE id = ? AND is_fb_auth = 1", userId).size());
		// Absence cannot be polled for, so the test waits a fixed 2 seconds before checking no
		// mail came.
		Thread.sleep(2000);
		assertEquals(0, mail.getReceivedMessagesForDomain(email).length);
	}

	@Test
	public void facebookEmailOfEmailUser() throws Exception {
		// a verified email user gets Facebook auth on instead of a new user
		String email = newEmail();
		register(email, "secret1");
		sql("UPDATE user SET email_verified = 1 WHERE auth_email = ?", email);
		// The user created by register is found by its email, after being marked verified.
		String emailUserId = userIdOf(email);
		Connection<Facebook> fb = facebook("fb-" + email, email, "Kim", "Tran");
		// The verified email user is returned for the Facebook connection and gains Facebook auth
		// while keeping email auth.
		assertEquals(emailUserId, userIdOf(fb));
		assertEquals(1, query("SELECT 1 FROM user WHERE id = ? AND is_fb_auth = 1 AND mi_auth = 1", emailUserId).size());
		assertEquals(1, query("SELECT 1 FROM user WHERE auth_email = ?", email).size());
		assertEquals(200, get("/api/user/get_user_info", signIn(emailUserId, fb)).status);

		// an unverified one keeps its account: Facebook makes a new user
		String other = newEmail();
		register(other, "secret1");
		// For an unverified email the lookup makes a separate user, and the first one keeps
		// is_fb_auth 0.
		assertNotEquals(userIdOf(other), userIdOf(facebook("fb-" + other, other, "Kim", "Tran")));
		assertEquals(1, query("SELECT 1 FROM user WHERE id = ? AND is_fb_auth = 0", userIdOf(other)).size());
	}

	@Test
	public void signInRefusals() throws Exception {
		// a Facebook user id that is not connected to this user
		String email = newEmail();
		String fbUserId = userIdOf(facebook("fb-" + email, email, "Kim", "Tran"));
		// The first Facebook user's id is paired with a connection for a different Facebook id.
		assertRefused(fbUserId, facebook("fb-other-" + email, email, "Kim", "Tran"));

		// a user connected to that Facebook user id, but without Facebook auth
		String plain = newEmail();
		register(plain, "secret1");
		String plainId = userIdOf(plain);
		// A connection row inserted by hand for a user without Facebook auth.
		sql("INSERT INTO UserConnection (userId, providerId, providerUserId, rank, accessToken)"
				+ " VALUES (?, 'facebook', ?, 1, 't')", plainId, "fb-" + plain);
		assertRefused(plainId, facebook("fb-" + plain, plain, "Kim", "Tran"));
	}

	private static void assertRefused(String userId, Connection<Facebook> fb) throws Exception {
		try {
			// The message is built only if signIn returns. The AssertionError from fail is not a
			// UserServiceException, so it escapes the catch and fails the test.
			fail("signed in " + userId + " with cookie " + signIn(userId, fb));
		} catch (UserServiceException e) {
			assertEquals("ERR_SIGNIN", e.getErrorCode());
		}
	}

	/** What ProviderSignInController does first after the callback: the connected user ids. */
	private static String userIdOf(final Connection<Facebook> fb) throws Exception {
		final List<String> ids = new ArrayList<String>();
		// The lambda is the filter chain's body, so the lookup runs inside the Hibernate session
		// the filter opens. Results leave through the list because a lambda cannot assign a local.
		inRequest(new MockHttpServletResponse(), (req, res) -> ids.addAll(
				spring.getBean("pelbenoJdbcUsersConnectionRepository", UsersConnectionRepository.class)
						.findUserIdsWithConnection(fb)));
		// Exactly one connected user is expected; zero or several fail here.
		assertEquals(1, ids.size());
		return ids.get(0);
	}

	/** Then the sign-in adapter; returns the session cookie it drops. */
	private static String signIn(final String userId, final Connection<Facebook> fb) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		inRequest(response, (req, res) -> adapter().signIn(userId, fb,
				new ServletWebRequest((HttpServletRequest) req, (HttpServletResponse) res)));
		// getCookie returns null when the adapter set no such cookie, and getValue then throws.
		return response.getCookie("_iitPelbenoSessionID").getValue();
	}

	/** Runs a call as a request of the running application does: inside its OpenSessionInViewFilter. */
	private static void inRequest(MockHttpServletResponse response, FilterChain call) throws Exception {
		OpenSessionInViewFilter filter = new OpenSessionInViewFilter();
		// The application's servlet context lets the filter find the session factory in the
		// running web application context.
		filter.init(new MockFilterConfig(spring.getServletContext()));
		// A blank request is enough, since the calls run on beans rather than on a controller.
		filter.doFilter(new MockHttpServletRequest(), response, call);
	}

	private static SignInAdapter adapter() {
		return spring.getBean("pelbenoSocialSignInAdapter", SignInAdapter.class);
	}

	private static String userIdOf(String email) throws Exception {
		return query("SELECT id FROM user WHERE auth_email = ?", email).get(0)[0].toString();
	}

	private static MimeMessage[] mailsTo(String email, int expected) throws InterruptedException {
		// At most 40 waits of 250 ms, about 10 seconds, stopping as soon as enough mails are in.
		for (int i = 0; i < 40 && mail.getReceivedMessagesForDomain(email).length < expected; i++) {
			Thread.sleep(250);
		}
		return mail.getReceivedMessagesForDomain(email);
	}

	/** A stand-in Facebook connection whose API answers only the user's profile. */
	private static Connection<Facebook> facebook(String fbId, String email, String first, String last) {
		final FacebookProfile profile = new FacebookProfile(fbId, null, first + " " + last, first, last, null, null);
		// The email is written into the profile's field after construction.
		ReflectionTestUtils.setField(profile, "email", email);
		final UserOperations users = (UserOperations) Proxy.newProxyInstance(UserOperations.class.getClassLoader(),
				new Class<?>[] { UserOperations.class }, (proxy, method, args) -> profile);
		final Facebook api = (Facebook) Proxy.newProxyInstance(Facebook.class.getClassLoader(),
				new Class<?>[] { Facebook.class }, (proxy, method, args) -> users);
		// Provider "facebook" and provider user id fbId are what the repository matches against
		// UserConnection's providerId and providerUserId.
		final ConnectionData data = new ConnectionData("facebook", fbId, first + " " + last, null, null, "token", null,
				null, null);
		// The ApiAdapter argument is null; getApi and createData are overridden to return the
		// fixed API and data.
		return new AbstractConnection<Facebook>(data, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public Facebook getApi() {
				return api;
			}

			@Override
			public ConnectionData createData() {
				return data;
			}
		};
	}
}
