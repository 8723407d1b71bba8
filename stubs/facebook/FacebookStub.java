/*
 * Runs an HTTPS OAuth sign-in flow on the loopback address shaped like Facebook's: the dialog form
 * turns a typed profile into a code, the token call swaps that code for an access token, and
 * /v1.0/me returns the profile for that token. Codes, tokens and ids live only in memory.
 */
package facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * STAND-IN for Facebook's sign-in, which cannot be reached from here. It is not Facebook: it
 * answers, over HTTPS, the three addresses that Spring Social's Facebook provider calls, so that
 * the application's own sign-in code runs. There is no fixed profile: the person types it into
 * the dialog's form.
 * <ul>
 * <li>GET /v1.0/dialog/oauth: a form for first_name, last_name and email, with the request's
 * redirect_uri and state hidden. Its POST redirects to redirect_uri with a new code and the
 * state.</li>
 * <li>POST /v1.0/oauth/access_token: for a code it issued, a new access token.</li>
 * <li>GET /v1.0/me: for that token, the typed profile, with an id of its own for each email.</li>
 * </ul>
 * Run: {@code java facebook.FacebookStub PORT KEYSTORE.p12 PASSWORD}.
 */
public class FacebookStub {

	private final HttpsServer server;

	/** code or access token -> profile */
	private final Map<String, JSONObject> codes = new ConcurrentHashMap<String, JSONObject>();
	private final Map<String, JSONObject> tokens = new ConcurrentHashMap<String, JSONObject>();

	/** email -> Facebook user id */
	private final Map<String, String> ids = new ConcurrentHashMap<String, String>();
	private final AtomicLong lastId = new AtomicLong(100000000000000L);

	public FacebookStub(int port, SSLContext sslContext) throws IOException {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					route(exchange);
				} catch (JSONException e) {
					answer(exchange, 400, "text/plain", e.getMessage());
				} finally {
					exchange.close();
				}
			}
		});
	}

	private void route(HttpExchange exchange) throws IOException, JSONException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8)));

		if ("GET".equals(method) && path.equals("/v1.0/dialog/oauth") && params.containsKey("redirect_uri")) {
			answer(exchange, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
					+ "<title>Facebook stand-in - Sign in</title></head><body><h1>Facebook stand-in - Sign in</h1>"
					+ "<form method=\"post\" action=\"/v1.0/dialog/oauth\">"
					+ "<input type=\"text\" name=\"first_name\" placeholder=\"First name\">"
					+ "<input type=\"text\" name=\"last_name\" placeholder=\"Last name\">"
					+ "<input type=\"email\" name=\"email\" placeholder=\"Email\">"
					+ "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + escape(params.get("redirect_uri")) + "\">"
					+ "<input type=\"hidden\" name=\"state\" value=\"" + escape(params.get("state")) + "\">"
					+ "<button type=\"submit\">Continue</button></form></body></html>");
		} else if ("POST".equals(method) && path.equals("/v1.0/dialog/oauth") && params.containsKey("redirect_uri")) {
			String email = params.get("email");
			JSONObject profile = new JSONObject();
			// Ids are handed out one per typed email, counting up from 100000000000001, unlike
			// Facebook, where an id belongs to an account.
			profile.put("id", ids.computeIfAbsent(email, e -> String.valueOf(lastId.incrementAndGet())));
			profile.put("first_name", params.get("first_name"));
			profile.put("last_name", params.get("last_name"));
			profile.put("name", params.get("first_name") + " " + params.get("last_name"));
			profile.put("email", email);
			String code = UUID.randomUUID().toString().replaceAll("-", "");
			codes.put(code, profile);

			String redirect = params.get("redirect_uri");
			redirect += (redirect.contains("?") ? "&" : "?") + "code=" + code + "&state="
					+ URLEncoder.encode(params.containsKey("state") ? params.get("state") : "", "UTF-8");
			exchange.getResponseHeaders().set("Location", redirect);
			exchange.sendResponseHeaders(302, -1);
		} else if ("POST".equals(method) && path.equals("/v1.0/oauth/access_token")) {
			// Only the code is checked here; client_id, client_secret and redirect_uri are
			// ignored, unlike Facebook, which checks them.
			JSONObject profile = params.containsKey("code") ? codes.remove(params.get("code")) : null;
			if (profile == null) {
				answer(exchange, 400, "text/plain", "unknown code");
				return;
			}
			String token = UUID.randomUUID().toString().replaceAll("-", "");
			tokens.put(token, profile);
			answer(exchange, 200, "text/plain; charset=UTF-8", "access_token=" + token + "&expires=5183999");
		} else if ("GET".equals(method) && path.equals("/v1.0/me")) {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			String token = authorization != null ? authorization.substring(authorization.indexOf(' ') + 1)
					: params.get("access_token");
			JSONObject profile = token == null ? null : tokens.get(token);
			if (profile == null) {
				answer(exchange, 401, "text/plain", "unknown access token");
				return;
			}
			answer(exchange, 200, "application/json", profile.toString());
		} else {
			answer(exchange, 404, "text/plain", "not found");
		}
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (form == null || form.isEmpty()) {
			return params;
		}
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return params;
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void answer(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		int port = Integer.parseInt(args[0]);
		char[] password = args[2].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keys.getKeyManagers(), null, null);

		new FacebookStub(port, sslContext).server.start();
		System.out.println("Facebook stand-in listening on https://127.0.0.1:" + port);
	}
}
