package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * STAND-IN for the card payment gateway, which cannot be reached from here. It is not the
 * gateway: it answers the three JSON calls that EwayPaymentServiceImpl makes, from the requests
 * it gets, and a payment form. It never charges anything and answers every payment with a decline
 * ({@link #DECLINED}); only a test may subclass it to approve.
 * <ul>
 * <li>POST /AccessCodes: a new AccessCode and a FormActionURL of its own; when the request's
 * Customer carries a TokenCustomerId, that customer's card fields.</li>
 * <li>POST /Pay (the form: AccessCode, CardName, CardNumber, CardExpiryMonth, CardExpiryYear):
 * keeps the card for the access code's customer and redirects to the request's RedirectUrl with
 * the AccessCode.</li>
 * <li>GET /AccessCode/{code}: ResponseMessage and TokenCustomerID of a code it issued.</li>
 * <li>POST /Transaction: the ResponseMessage of a token payment.</li>
 * </ul>
 * Run: {@code java gateway.PaymentGatewayStub PORT}.
 */
public class PaymentGatewayStub {

	/** A declined response message: the stand-in answers unpaid. */
	public static final String DECLINED = "D4400";

	private final HttpServer server;

	/** access code -> [customer token, redirect URL] */
	private final Map<String, String[]> accessCodes = new ConcurrentHashMap<String, String[]>();

	/** customer token -> card fields */
	private final Map<String, JSONObject> cards = new ConcurrentHashMap<String, JSONObject>();

	public PaymentGatewayStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					route(exchange);
				} catch (JSONException e) {
					answer(exchange, 400, e.getMessage());
				} finally {
					exchange.close();
				}
			}
		});
	}

	public PaymentGatewayStub start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The response message of a payment: always a decline here.
	 */
	protected String responseMessage(String customerToken) {
		return DECLINED;
	}

	private void route(HttpExchange exchange) throws IOException, JSONException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);

		if ("POST".equals(method) && path.equals("/AccessCodes")) {
			answer(exchange, 200, createAccessCode(new JSONObject(body)).toString());
		} else if ("POST".equals(method) && path.equals("/Pay")) {
			pay(exchange, body);
		} else if ("GET".equals(method) && path.startsWith("/AccessCode/")) {
			String[] issued = accessCodes.get(path.substring("/AccessCode/".length()));
			if (issued == null) {
				answer(exchange, 404, "unknown access code");
				return;
			}
			JSONObject result = new JSONObject();
			result.put("AccessCode", path.substring("/AccessCode/".length()));
			result.put("ResponseMessage", responseMessage(issued[0]));
			result.put("TokenCustomerID", issued[0]);
			answer(exchange, 200, result.toString());
		} else if ("POST".equals(method) && path.equals("/Transaction")) {
			JSONObject customer = new JSONObject(body).optJSONObject("Customer");
			JSONObject result = new JSONObject();
			result.put("ResponseMessage", responseMessage(customer == null ? null : customer.optString("TokenCustomerId", null)));
			answer(exchange, 200, result.toString());
		} else {
			answer(exchange, 404, "not found");
		}
	}

	private JSONObject createAccessCode(JSONObject request) throws JSONException {
		JSONObject customer = request.optJSONObject("Customer");
		String token = customer == null ? null : customer.optString("TokenCustomerId", null);

		String accessCode = UUID.randomUUID().toString().replaceAll("-", "");
		String customerToken = token != null ? token : String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
		accessCodes.put(accessCode, new String[] { customerToken, request.optString("RedirectUrl") });

		JSONObject result = new JSONObject();
		result.put("AccessCode", accessCode);
		result.put("FormActionURL", "http://127.0.0.1:" + getPort() + "/Pay");
		if (token != null) {
			JSONObject card = cards.get(token);
			JSONObject answerCustomer = new JSONObject();
			answerCustomer.put("TokenCustomerID", token);
			for (String field : new String[] { "CardNumber", "CardName", "CardExpiryMonth", "CardExpiryYear" }) {
				answerCustomer.put(field, card == null ? "" : card.optString(field));
			}
			result.put("Customer", answerCustomer);
		}
		return result;
	}

	private void pay(HttpExchange exchange, String body) throws IOException, JSONException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String accessCode = form.get("AccessCode");
		String[] issued = accessCode == null ? null : accessCodes.get(accessCode);
		if (issued == null) {
			answer(exchange, 404, "unknown access code");
			return;
		}
		String number = form.containsKey("CardNumber") ? form.get("CardNumber") : "";
		JSONObject card = new JSONObject();
		// only the last four digits are kept
		card.put("CardNumber", number.length() > 4 ? "XXXXXXXXXXXX" + number.substring(number.length() - 4) : number);
		card.put("CardName", form.get("CardName"));
		card.put("CardExpiryMonth", form.get("CardExpiryMonth"));
		card.put("CardExpiryYear", form.get("CardExpiryYear"));
		cards.put(issued[0], card);

		String redirect = issued[1] + (issued[1].contains("?") ? "&" : "?") + "AccessCode=" + accessCode;
		exchange.getResponseHeaders().set("Location", redirect);
		exchange.sendResponseHeaders(302, -1);
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		new PaymentGatewayStub(port).start();
		System.out.println("Payment gateway stand-in listening on 127.0.0.1:" + port);
	}
}
