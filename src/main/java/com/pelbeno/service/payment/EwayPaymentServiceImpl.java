/*
 * Calls a card payment gateway's REST API through Jersey clients, sending the API key and password
 * as HTTP basic auth and optionally going through a proxy, and records each exchange through
 * BookPurchaseDao. generateSecurePaymentURL posts customer and invoice JSON to the access code
 * endpoint and stores the returned access code and form URL. getPaymentResult later fetches the
 * outcome by that code and updates the same record. processTokenPayment charges a saved token in
 * one POST and stores its own record, while getTokenisedCardDetails resends a stored request with
 * a token to read card fields. Private parse methods map gateway codes to a
 * PaymentServiceResponse, and HTTP and JSON failures become PaymentServiceException.
 */
package com.pelbeno.service.payment;

import com.pelbeno.dao.BookPurchaseDao;
import com.pelbeno.model.PaymentGatewayTransaction;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.config.DefaultApacheHttpClientConfig;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class EwayPaymentServiceImpl implements PaymentService {
	static final Logger log = LoggerFactory.getLogger(EwayPaymentServiceImpl.class);
	
	/**
	 * callAccessCodeService posts here for both generateSecurePaymentURL and
	 * getTokenisedCardDetails.
	 */
	@Value("${access_code_service_endpoint}")
    private String AccessCodeServiceEndpoint;
	
	/**
	 * Base URL for getPaymentResult, which appends the access code as a path segment.
	 */
	@Value("${transaction_status_service_endpoint}")
    private String TransactionStatusServiceEndpoint;
    
    @Value("${token_payment_service_endpoint}")
    private String TokenPaymentServiceEndpoint;

	/**
	 * Used as the basic-auth user name on every request, with ewayPassword as its password.
	 */
	@Value("${eway_api_key}")
    private String ewayApiKey;
    
	@Value("${eway_api_password}")
    private String ewayPassword;
    
    /**
     * Sent as RedirectUrl in every request built here, including token payments.
     */
    @Value("${redirect_url}")
    private String redirectUrl;
    
    /**
     * Unboxed in each request path, so the property must resolve to true or false. When it is
     * true, httpProxyHost and httpProxyPort form the proxy URI.
     */
    @Value("${http.proxy.enabled}")
    protected Boolean httpProxyEnabled;

	@Value("${http.proxy.host}")
    protected String httpProxyHost;
    
    @Value("${http.proxy.port}")
    protected Integer httpProxyPort;
    
    /**
     * Receives the request and response JSON of each gateway exchange, so outcomes can be looked
     * up later by access code.
     */
    @Autowired(required=true)
    public BookPurchaseDao bookPurchaseDao;

	/**
	 * @return the bookPurchaseDao
	 */
	public BookPurchaseDao getBookPurchaseDao() {
		return bookPurchaseDao;
	}



	/**
	 * @param bookPurchaseDao the bookPurchaseDao to set
	 */
	public void setBookPurchaseDao(BookPurchaseDao bookPurchaseDao) {
		this.bookPurchaseDao = bookPurchaseDao;
	}
	
	/**
	 * @return the accessCodeServiceEndpoint
	 */
	public String getAccessCodeServiceEndpoint() {
		return AccessCodeServiceEndpoint;
	}



	/**
	 * @param accessCodeServiceEndpoint the accessCodeServiceEndpoint to set
	 */
	public void setAccessCodeServiceEndpoint(String accessCodeServiceEndpoint) {
		AccessCodeServiceEndpoint = accessCodeServiceEndpoint;
	}



	/**
	 * @return the transactionStatusServiceEndpoint
	 */
	public String getTransactionStatusServiceEndpoint() {
		return TransactionStatusServiceEndpoint;
	}



	/**
	 * @param transactionStatusServiceEndpoint the transactionStatusServiceEndpoint to set
	 */
	public void setTransactionStatusServiceEndpoint(
			String transactionStatusServiceEndpoint) {
		TransactionStatusServiceEndpoint = transactionStatusServiceEndpoint;
	}



	/**
	 * @return the tokenPaymentServiceEndpoint
	 */
	public String getTokenPaymentServiceEndpoint() {
		return TokenPaymentServiceEndpoint;
	}



	/**
	 * @param tokenPaymentServiceEndpoint the tokenPaymentServiceEndpoint to set
	 */
	public void setTokenPaymentServiceEndpoint(
			String tokenPaymentServiceEndpoint) {
		TokenPaymentServiceEndpoint = tokenPaymentServiceEndpoint;
	}



	/**
	 * @return the ewayApiKey
	 */
	public String getEwayApiKey() {
		return ewayApiKey;
	}



	/**
	 * @param ewayApiKey the ewayApiKey to set
	 */
	public void setEwayApiKey(String ewayApiKey) {
		this.ewayApiKey = ewayApiKey;
	}



	/**
	 * @return the ewayPassword
	 */
	public String getEwayPassword() {
		return ewayPassword;
	}



	/**
	 * @param ewayPassword the ewayPassword to set
	 */
	public void setEwayPassword(String ewayPassword) {
		this.ewayPassword = ewayPassword;
	}
	
	/**
	 * @return the redirectUrl
	 */
	public String getRedirectUrl() {
		return redirectUrl;
	}



	/**
	 * @param redirectUrl the redirectUrl to set
	 */
	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}



	/* (non-Javadoc)
	 * @see com.pelbeno.service.payment.PaymentService#generateSecurePaymentURL(java.lang.Long, java.lang.Long, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public PaymentServiceResponse generateSecurePaymentURL(Long bookPurchaseId, Long userId, String customerEmail, String customerFirstName, 
			String customerLastName, String billingAddress, String billingSuburb, String billingState, String billingPostcode, 
			String customerPaymentToken, String totalAmount, String invoiceNumber, String invoiceDescription, String invoiceReference)
	{
        //Build up our JSON object that we will post to eWAY
        JSONObject accessCodeRequestJsonObject = new JSONObject();
        try {
	        accessCodeRequestJsonObject.put("RedirectUrl", redirectUrl);
	        // Sends method TokenPayment with type Purchase. processTokenPayment uses the same
	        // method with type Recurring and a customer that carries only the token.
	        accessCodeRequestJsonObject.put("Method", "TokenPayment");
	        accessCodeRequestJsonObject.put("TransactionType", "Purchase");
	
	        JSONObject customerObject = new JSONObject();
	        customerObject.put("Reference", userId);
	        customerObject.put("Email", customerEmail);
	        customerObject.put("FirstName", customerFirstName);
	        customerObject.put("LastName", customerLastName);
	        customerObject.put("Street1", billingAddress);
	        customerObject.put("City", billingSuburb);
	        customerObject.put("State", billingState);
	        customerObject.put("PostalCode", billingPostcode);
	        // Country is fixed to "au" for every customer this method sends.
	        customerObject.put("Country", "au");
	        customerObject.put("TokenCustomerId", customerPaymentToken);
	        accessCodeRequestJsonObject.put("Customer", customerObject);

	        JSONObject paymentObject = new JSONObject();
	        // Amount and invoice fields are sent as the strings given; nothing here converts or
	        // checks them.
	        paymentObject.put("TotalAmount", totalAmount);
	        paymentObject.put("InvoiceNumber", invoiceNumber);
	        paymentObject.put("InvoiceDescription", invoiceDescription);
	        paymentObject.put("InvoiceReference", invoiceReference);
	
	        accessCodeRequestJsonObject.put("Payment", paymentObject);
        }
        catch (JSONException e) {
			// A failure here stops the call before any request is sent or stored.
			StringBuilder errMessage = new StringBuilder("Error constructing Access code JSON request payload for bookpurchaseid: ").append(bookPurchaseId);
			log.error(errMessage.toString());
			throw new PaymentServiceException("GEN_SECURE_PAY_URL", errMessage.toString(), e);
		}
        
        // A non-200 answer throws GEN_SECURE_PAY_URL inside callAccessCodeService, before anything
        // is stored.
        ClientResponse clientResponse = callAccessCodeService(accessCodeRequestJsonObject, "GEN_SECURE_PAY_URL", "Generate Secure Payment Url", new StringBuilder(" for bookpurchaseid: ").append(bookPurchaseId).toString());
		
		JSONObject result = null;
		String accessCode = null;
		String paymentUrl = null;
		try {
			// Both AccessCode and FormActionURL must be present, since get throws on a missing
			// key; in that case nothing is stored either.
			result = new JSONObject(clientResponse.getEntity(String.class));
			accessCode = result.get("AccessCode").toString();
			paymentUrl = result.get("FormActionURL").toString();
		} 
		catch (JSONException e) {
			StringBuilder errMessage = new StringBuilder("Error parsing access code JSON repsonse for bookpurchaseid: ").append(bookPurchaseId);
			log.error(errMessage.toString());
			throw new PaymentServiceException("GEN_SECURE_PAY_URL", errMessage.toString(), e);
		}
		
        //store return data
        bookPurchaseDao.createTransparentRedirectPaymentGatewayTransaction(bookPurchaseId, accessCode, paymentUrl, accessCodeRequestJsonObject.toString(), result.toString());
        // The record is written before Errors is examined, so a request the gateway answered with
        // errors is still stored with its access code. The result code then comes from
        // parseResultFromErrors.
        PaymentServiceResponse response = parseResultFromErrors(result);
        // Set after the parse because parseResultFromErrors returns a fresh response object.
        response.accessCode = accessCode;
        response.paymentUrl = paymentUrl;
        return response;
    }
	
	/* (non-Javadoc)
	 * @see com.pelbeno.service.payment.PaymentService#getPaymentResult(java.lang.String)
	 */
	@Override
	public PaymentServiceResponse getPaymentResult(String ewayAccessCode)
	{
        //Create an HTTP REST client via Jersey.
		DefaultApacheHttpClientConfig clientConfig = new DefaultApacheHttpClientConfig();
		if(httpProxyEnabled){
			clientConfig.getProperties().put(DefaultApacheHttpClientConfig.PROPERTY_PROXY_URI, String.format("http://%s:%d/", httpProxyHost, httpProxyPort));
		}
		// A new client is built on every call; nothing is cached between requests.
		Client client = ApacheHttpClient.create(clientConfig);
        client.addFilter(new HTTPBasicAuthFilter(ewayApiKey, ewayPassword));
        WebResource webResource = client.resource(TransactionStatusServiceEndpoint);

        // A GET of the status endpoint with the access code as a path segment; for example, base
        // .../Transaction and code AB12 request .../Transaction/AB12.
        ClientResponse clientResponse = webResource
        .path(ewayAccessCode)
    	.accept("application/json")
        .get(ClientResponse.class);

        // Only 200 counts as success. The response is closed before throwing so that its
        // connection is released.
        if (clientResponse.getStatus() != 200) {
			StringBuilder errMessage = new StringBuilder("Get Payment Result - Received HTTP error code: ").append(clientResponse.getStatus()).append(" for payment access code: ").append(ewayAccessCode);
			log.error(errMessage.toString());
			clientResponse.close();
			throw new PaymentServiceException("GET_PAY_RESULT", errMessage.toString());
        }

        JSONObject result = null;
        PaymentServiceResponse response = new PaymentServiceResponse();
    	try {
	        // ResponseMessage sets the result code and flags. A missing ResponseMessage throws
	        // JSON_REPONSE_PARSE from the helper, which this catch does not intercept.
	        // TokenCustomerID (capital D, unlike the request key) must also be present.
	        result = new JSONObject( clientResponse.getEntity(String.class));
	        response = parseResultFromResponseMessage(result);
	        response.setPaymentToken(result.get("TokenCustomerID").toString());
	
    	} 
		catch (JSONException e) {
			StringBuilder errMessage = new StringBuilder("Error parsing JSON repsonse from payment result service for payment access code: ").append(ewayAccessCode);
			log.error(errMessage.toString());
			throw new PaymentServiceException("GET_PAY_RESULT", errMessage.toString(), e);
		}
        
        // Reached only when parsing succeeded. The record stored by generateSecurePaymentURL,
        // keyed by access code, gets the raw response plus the success and fraud flags.
        bookPurchaseDao.updateTransparentRedirectPaymentGatewayTransaction(ewayAccessCode, result.toString(), response.getSuccessfulPayment(), response.getPotentialFraud());
        return response;
    }
	
	/* (non-Javadoc)
	 * @see com.pelbeno.service.payment.PaymentService#processTokenPayment(java.lang.Long, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public PaymentServiceResponse processTokenPayment(Long bookPurchaseId, String userPaymentToken, String totalAmount,
			String invoiceNumber, String invoiceDescription, String invoiceReference)
	{
        // Unlike generateSecurePaymentURL, only the token identifies the customer; no name or
        // address is sent.
        JSONObject tokenPaymentRequestJsonObject = new JSONObject();
        try {
	        tokenPaymentRequestJsonObject.put("RedirectUrl", redirectUrl);
	        tokenPaymentRequestJsonObject.put("Method", "TokenPayment");
			tokenPaymentRequestJsonObject.put("TransactionType", "Recurring");
			
	        JSONObject customerObject = new JSONObject();
	        customerObject.put("TokenCustomerId", userPaymentToken);
	        tokenPaymentRequestJsonObject.put("Customer", customerObject);
			
	        JSONObject paymentObject = new JSONObject();
	        paymentObject.put("TotalAmount", totalAmount);
	        paymentObject.put("InvoiceNumber", invoiceNumber);
	        paymentObject.put("InvoiceDescription", invoiceDescription);
            paymentObject.put("InvoiceReference", invoiceReference);
            tokenPaymentRequestJsonObject.put("Payment", paymentObject);
        }
        catch (JSONException e) {
			StringBuilder errMessage = new StringBuilder("Error constructing Token Payment JSON request payload for bookpurchaseid: ").append(bookPurchaseId);
			log.error(errMessage.toString());
			throw new PaymentServiceException("PROC_TOKEN_PAY", errMessage.toString(), e);
		}
		
        //Create an HTTP REST client via Jersey.
		DefaultApacheHttpClientConfig clientConfig = new DefaultApacheHttpClientConfig();
		if(httpProxyEnabled){
			clientConfig.getProperties().put(DefaultApacheHttpClientConfig.PROPERTY_PROXY_URI, String.format("http://%s:%d/", httpProxyHost, httpProxyPort));
		}
		Client client = ApacheHttpClient.create(clientConfig);
        client.addFilter(new HTTPBasicAuthFilter(ewayApiKey, ewayPassword));
        WebResource webResource = client.resource(TokenPaymentServiceEndpoint);

        // A single POST to the token payment endpoint. There is no access code or redirect step,
        // so the outcome is read from this response.
        ClientResponse clientResponse = webResource
        .accept("application/json")
		.type("application/json")
		.post(ClientResponse.class, tokenPaymentRequestJsonObject.toString());

        // Same status rule as getPaymentResult; a failed call stores nothing.
        if (clientResponse.getStatus() != 200) {
        	StringBuilder errMessage = new StringBuilder("Process Token Payment - Received HTTP error code:  ").append(clientResponse.getStatus()).append(" for bookpurchaseid: ").append(bookPurchaseId);
			log.error(errMessage.toString());
			clientResponse.close();
			throw new PaymentServiceException("PROC_TOKEN_PAY", errMessage.toString());
        }

		JSONObject result = null;
		try {
			result = new JSONObject(clientResponse.getEntity(String.class));
		}
		catch (JSONException e) {
			StringBuilder errMessage = new StringBuilder("Error parsing JSON repsonse from token payment service for bookpurchaseid: ").append(bookPurchaseId);
			log.error(errMessage.toString());
			throw new PaymentServiceException("PROC_TOKEN_PAY", errMessage.toString(), e);
		}      
		// A missing ResponseMessage throws JSON_REPONSE_PARSE here, before the DAO call, so such a
		// response is not stored.
		PaymentServiceResponse response = parseResultFromResponseMessage(result);

        //store return data
        bookPurchaseDao.createTokenPaymentGatewayTransaction(bookPurchaseId, tokenPaymentRequestJsonObject.toString(), result.toString(), response.getSuccessfulPayment(), response.getPotentialFraud());
        // Returns the mapped result code and flags; no token or card fields are set on this
        // response.
        return response;
    }
	
	/* (non-Javadoc)
	 * @see com.pelbeno.service.payment.PaymentService#getTokenisedCardDetails(java.lang.String, java.lang.String)
	 */
	@Override
	public PaymentServiceResponse getTokenisedCardDetails(String accessCode, String paymentToken)
	{
		//grab request data from dao
		PaymentGatewayTransaction accessCodeTransaction = bookPurchaseDao.findTransparentRedirectPaymentGatewayTransaction(accessCode);
		// The access code must name a transaction stored by generateSecurePaymentURL, whose
		// original request JSON is reused.
		String accessCodeRequest = accessCodeTransaction.getTransparentRedirectAccessCodeRequest();
		
		JSONObject requestJSON = new JSONObject();
		PaymentServiceResponse response = new PaymentServiceResponse();
		try {
			requestJSON = new JSONObject(accessCodeRequest);
			JSONObject requestCustomer = (JSONObject) requestJSON.get("Customer");
			// Only Customer.TokenCustomerId is replaced; the rest of the stored request, Payment
			// included, is posted again unchanged.
			requestCustomer.put("TokenCustomerId", paymentToken);
			
			// A non-200 answer throws GET_TOKEN_CARD_DET from the helper, while JSON problems
			// below throw PROCESS_TOKEN_PAYMENT instead.
			ClientResponse clientResponse = callAccessCodeService(requestJSON, "GET_TOKEN_CARD_DET", "Get Tokenised Card details", new StringBuilder(" for access code: ").append(accessCode).append(" and payment token: ").append(paymentToken).toString());
				
	        // The card fields are read from the response's Customer object. Nothing from this
	        // exchange is written through the DAO, and resultCode and the flags are not set.
	        JSONObject result = new JSONObject( clientResponse.getEntity(String.class));
	        JSONObject customer = (JSONObject) result.get("Customer");
	        response.setPaymentToken(customer.get("TokenCustomerID").toString());
	        response.setCardNumber(customer.get("CardNumber").toString());
	        response.setCardName(customer.get("CardName").toString());
            response.setCardExpiryMonth(customer.get("CardExpiryMonth").toString());
            response.setCardExpiryYear(customer.get("CardExpiryYear").toString());
	        return response;
		}
		catch (JSONException e) {
			StringBuilder errMessage = new StringBuilder("Get Tokenised Card details - Error parsing JSON for payment access code: ").append(accessCode).append(" and payment token: ").append(paymentToken);
			log.error(errMessage.toString());
			throw new PaymentServiceException("PROCESS_TOKEN_PAYMENT", errMessage.toString(), e);
		}
	}
	
	/**
	 * Posts the request to the access code service; throws a PaymentServiceException
	 * carrying errorCode if the service does not answer with HTTP 200.
	 */
    private ClientResponse callAccessCodeService(JSONObject requestObject, String errorCode, String errorMethod, String errorSuffix) {
		//Create an HTTP REST client via Jersey.
		DefaultApacheHttpClientConfig clientConfig = new DefaultApacheHttpClientConfig();
		if(httpProxyEnabled){
			clientConfig.getProperties().put(DefaultApacheHttpClientConfig.PROPERTY_PROXY_URI, String.format("http://%s:%d/", httpProxyHost, httpProxyPort));
		}
		Client client = ApacheHttpClient.create(clientConfig);
        client.addFilter(new HTTPBasicAuthFilter(ewayApiKey, ewayPassword));
        WebResource webResource = client.resource(AccessCodeServiceEndpoint);

        ClientResponse clientResponse = webResource
			.accept("application/json")
			.type("application/json")
			.post(ClientResponse.class, requestObject.toString());

        if (clientResponse.getStatus() != 200) {
        	// errorMethod and errorSuffix only shape the message, for example "Generate Secure
        	// Payment Url - Received HTTP error code: 500 for bookpurchaseid: 42".
        	StringBuilder errMessage = new StringBuilder(String.valueOf(errorMethod)).append(" - Received HTTP error code: ").append(clientResponse.getStatus()).append(errorSuffix);
			log.error(errMessage.toString());
			clientResponse.close();
			throw new PaymentServiceException(errorCode, errMessage.toString());
		}
		// The response is returned unread; each caller consumes it with getEntity(String.class).
		return clientResponse;
    }
	
	/**
	 * Unlike parseResultFromErrors, a missing ResponseMessage is an error here. A JSON null reads
	 * as the text "null", which matches no code and gives "1".
	 */
	private PaymentServiceResponse parseResultFromResponseMessage(JSONObject result) {
        String responseMessage = "";
		try {
			responseMessage = result.get("ResponseMessage").toString();
		} catch (JSONException e) {
			StringBuilder errMessage = new StringBuilder("Error parsing ResponseMessage node from JSON response: ").append(result.toString());
			log.error(errMessage.toString());
			throw new PaymentServiceException("JSON_REPONSE_PARSE", errMessage.toString(), e);
		}
        
        return parseEwayResponseMessageText(responseMessage);
	}



	/**
	 * Errors is optional: when it is absent the JSONException is swallowed and errors stays "",
	 * and a JSON null reads as "null". Both cases give resultCode "0".
	 */
	private PaymentServiceResponse parseResultFromErrors(JSONObject result) {
        String errors = "";
        try {
			errors = result.get("Errors").toString();
		} catch (JSONException e) {
		}
        
        PaymentServiceResponse response = new PaymentServiceResponse();
        response.resultCode = "1";
        if(errors != null && !errors.isEmpty() && !errors.equals("null")){
        	// Pieces are mapped in turn without trimming. The first piece giving "0" wins;
        	// otherwise the last piece's response is kept. For example, "V6021,D4414" maps to "5"
        	// and then "3", so the result is "3".
        	String [] errorArray = errors.split(",");
        	for(String responseMessage : errorArray){
        		response = parseEwayResponseMessageText(responseMessage);
        		if("0".equals(response.resultCode)){
		        	break;
		        }
        	}
        }
        else{
        	// Only resultCode is set here; the success and fraud flags stay as the new response
        	// object has them.
        	response.resultCode = "0";
        }
        return response;
	}
	
	/**
	 * The default "1" covers codes that match none of the rules below.
	 */
	private PaymentServiceResponse parseEwayResponseMessageText(String responseMessage){
		String resultCode = "1";
		Boolean potentialFraud = false;
		Boolean success = false;
		
		// The pattern needs at least two characters: "A2000" gives "0" with success, while a lone
		// "A" matches nothing and stays "1".
		if (responseMessage.matches("^[A]{1}+.+")) { // Transaction approved.  Starts with 'A'
            resultCode = "0";
            success = true;
        }
        else if(responseMessage.matches("^[F]{1}+.+")){
        	resultCode = "0";
        	potentialFraud = true;
        	success = true;
        }
        else if (responseMessage.equals("D4414") || responseMessage.equals("V6022") || responseMessage.equals("V6110")) {
            resultCode = "3";
        }
        else if (responseMessage.equals("D4482") || responseMessage.equals("V6023") || responseMessage.equals("V6106")) {
            resultCode = "4";
        }
        else if (responseMessage.equals("V6021") || responseMessage.equals("V6100")) {
            resultCode = "5";
        }
        else if (responseMessage.equals("V6033") || responseMessage.equals("V6101") || responseMessage.equals("V6102")) {
            resultCode = "6";
        }
        else if (responseMessage.equals("D4454")) {
            resultCode = "7";
        }
        else if (responseMessage.matches("^[D]{1}+.+")) { // Starts with 'D'
            resultCode = "2";
        }
        // Any code left unmatched, such as an unlisted V code, keeps "1" with both flags false.
        PaymentServiceResponse response = new PaymentServiceResponse();
        response.setResultCode(resultCode);
        response.setPotentialFraud(potentialFraud);
        response.setSuccessfulPayment(success);
		return response;
	}
}
