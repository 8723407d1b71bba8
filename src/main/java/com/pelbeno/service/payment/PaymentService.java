package com.pelbeno.service.payment;

/**
 * Payments through a payment gateway.
 */
public interface PaymentService {

	/** Requests an access code and the URL of the gateway's secure payment form for the purchase. */
	PaymentServiceResponse generateSecurePaymentURL(Long bookPurchaseId, Long userId, String customerEmail, String customerFirstName,
			String customerLastName, String billingAddress, String billingSuburb, String billingState, String billingPostcode,
			String customerPaymentToken, String totalAmount, String invoiceNumber, String invoiceDescription, String invoiceReference);

	/** Reads the result of the payment made with the given access code. */
	PaymentServiceResponse getPaymentResult(String ewayAccessCode);

	/** Charges the purchase to the user's stored payment token. */
	PaymentServiceResponse processTokenPayment(Long bookPurchaseId, String userPaymentToken, String totalAmount,
			String invoiceNumber, String invoiceDescription, String invoiceReference);

	/** Reads the card details stored with the payment token. */
	PaymentServiceResponse getTokenisedCardDetails(String accessCode, String paymentToken);

	/**
	 * The result of a payment gateway call. resultCode "0" means success.
	 */
	public static class PaymentServiceResponse {
		// set directly by the implementations in this package
		String resultCode;
		String accessCode;
		String paymentUrl;

		private String paymentToken;
		private String cardNumber;
		private String cardName;
		private String cardExpiryMonth;
		private String cardExpiryYear;
		private Boolean successfulPayment;
		private Boolean potentialFraud;

		public String getResultCode() {
			return resultCode;
		}
		public void setResultCode(String resultCode) {
			this.resultCode = resultCode;
		}
		public String getAccessCode() {
			return accessCode;
		}
		public void setAccessCode(String accessCode) {
			this.accessCode = accessCode;
		}
		public String getPaymentUrl() {
			return paymentUrl;
		}
		public void setPaymentUrl(String paymentUrl) {
			this.paymentUrl = paymentUrl;
		}
		public String getPaymentToken() {
			return paymentToken;
		}
		public void setPaymentToken(String paymentToken) {
			this.paymentToken = paymentToken;
		}
		public String getCardNumber() {
			return cardNumber;
		}
		public void setCardNumber(String cardNumber) {
			this.cardNumber = cardNumber;
		}
		public String getCardName() {
			return cardName;
		}
		public void setCardName(String cardName) {
			this.cardName = cardName;
		}
		public String getCardExpiryMonth() {
			return cardExpiryMonth;
		}
		public void setCardExpiryMonth(String cardExpiryMonth) {
			this.cardExpiryMonth = cardExpiryMonth;
		}
		public String getCardExpiryYear() {
			return cardExpiryYear;
		}
		public void setCardExpiryYear(String cardExpiryYear) {
			this.cardExpiryYear = cardExpiryYear;
		}
		public Boolean getSuccessfulPayment() {
			return successfulPayment;
		}
		public void setSuccessfulPayment(Boolean successfulPayment) {
			this.successfulPayment = successfulPayment;
		}
		public Boolean getPotentialFraud() {
			return potentialFraud;
		}
		public void setPotentialFraud(Boolean potentialFraud) {
			this.potentialFraud = potentialFraud;
		}
	}
}
