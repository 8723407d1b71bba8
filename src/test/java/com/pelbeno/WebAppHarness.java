/*
 * Starts, at most once per JVM, a GreenMail SMTP server, an S3Mock process and a payment gateway
 * server, then runs the web application in embedded Jetty after pointing it at them through system
 * properties. Each test class extends this one, so constructing the first test instance does the
 * start and later instances reuse it or rethrow the first failure. The base URL, Spring context
 * and mail server are static and shared by every test. http and its wrappers talk to the running
 * application, while sql and query reach the test database directly.
 */
package com.pelbeno;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import gateway.PaymentGatewayStub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Starts, once per test JVM, what the web application needs (GreenMail for SMTP, S3Mock in its
 * own process, the payment gateway stand-in) and the application itself in an embedded Jetty on
 * free ports, against a fresh MariaDB database, and gives the tests an HTTP client and SQL.
 */
public abstract class WebAppHarness {

	/** A database of this test run's own, dropped when it ends. */
	protected static final String DB = "pelbeno_test_" + UUID.randomUUID().toString().substring(0, 8);
	/**
	 * createDatabaseIfNotExist makes the MariaDB driver create the database on first connect; the
	 * server is expected on local port 3306 with user root and an empty password.
	 */
	protected static final String DB_URL = "jdbc:mariadb://127.0.0.1:3306/" + DB + "?createDatabaseIfNotExist=true";

	/**
	 * Set by startAll and left null if starting fails.
	 */
	protected static GreenMail mail;
	protected static String base;
	protected static WebApplicationContext spring;

	/** What the gateway stand-in answers; null means its own answer, a decline. Tests set it. */
	protected static volatile String gatewayAnswer;

	/**
	 * Guarded by the class lock of startAll; failure holds the start error so every later test
	 * fails with it instead of retrying.
	 */
	private static boolean started;
	private static IllegalStateException failure;

	/**
	 * JUnit builds a new instance for each test method, so this runs per test, but only the first
	 * call starts anything.
	 */
	protected WebAppHarness() {
		startAll();
	}

	private static synchronized void startAll() {
		if (started) {
			if (failure != null) {
				throw failure;
			}
			return;
		}
		// Set before the try, so a failed start also counts as started and is never retried.
		started = true;
		// lets a test send its own Host header
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
		try {
			mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
			mail.start();

			// This port is chosen here because it must be passed to S3Mock on its command line and
			// later given to the application; server.port=0 lets the process pick its other port
			// itself.
			int s3Port = freePort();
			File s3Root = new File("target/s3-" + UUID.randomUUID());
			ProcessBuilder s3 = new ProcessBuilder("java", "-jar", "target/servers/s3mock-exec.jar", "--server.port=0",
					"--com.adobe.testing.s3mock.httpPort=" + s3Port).redirectErrorStream(true)
					.redirectOutput(new File("target/s3mock.log"));
			// S3Mock reads these environment variables: a bucket named pelbeno exists from the
			// start, and files go under a folder unique to this run.
			s3.environment().put("initialBuckets", "pelbeno");
			s3.environment().put("root", s3Root.getAbsolutePath());
			final Process s3Process = s3.start();
			// Runs at JVM exit whatever the test outcome, stopping S3Mock and dropping this run's
			// database.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					s3Process.destroy();
					// Connects without naming a database because the one being dropped cannot be
					// the connection's own.
					try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
						c.createStatement().execute("DROP DATABASE IF EXISTS " + DB);
					} catch (SQLException ignored) {
						// the server went first
					}
				}
			});

			// The override reads gatewayAnswer on each payment call, so a test switches the
			// outcome by setting that field; it is volatile because the gateway's handler thread
			// reads it.
			PaymentGatewayStub gateway = new PaymentGatewayStub(freePort()) {
				@Override
				protected String responseMessage(String customerToken) {
					return gatewayAnswer != null ? gatewayAnswer : super.responseMessage(customerToken);
				}
			}.start();
			String gatewayUrl = "http://127.0.0.1:" + gateway.getPort();

			// These properties are set before Jetty starts the application below, pointing it at
			// the servers started above.
			System.setProperty("jdbc.url", DB_URL);
			System.setProperty("smtp_port", String.valueOf(mail.getSmtp().getPort()));
			System.setProperty("aws.s3.endpoint", "http://127.0.0.1:" + s3Port);
			System.setProperty("access_code_service_endpoint", gatewayUrl + "/AccessCodes");
			// The gateway serves GET /AccessCode/{code}, so the application appends the code to
			// this base.
			System.setProperty("transaction_status_service_endpoint", gatewayUrl + "/AccessCode");
			System.setProperty("token_payment_service_endpoint", gatewayUrl + "/Transaction");

			// S3Mock starts asynchronously in its own process, so this blocks up to 120 seconds
			// (480 tries, 250 ms apart) before the application is started.
			waitForPort(s3Port, 120);

			// Port 0 lets Jetty pick a free port, which is read back from the connector once the
			// server has started.
			Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
			WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
			// Parent loader priority makes the webapp load classes from the test classpath first.
			webapp.setParentLoaderPriority(true);
			// Makes server.start throw when the application fails to start, so the catch below
			// records the failure.
			webapp.setThrowUnavailableOnStartupException(true);
			server.setHandler(webapp);
			server.start();
			base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			spring = WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext());
		} catch (Exception e) {
			// Kept and rethrown so every later constructor fails with this same exception.
			failure = new IllegalStateException("could not start the web application", e);
			throw failure;
		}
	}

	/**
	 * The socket is closed before returning, which frees the port for the caller to bind.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Polls by connecting; for example seconds = 120 gives 480 tries 250 ms apart before giving
	 * up.
	 */
	private static void waitForPort(int port, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 4; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(250);
			}
		}
		throw new IllegalStateException("nothing listens on port " + port);
	}

	/** An HTTP answer. */
	protected static class Response {
		public int status;
		public String body;
		public Map<String, List<String>> headers;
		public byte[] bytes;

		/**
		 * Case-insensitive and first value only; HttpURLConnection lists the status line under a
		 * null key, which equalsIgnoreCase never matches.
		 */
		public String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if (name.equalsIgnoreCase(e.getKey())) {
					return e.getValue().get(0);
				}
			}
			return null;
		}

		/** The value of the session cookie that this answer sets, or null. */
		public String sessionCookie() {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(e.getKey())) {
					for (String c : e.getValue()) {
						// A Set-Cookie with an empty value clears the session and is skipped;
						// "_iitPelbenoSessionID=abc; Path=/" gives "abc".
						if (c.startsWith("_iitPelbenoSessionID=") && !c.startsWith("_iitPelbenoSessionID=;")) {
							return c.substring("_iitPelbenoSessionID=".length()).split(";")[0];
						}
					}
				}
			}
			return null;
		}

		public JSONObject json() throws Exception {
			return new JSONObject(body);
		}
	}

	/**
	 * Sends a request. headers are name/value pairs; a body is sent with the Content-Type given
	 * in them. cookie is the session cookie's value or null.
	 */
	protected static Response http(String method, String path, String cookie, byte[] body, String... headers)
			throws IOException {
		// An absolute URL is used as given, any other path is appended to the harness's base URL.
		HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
		// Redirects are not followed, so tests see the 302 and its Location header.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		if (cookie != null) {
			c.setRequestProperty("Cookie", "_iitPelbenoSessionID=" + cookie);
		}
		// Headers are read in pairs; a trailing name without a value is ignored.
		for (int i = 0; i + 1 < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			c.setDoOutput(true);
			// The body must be written before getResponseCode, which sends the request.
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		Response r = new Response();
		r.status = c.getResponseCode();
		r.headers = c.getHeaderFields();
		// getInputStream throws for statuses of 400 and above, so the error stream is read
		// instead; it can be null, giving an empty body.
		try (InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream()) {
			r.bytes = in == null ? new byte[0] : IOUtils.toByteArray(in);
		}
		// Decoded as UTF-8 whatever Content-Type the answer declares.
		r.body = new String(r.bytes, StandardCharsets.UTF_8);
		return r;
	}

	protected static Response get(String path, String cookie, String... headers) throws IOException {
		return http("GET", path, cookie, null, headers);
	}

	/** POSTs a form of name/value pairs. */
	protected static Response post(String path, String cookie, String... form) throws IOException {
		return http("POST", path, cookie, form(form), "Content-Type", "application/x-www-form-urlencoded");
	}

	/** Sends a JSON body. */
	protected static Response json(String method, String path, String cookie, String json) throws IOException {
		return http(method, path, cookie, json.getBytes(StandardCharsets.UTF_8), "Content-Type", "application/json");
	}

	protected static byte[] form(String... pairs) throws IOException {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			// URLEncoder turns spaces into '+'; for example the pair "a b", "x&y" becomes
			// "a+b=x%26y".
			s.append(s.length() == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		return s.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A new unique email address. */
	protected static String newEmail() {
		return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
	}

	/** Registers a new user through the API and returns its session cookie. */
	protected static String register(String email, String password) throws Exception {
		// Always registers under the name Ann Lee.
		Response r = post("/api/user/create_email_account", null, "firstName", "Ann", "lastName", "Lee", "email", email,
				"password", password);
		// Any status but SUCCESS, such as EMAIL_TAKEN, fails with the whole answer body as the
		// message.
		if (!"SUCCESS".equals(r.json().getString("status"))) {
			throw new IllegalStateException(r.body);
		}
		// Null if the answer set no session cookie.
		return r.sessionCookie();
	}

	/** Runs an update and returns the generated key, if any. */
	protected static long sql(String statement, Object... params) throws SQLException {
		// A new root connection per call; with the driver's default autocommit, the change is
		// committed before this returns and the application can see it.
		try (Connection c = DriverManager.getConnection(DB_URL, "root", "");
				PreparedStatement s = c.prepareStatement(statement, PreparedStatement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters are numbered from 1.
				s.setObject(i + 1, params[i]);
			}
			s.executeUpdate();
			ResultSet keys = s.getGeneratedKeys();
			// 0 when the statement produced no generated key, as for an UPDATE or DELETE.
			return keys.next() ? keys.getLong(1) : 0;
		}
	}

	/** Runs a query; each row is an array of its columns. */
	protected static List<Object[]> query(String statement, Object... params) throws SQLException {
		try (Connection c = DriverManager.getConnection(DB_URL, "root", "");
				PreparedStatement s = c.prepareStatement(statement)) {
			for (int i = 0; i < params.length; i++) {
				s.setObject(i + 1, params[i]);
			}
			ResultSet rs = s.executeQuery();
			List<Object[]> rows = new ArrayList<Object[]>();
			while (rs.next()) {
				Object[] row = new Object[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
			return rows;
		}
	}
}
