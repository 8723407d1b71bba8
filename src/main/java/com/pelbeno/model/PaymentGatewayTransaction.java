/*
 * Persists one payment gateway exchange for a book purchase. It keeps the raw request and response
 * payloads of either a transparent redirect or a token payment, together with the outcome and
 * fraud flags. Every payload column is nullable, so a row can be saved before the later payloads
 * exist and updated as each step completes. Several rows can point at the same purchase through
 * the many-to-one link.
 */
package com.pelbeno.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "payment_gateway_transaction")
public class PaymentGatewayTransaction extends AbstractPelbenoEntity {
	/**
	 * These values are meant for paymentType, but the column is a free string, so setPaymentType
	 * accepts them or any other text and nothing here checks it.
	 */
	public static final String PAYMENT_TYPE_TRANSPARENT_REDIRECT = "transparent redirect";
	public static final String PAYMENT_TYPE_TOKEN = "token payment";
	private static final long serialVersionUID = 1L;

	/**
	 * The database identity column assigns the id on insert, so it stays null on a new instance
	 * until the row is persisted and flushed.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	/**
	 * Eager fetch loads the owning purchase whenever a transaction is loaded, and many
	 * transactions may share one book_purchase_id.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "book_purchase_id")
	private BookPurchase bookPurchase;

	/**
	 * Holds one of the two type constants above, telling which group of payload columns applies to
	 * this row.
	 */
	@Column(name = "payment_type", nullable = true)
	private String paymentType;

	@Column(name = "transparent_redirect_payment_access_code", nullable = true)
	private String transparentRedirectPaymentAccessCode;

	// URL of the payment gateway form
	@Column(name = "transparent_redirect_payment_url", nullable = true)
	private String transparentRedirectPaymentUrl;

	// we send this to the payment gateway API requesting
	// the accessCode
	@Lob
	@Column(name = "transparent_redirect_access_code_request", nullable = true)
	private String transparentRedirectAccessCodeRequest;

	// We receive this from the payment gateway with the accessCode
	@Lob
	@Column(name = "transparent_redirect_access_code_response", nullable = true)
	private String transparentRedirectAccessCodeResponse;

	// user transaction details
	@Lob
	@Column(name = "transparent_redirect_result_response", nullable = true)
	private String transparentRedirectResultResponse;

	// we send this during the token payment
	@Lob
	@Column(name = "token_payment_request", nullable = true)
	private String tokenPaymentRequest;
	// we receive this during the token payment
	@Lob
	@Column(name = "token_payment_response", nullable = true)
	private String tokenPaymentResponse;
	
	// TRUE once the payment has succeeded
	@Column(name = "payment_successful", nullable = false)
	private Boolean paymentSuccessful = false;
	
	// TRUE when the payment is suspected to be fraudulent
	@Column (name = "potential_fraud_detected", nullable = false)
	private Boolean potentialFraudDetected = false;

	
	public Boolean getPaymentSuccessful() {
		return paymentSuccessful;
	}
	/**
	 * Both flags map to non-nullable columns and start as false, so a fresh row records an unpaid,
	 * unflagged attempt, and a null passed to either setter cannot be stored in its column.
	 */
	public void setPaymentSuccessful(Boolean paymentSuccessful) {
		this.paymentSuccessful = paymentSuccessful;
	}
	public Boolean getPotentialFraudDetected() {
		return potentialFraudDetected;
	}
	public void setPotentialFraudDetected(Boolean potentialFraudDetected) {
		this.potentialFraudDetected = potentialFraudDetected;
	}
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public BookPurchase getBookPurchase() {
		return bookPurchase;
	}

	public void setBookPurchase(BookPurchase bookPurchase) {
		this.bookPurchase = bookPurchase;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	/**
	 * The access code, URL and three transparent redirect payloads belong to the redirect flow,
	 * while the two token columns belong to the token flow.
	 */
	public String getTransparentRedirectPaymentAccessCode() {
		return transparentRedirectPaymentAccessCode;
	}

	public void setTransparentRedirectPaymentAccessCode(String transparentRedirectPaymentAccessCode) {
		this.transparentRedirectPaymentAccessCode = transparentRedirectPaymentAccessCode;
	}

	public String getTransparentRedirectPaymentUrl() {
		return transparentRedirectPaymentUrl;
	}

	public void setTransparentRedirectPaymentUrl(String transparentRedirectPaymentUrl) {
		this.transparentRedirectPaymentUrl = transparentRedirectPaymentUrl;
	}

	public String getTransparentRedirectAccessCodeRequest() {
		return transparentRedirectAccessCodeRequest;
	}

	public void setTransparentRedirectAccessCodeRequest(String transparentRedirectAccessCodeRequest) {
		this.transparentRedirectAccessCodeRequest = transparentRedirectAccessCodeRequest;
	}

	public String getTransparentRedirectAccessCodeResponse() {
		return transparentRedirectAccessCodeResponse;
	}

	public void setTransparentRedirectAccessCodeResponse(String transparentRedirectAccessCodeResponse) {
		this.transparentRedirectAccessCodeResponse = transparentRedirectAccessCodeResponse;
	}

	public String getTransparentRedirectResultResponse() {
		return transparentRedirectResultResponse;
	}

	public void setTransparentRedirectResultResponse(String transparentRedirectResultResponse) {
		this.transparentRedirectResultResponse = transparentRedirectResultResponse;
	}

	public String getTokenPaymentRequest() {
		return tokenPaymentRequest;
	}

	public void setTokenPaymentRequest(String tokenPaymentRequest) {
		this.tokenPaymentRequest = tokenPaymentRequest;
	}

	public String getTokenPaymentResponse() {
		return tokenPaymentResponse;
	}

	public void setTokenPaymentResponse(String tokenPaymentResponse) {
		this.tokenPaymentResponse = tokenPaymentResponse;
	}	
}
