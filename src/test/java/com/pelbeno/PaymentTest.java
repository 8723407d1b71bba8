/*
 * Runs book purchases through the /api/bookpurchase endpoints against the gateway the harness
 * provides, then checks the purchase, transaction and user rows by SQL. A purchase without token
 * returns an access code and a payment URL. payByForm posts card details to that URL and fetches
 * the result by access code, which also stores a token on the user for later token purchases.
 * Tests that need another gateway answer set the harness field gatewayAnswer and clear it in a
 * finally block. Each test inserts fresh books, so every bookid query finds one purchase row.
 */
package com.pelbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * Book purchases against the gateway stand-in: the payment URL, its result after the card form,
 * the stored-token payment, an approved purchase, and the gateway's result-code rules.
 */
public class PaymentTest extends WebAppHarness {

	/**
	 * Billing query parameters; each + is a space, so the stored address reads "1 Main St".
	 */
	private static final String BILLING = "&first_name=Ann&last_name=Lee&address=1+Main+St&suburb=Carlton&state=VIC&postcode=3053";

	@Test
	public void purchaseWithoutTokenGivesPaymentUrl() throws Exception {
		String cookie = register(newEmail(), "secret1");
		long book = book();
		JSONObject r = get("/api/bookpurchase/withouttoken?book_id=" + book + BILLING, cookie).json();
		// The whole answer is the failure message.
		assertEquals(r.toString(), "0", r.getString("resultCode"));
		String code = r.getString("paymentAccessCode");
		assertTrue(r.getString("paymentUrl").startsWith("http://127.0.0.1:"));

		// row fails unless exactly one purchase row exists for the book.
		Object[] purchase = row("select active, purchased, invoice_number from book_purchase where bookid = ?", book);
		// The started purchase is active but not yet purchased, and already has an invoice number.
		assertEquals(true, purchase[0]);
		assertEquals(false, purchase[1]);
		assertNotNull(purchase[2]);
		assertEquals("transparent redirect", row("select t.payment_type from payment_gateway_transaction t "
				+ "where t.transparent_redirect_payment_access_code = ?", code)[0]);
		// The billing fields end up on the buyer's user row, joined with "|".
		assertEquals("Ann|Lee|1 Main St|Carlton|VIC|3053", join(row("select billing_first_name, billing_last_name, "
				+ "billing_address, billing_suburb, billing_state, billing_postcode from user where id = ?", userId(book))));

		// Leaving out most billing fields gives result code 11.
		JSONObject invalid = get("/api/bookpurchase/withouttoken?book_id=" + book + "&last_name=Lee", cookie).json();
		assertEquals("11", invalid.getString("resultCode"));
	}

	@Test
	public void resultAfterCardFormStoresDeclineAndCard() throws Exception {
		String cookie = register(newEmail(), "secret1");
		long book = book();
		JSONObject r = payByForm(cookie, book);
		// With gatewayAnswer unset, the form result is a decline with code 2.
		assertEquals("2", r.getString("resultCode"));
		assertEquals("An error occurred, please try another card", r.getString("resultMessage"));

		assertEquals("false|2", join(row("select purchased, payment_result_code from book_purchase where bookid = ?", book)));
		Object[] tx = row("select transparent_redirect_result_response, payment_successful from payment_gateway_transaction t "
				+ "join book_purchase p on p.id = t.book_purchase_id where p.bookid = ?", book);
		// The stored gateway response contains the code D4400.
		assertTrue(String.valueOf(tx[0]), String.valueOf(tx[0]).contains("D4400"));
		assertEquals(false, tx[1]);
		// The first column is 1 when a token is stored. The card number keeps only its last four
		// digits, with expiry month 12 and year 30 as posted.
		assertEquals("1|XXXXXXXXXXXX1111|Ann Lee|12|30", join(row("select payment_token is not null, card_number, card_name, "
				+ "card_expiry_month, card_expiry_year from user where id = ?", userId(book))));
	}

	@Test
	public void tokenPurchaseDeclinesAndStoresTransaction() throws Exception {
		String cookie = register(newEmail(), "secret1");
		// A first purchase through the card form stores the token the token endpoint needs.
		payByForm(cookie, book());
		long book = book();
		JSONObject r = get("/api/bookpurchase/token?book_id=" + book, cookie).json();
		assertEquals("2", r.getString("resultCode"));
		Object[] tx = row("select t.payment_type, t.token_payment_request, t.payment_successful from payment_gateway_transaction t "
				+ "join book_purchase p on p.id = t.book_purchase_id where p.bookid = ?", book);
		assertEquals("token payment", tx[0]);
		String token = (String) row("select payment_token from user where id = ?", userId(book))[0];
		// The request sent to the gateway carries the user's stored token as TokenCustomerId.
		assertTrue(String.valueOf(tx[1]), String.valueOf(tx[1]).contains("\"TokenCustomerId\":\"" + token + "\""));
		assertEquals(false, tx[2]);
		assertEquals("false|2", join(row("select purchased, payment_result_code from book_purchase where bookid = ?", book)));
		// An empty book_id gives result code 11.
		assertEquals("11", get("/api/bookpurchase/token?book_id=", cookie).json().getString("resultCode"));
	}

	@Test
	public void approvedPurchaseIsPurchasedOnce() throws Exception {
		String cookie = register(newEmail(), "secret1");
		long book = book();
		long tokenBook = book();
		// Both purchases below get this answer, and the finally block clears it even when an
		// assertion fails.
		gatewayAnswer = "A2000";
		try {
			assertEquals("0", payByForm(cookie, book).getString("resultCode"));
			assertEquals("0", get("/api/bookpurchase/token?book_id=" + tokenBook, cookie).json().getString("resultCode"));
		} finally {
			gatewayAnswer = null;
		}
		for (long b : new long[] { book, tokenBook }) {
			Object[] purchase = row("select purchased, date_purchased, payment_result_code from book_purchase where bookid = ?", b);
			assertEquals(true, purchase[0]);
			assertNotNull(purchase[1]);
			assertEquals("0", purchase[2]);
			// A purchased book is refused with code 10 by both endpoints.
			assertEquals("10", get("/api/bookpurchase/withouttoken?book_id=" + b + BILLING, cookie).json().getString("resultCode"));
			assertEquals("10", get("/api/bookpurchase/token?book_id=" + b, cookie).json().getString("resultCode"));
		}
	}

	@Test
	public void resultOfAnotherUsersAccessCodeMarksNothing() throws Exception {
		String owner = register(newEmail(), "secret1");
		String email = newEmail();
		String other = register(email, "secret1");
		long book = book();
		String code = get("/api/bookpurchase/withouttoken?book_id=" + book + BILLING, owner).json().getString("paymentAccessCode");
		gatewayAnswer = "A2000";
		try {
			// Another user asks for the result of the owner's access code while the gateway would
			// approve.
			Response r = get("/api/bookpurchase/withouttoken/" + code, other);
			assertFalse(r.body, r.body.contains("\"resultCode\":\"0\""));
		} finally {
			gatewayAnswer = null;
		}
		// The owner's purchase stays unpaid with no result code, and the other user gets no token.
		assertEquals("false|null", join(row("select purchased, payment_result_code from book_purchase where bookid = ?", book)));
		assertNull(row("select payment_token from user where auth_email = ?", email)[0]);
	}

	@Test
	public void gatewayResponseMessagesMapToResultCodes() throws Exception {
		String cookie = register(newEmail(), "secret1");
		// A stored token is needed before the token purchases in the loop.
		payByForm(cookie, book());
		// answer, result code, successful, potential fraud
		String[][] cases = { { "A2000", "0", "true", "false" }, { "F7000", "0", "true", "true" },
				{ "D4414", "3", "false", "false" }, { "D4482", "4", "false", "false" }, { "V6021", "5", "false", "false" },
				{ "V6033", "6", "false", "false" }, { "D4454", "7", "false", "false" }, { "D4405", "2", "false", "false" },
				{ "S5010", "1", "false", "false" } };
		try {
			for (String[] c : cases) {
				// A new book per case keeps each case's purchase row separate.
				gatewayAnswer = c[0];
				long book = book();
				// The answer c[0] is the message, naming the failing case.
				assertEquals(c[0], c[1], get("/api/bookpurchase/token?book_id=" + book, cookie).json().getString("resultCode"));
				assertEquals(c[0], c[1] + "|" + c[2] + "|" + c[3], join(row("select p.payment_result_code, t.payment_successful, "
						+ "t.potential_fraud_detected from payment_gateway_transaction t join book_purchase p on p.id = t.book_purchase_id "
						+ "where p.bookid = ?", book)));
			}
		} finally {
			gatewayAnswer = null;
		}
	}

	/** Starts a purchase without token, posts the card form as a user would, and returns the result. */
	private static JSONObject payByForm(String cookie, long book) throws Exception {
		JSONObject start = get("/api/bookpurchase/withouttoken?book_id=" + book + BILLING, cookie).json();
		String code = start.getString("paymentAccessCode");
		// The card form is posted to the gateway URL without a session cookie.
		Response form = post(start.getString("paymentUrl"), null, "AccessCode", code, "CardName", "Ann Lee", "CardNumber",
				"4444333322221111", "CardExpiryMonth", "12", "CardExpiryYear", "30");
		assertEquals(302, form.status);
		// The gateway redirects back with the access code in the query string.
		assertEquals("http://localhost:8080/pelbeno?AccessCode=" + code, form.header("Location"));
		// The result is then fetched with the buyer's cookie.
		return get("/api/bookpurchase/withouttoken/" + code, cookie).json();
	}

	/** Inserts an active book by hand. */
	private static long book() throws Exception {
		// nanoTime modulo 10^10 keeps up to ten digits; for example 123456789012345 gives
		// 6789012345 and the ISBN 9786789012345. The price is 2995 cents.
		return sql("insert into book (isbn, title, price, active) values (?, ?, ?, 1)", "978" + System.nanoTime() % 10000000000L,
				"Payments", 2995);
	}

	private static long userId(long book) throws Exception {
		// The buyer is read from the book's single purchase row.
		return ((Number) row("select userid from book_purchase where bookid = ?", book)[0]).longValue();
	}

	private static Object[] row(String query, Object... params) throws Exception {
		List<Object[]> rows = query(query, params);
		// The query text is the failure message when the row count is not 1.
		assertEquals(query, 1, rows.size());
		return rows.get(0);
	}

	private static String join(Object[] row) {
		StringBuilder s = new StringBuilder();
		for (Object o : row) {
			// The separator goes only between values, and null prints as "null", as in
			// "false|null".
			s.append(s.length() == 0 ? "" : "|").append(o);
		}
		return s.toString();
	}
}
