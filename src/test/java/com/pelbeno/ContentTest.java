/*
 * Checks the /content routes against objects written straight into the S3 bucket at the endpoint
 * named by the aws.s3.endpoint system property. Each test puts its objects and registers a user
 * for a session cookie, then checks the status, body and Content-Type of content requests. Covers,
 * logos and avatars fall back to a default object of the same size. An unknown size such as huge
 * falls back to the large default. A size with no default gives 404. Book files also depend on the
 * Referer and the book's registration, and user files on the owner.
 */
package com.pelbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The /content routes streaming from S3 (book files, covers, logos, the catch-all, user files,
 * avatars), their default fallbacks and refusals, and the avatar upload.
 */
public class ContentTest extends WebAppHarness {

	/**
	 * Sent as Referer for book file requests; its path carries the same ISBN as the files.
	 */
	private static final String READER = "http://localhost:8080/reader/9780001";

	@Test
	public void bookFileNeedsRefererRegisteredBookAndDigitIsbn() throws Exception {
		// Book files are keyed under books/, without the prefix the cover keys use.
		put("books/9780001/OEBPS/ch1.html", "text/html", "<p>one</p>");
		long bookId = sql("INSERT INTO book (isbn, title, price, active) VALUES ('9780001', 'Content', 100, 1)");
		String reader = register(newEmail(), "secret1");
		// Registering the book is what lets this reader get 200 instead of 401.
		assertEquals("SUCCESS", get("/api/user/add_book?bookId=" + bookId, reader).json().getString("status"));

		Response r = get("/content/books/9780001/OEBPS/ch1.html", reader, "Referer", READER);
		assertEquals(200, r.status);
		assertEquals("<p>one</p>", r.body);
		assertEquals("text/html", type(r));
		// Without a Referer the file is hidden as 404 rather than refused with 401.
		assertEquals(404, get("/content/books/9780001/OEBPS/ch1.html", reader).status);
		String other = register(newEmail(), "secret1");
		// A user who has not added the book gets 401 even with the Referer.
		assertEquals(401, get("/content/books/9780001/OEBPS/ch1.html", other, "Referer", READER).status);
		// An ISBN with a non-digit is answered 404.
		assertEquals(404, get("/content/books/97800-01/OEBPS/ch1.html", reader, "Referer", READER).status);
	}

	@Test
	public void bookCoverFallsBackToDefaultOfItsSize() throws Exception {
		put("pelbeno/books/9780001/cover/small", "image/png", "cover small");
		put("pelbeno/books/default/cover/small", "image/png", "default small");
		put("pelbeno/books/default/cover/large", "image/png", "default large");
		String c = register(newEmail(), "secret1");
		assertBody("cover small", get("/content/pelbeno/books/9780001/cover/small", c));
		// 9780002 has no cover of its own, so the small default is served.
		assertBody("default small", get("/content/pelbeno/books/9780002/cover/small", c));
		// The unknown size huge gets the large default.
		assertBody("default large", get("/content/pelbeno/books/9780002/cover/huge", c));
		// No medium default was put, and no other size is tried, so the answer is 404.
		assertEquals(404, get("/content/pelbeno/books/9780002/cover/medium", c).status);
	}

	@Test
	public void subjectCoverAndUniversityLogoFallBack() throws Exception {
		put("pelbeno/subjects/7/cover/large", "image/png", "subject 7");
		put("pelbeno/subjects/default/cover/large", "image/png", "default subject");
		put("pelbeno/universities/default/logo/small", "image/png", "default logo small");
		put("pelbeno/universities/default/logo/large", "image/png", "default logo large");
		String c = register(newEmail(), "secret1");
		assertBody("subject 7", get("/content/pelbeno/subjects/7/cover/large", c));
		assertBody("default subject", get("/content/pelbeno/subjects/8/cover/large", c));
		assertBody("default logo small", get("/content/pelbeno/universities/3/logo/small", c));
		assertBody("default logo large", get("/content/pelbeno/universities/3/logo/huge", c));
	}

	@Test
	public void catchAllStreamsAndRefuses() throws Exception {
		put("pelbeno/css/site.css", "text/css", "body{}");
		String c = register(newEmail(), "secret1");
		Response r = get("/content/pelbeno/css/site.css", c);
		assertBody("body{}", r);
		assertEquals("text/css", type(r));
		assertEquals(404, get("/content/pelbeno/css/missing.css", c).status);
		// An encoded "<b", and the same after an encoded newline, in the query string must give
		// 404 without echoing the file.
		for (String q : new String[] { "%3Cb", "a%0A%3Cb" }) {
			r = get("/content/pelbeno/css/site.css?q=" + q, c);
			assertEquals(q, 404, r.status);
			assertFalse(r.body.contains("body{}"));
		}
		// Without a session cookie the request is redirected with 302.
		assertEquals(302, get("/content/pelbeno/css/site.css", null).status);
	}

	@Test
	public void userFilesAndAvatarsOfTheirOwner() throws Exception {
		String c = register(newEmail(), "secret1");
		// The user id is needed to build the users/<id>/ keys.
		long me = get("/api/user/get_user_info", c).json().getLong("id");
		long other = get("/api/user/get_user_info", register(newEmail(), "secret1")).json().getLong("id");
		for (long id : new long[] { me, other }) {
			put("users/" + id + "/notes/a.txt", "text/plain", "notes " + id);
			put("users/" + id + "/avatar/medium", "image/png", "avatar " + id);
		}
		put("pelbeno/users/default/avatar/medium", "image/png", "default medium");
		put("pelbeno/users/default/avatar/small", "image/png", "default avatar small");
		assertBody("notes " + me, get("/content/users/" + me + "/notes/a.txt", c));
		// Another user's files are refused with 401.
		assertEquals(401, get("/content/users/" + other + "/notes/a.txt", c).status);
		// A non-numeric user id gives 404.
		assertEquals(404, get("/content/users/abc/notes/a.txt", c).status);
		assertBody("avatar " + me, get("/content/users/" + me + "/avatar/medium", c));
		// Another user's own avatar is not served to me; the default of that size is.
		assertBody("default medium", get("/content/users/" + other + "/avatar/medium", c));
		// My small avatar was never put, so the small default is served.
		assertBody("default avatar small", get("/content/users/" + me + "/avatar/small", c));
		// The default is also reachable under its own key.
		assertBody("default avatar small", get("/content/pelbeno/users/default/avatar/small", c));
	}

	@Test
	public void uploadedAvatarIsServed() throws Exception {
		String c = register(newEmail(), "secret1");
		long id = get("/api/user/get_user_info", c).json().getLong("id");
		// The upload answers 201 and is served back under my large avatar, typed by the part's
		// image/gif header.
		assertEquals(201, upload(c, "me".getBytes(StandardCharsets.UTF_8)).status);
		Response r = get("/content/users/" + id + "/avatar/large", c);
		assertBody("me", r);
		assertEquals("image/gif", type(r));
		// An empty file is refused with 400.
		assertEquals(400, upload(c, new byte[0]).status);
	}

	private static void assertBody(String expected, Response r) {
		// The body is the failure message, so a failed status shows what the server answered.
		assertEquals(r.body, 200, r.status);
		assertEquals(expected, r.body);
	}

	private static String type(Response r) {
		// An absent header becomes "null" through String.valueOf, and the split drops parameters
		// such as "; charset=UTF-8".
		return String.valueOf(r.header("Content-Type")).split(";")[0];
	}

	private static Response upload(String cookie, byte[] content) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Hand-built multipart body with boundary XyZ; the CRLF line ends and the closing
		// "--XyZ--" are what the format requires.
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.gif\"\r\n"
				+ "Content-Type: image/gif\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		return http("POST", "/content/users/uploadAvatar", cookie, body.toByteArray(), "Content-Type",
				"multipart/form-data; boundary=XyZ");
	}

	private static void put(String key, String type, String content) {
		AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials("local", "local"));
		s3.setEndpoint(System.getProperty("aws.s3.endpoint"));
		// Path-style access puts the bucket in the URL path instead of the host name.
		s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		ObjectMetadata meta = new ObjectMetadata();
		meta.setContentType(type);
		meta.setContentLength(bytes.length);
		// Every object goes into the one bucket, whatever its key.
		s3.putObject("pelbeno", key, new ByteArrayInputStream(bytes), meta);
	}
}
