/*
 * Implements book purchases on top of a payment service in two flows, recording each purchase
 * through BookPurchaseDao and replying with Jettison JSONObjects. In the hosted flow,
 * purchaseBookWithoutToken validates input, saves billing details and obtains a payment URL and
 * access code. getBookPurchaseWithoutTokenResult later takes that access code, records the outcome
 * and stores any returned card token on the user. purchaseBookWithToken charges the user's stored
 * token in one call. Every reply carries a result code and its message from mapResultMessage,
 * which covers both payment codes and the local codes 10 and 11.
 */
package com.pelbeno.service.bookpurchase;

import com.pelbeno.dao.BookPurchaseDao;
import com.pelbeno.model.Book;
import com.pelbeno.model.BookPurchase;
import com.pelbeno.model.User;
import com.pelbeno.service.payment.PaymentService;
import com.pelbeno.service.university.UniversityService;
import com.pelbeno.service.user.UserService;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * All four collaborators are required, so the Spring context fails to start if any of them has no
 * matching bean.
 */
@Service
public class LocalBookPurchaseServiceImpl implements BookPurchaseService {

    static final Logger log = LoggerFactory.getLogger(LocalBookPurchaseServiceImpl.class);

    @Autowired(required = true)
    protected UserService userService;

    @Autowired(required = true)
    protected PaymentService paymentService;

    @Autowired(required = true)
    protected UniversityService universityService;

    @Autowired(required = true)
    public BookPurchaseDao bookPurchaseDao;

    public BookPurchaseDao getBookPurchaseDao() {
        return bookPurchaseDao;
    }

    public void setBookPurchaseDao(BookPurchaseDao bookPurchaseDao) {
        this.bookPurchaseDao = bookPurchaseDao;
    }

    public UniversityService getUniversityService() {
        return universityService;
    }

    public void setUniversityService(UniversityService universityService) {
        this.universityService = universityService;
    }

    public PaymentService getPaymentService() {
        return paymentService;
    }

    public void setPaymentService(PaymentService paymentService) {
        this.paymentService = paymentService;
    }

    public UserService getUserService() {
        return userService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /**
     * Returns code 11 without touching storage when the book id is null or either name is blank.
     * It returns code 10 when the record is already purchased. Otherwise it returns the payment
     * service's code together with its access code and URL. Address fields are not checked.
     */
    @Override
    public JSONObject purchaseBookWithoutToken(Long userId, Long bookId, String customerFirstName,
            String customerLastName, String billingAddress, String billingSuburb, String billingState,
            String billingPostcode) {

        if (bookId != null
                && (customerFirstName != null && !customerFirstName.trim().isEmpty())
                && (customerLastName != null && !customerLastName.trim().isEmpty())) {

            // Fetched first so the purchased flag can stop a repeat payment; its id and invoice
            // number also key the payment request.
            BookPurchase bookPurchase = bookPurchaseDao.findOrCreateBookPurchase(userId, bookId);

            if (bookPurchase.getPurchased()) {
                return generateAlreadyPurchasedResult();
            }

            // Billing details are saved before the payment URL is requested, so they persist even
            // if the payment service reports an error.
            userService.updateBillingDetails(userId, customerFirstName, customerLastName, billingAddress,
                    billingSuburb, billingState, billingPostcode);

            String invoiceNumber = bookPurchase.getInvoiceNumber().toString();

            BookDetailsForInvoice invoiceDetails = this.getBookDetailsForInvoice(bookId, invoiceNumber);

            User user = userService.findUserById(userId);

            PaymentService.PaymentServiceResponse paymentResponse =
                    paymentService.generateSecurePaymentURL(bookPurchase.getId(), userId, user.getAuthEmail(),
                            customerFirstName, customerLastName, billingAddress, billingSuburb, billingState,
                            billingPostcode, user.getPaymentToken(), invoiceDetails.invoiceAmount,
                            invoiceNumber, invoiceDetails.invoiceDescription, invoiceDetails.invoiceReference);

            return generateJSONResult(paymentResponse.getResultCode(), paymentResponse.getAccessCode(),
                    paymentResponse.getPaymentUrl());
        } else {
            return generateInvalidPurchaseResult();
        }
    }

    /**
     * Records the outcome first, then looks up tokenised card details using the token from that
     * outcome. The reply holds only the code and message, never the access code or URL.
     */
    @Override
    public JSONObject getBookPurchaseWithoutTokenResult(Long userId, String paymentAccessCode) {
        BookPurchase bookPurchase = bookPurchaseDao.findBookPurchaseByPaymentAccessCode(userId, paymentAccessCode);

        PaymentService.PaymentServiceResponse response = paymentService.getPaymentResult(paymentAccessCode);

        // Called for every result code, failures included; the DAO receives the code together with
        // its mapped message.
        setBookPurchased(bookPurchase, response.getResultCode());

        PaymentService.PaymentServiceResponse cardDetailResponse =
                paymentService.getTokenisedCardDetails(paymentAccessCode, response.getPaymentToken());

        String paymentToken = cardDetailResponse.getPaymentToken();

        // Card details are written only when the lookup yields a token; otherwise no card update
        // is made.
        if (paymentToken != null) {
            userService.updateCardDetails(userId, paymentToken, cardDetailResponse.getCardNumber(),
                    cardDetailResponse.getCardName(), cardDetailResponse.getCardExpiryMonth(),
                    cardDetailResponse.getCardExpiryYear());
        }

        return generateJSONResult(response.getResultCode());
    }

    /**
     * Checks only that the book id is present and skips billing updates. It charges the stored
     * token and records the outcome at once. For example, an already purchased record returns code
     * 10 with "You have already purchased this book".
     */
    @Override
    public JSONObject purchaseBookWithToken(Long userId, Long bookId) {

        if (bookId == null) {
            return generateInvalidPurchaseResult();
        }

        BookPurchase bookPurchase = bookPurchaseDao.findOrCreateBookPurchase(userId, bookId);

        if (bookPurchase.getPurchased()) {
            return generateAlreadyPurchasedResult();
        }

        User user = userService.findUserById(userId);

        String invoiceNumber = bookPurchase.getInvoiceNumber().toString();

        BookDetailsForInvoice invoiceDetails = this.getBookDetailsForInvoice(bookId, invoiceNumber);

        PaymentService.PaymentServiceResponse response =
                paymentService.processTokenPayment(bookPurchase.getId(), user.getPaymentToken(),
                        invoiceDetails.invoiceAmount, invoiceNumber, invoiceDetails.invoiceDescription,
                        invoiceDetails.invoiceReference);

        setBookPurchased(bookPurchase, response.getResultCode());

        return generateJSONResult(response.getResultCode());
    }

    public BookPurchase findOrCreateBookPurchaseByUserAndBook(Long userId, Long bookId) {
        return bookPurchaseDao.findOrCreateBookPurchase(userId, bookId);
    }

    /**
     * The invoice number doubles as the reference. Example: a 13-character ISBN plus " - " uses 16
     * characters, so a 49-character title gives a 65-character description, which is cut to 63,
     * keeping 47 title characters.
     */
    private BookDetailsForInvoice getBookDetailsForInvoice(Long bookId, String invoiceNumber) {
        BookDetailsForInvoice details = new BookDetailsForInvoice();

        Book book = universityService.findBookById(bookId);

        String invoiceDescription = book.getIsbn();
        invoiceDescription = invoiceDescription.concat(" - ");
        invoiceDescription = invoiceDescription.concat(book.getTitle());

        /*
         * Descriptions longer than 64 characters are cut down to their first 63 characters.
         */
        if (invoiceDescription.length() > 64) {
            invoiceDescription = invoiceDescription.substring(0, 63);
        }

        // The price is passed on as its string form without any unit conversion.
        String bookPriceInCents = book.getPrice().toString();

        details.invoiceDescription = invoiceDescription;
        details.invoiceAmount = bookPriceInCents;
        details.invoiceReference = invoiceNumber;

        return details;
    }

    private void setBookPurchased(BookPurchase bookPurchase, String resultCode) {
        bookPurchaseDao.setAsPurchased(bookPurchase, resultCode, mapResultMessage(resultCode));
    }

    /**
     * Local codes 10 and 11 sit outside the payment codes 0 to 7 that mapResultMessage names
     * individually.
     */
    private JSONObject generateAlreadyPurchasedResult() {
        String resultCode = "10";
        return generateJSONResult(resultCode);
    }

    private JSONObject generateInvalidPurchaseResult() {
        String resultCode = "11";
        return generateJSONResult(resultCode);
    }

    private JSONObject generateJSONResult(String resultCode) {
        return generateJSONResult(resultCode, null, null);
    }

    /**
     * The code and message are always written; the access code and URL are added only when
     * non-blank. A JSONException is logged and rethrown as GEN_JSON_RESULT with its cause. The
     * single-argument overload always logs a null access code.
     */
    private JSONObject generateJSONResult(String resultCode, String accessCode, String paymentUrl) {

        JSONObject outputObject = new JSONObject();

        try {
            outputObject.put(JSON_KEY_RESULT_CODE, resultCode);
            outputObject.put(JSON_KEY_RESULT_MESSAGE, mapResultMessage(resultCode));

            if (accessCode != null && !accessCode.trim().isEmpty()) {
                outputObject.put(JSON_KEY_PAYMENT_ACCESS_CODE, accessCode);
            }

            if (paymentUrl != null && !paymentUrl.trim().isEmpty()) {
                outputObject.put(JSON_KEY_PAYMENT_URL, paymentUrl);
            }

            return outputObject;
        } catch (JSONException e) {
            String errMessage = new StringBuilder("Error generating bookpurchase JSON result for access code: ")
                .append(accessCode).toString();
            log.error(errMessage);
            throw new BookPurchaseServiceException("GEN_JSON_RESULT", errMessage, e);
        }
    }

    /**
     * Any code other than 0 to 7, 10 or 11, such as 8, gets the same generic text as code 1. A
     * null code makes the string switch throw NullPointerException.
     */
    private String mapResultMessage(String resultCode) {

        String message;

        switch(resultCode) {
            case "0":
                message = "Success";
                break;
            case "1":
                message = "An error occurred, please try again";
                break;
            case "2":
                message = "An error occurred, please try another card";
                break;
            case "3":
                message = "An error occurred, please check your card number";
                break;
            case "4":
                message = "An error occurred, please check your cvv";
                break;
            case "5":
                message = "An error occurred, please check your card name";
                break;
            case "6":
                message = "An error occurred, please check your card expiry date";
                break;
            case "7":
                message = "An error occurred, your card has expired";
                break;
            case "10":
                message = "You have already purchased this book";
                break;
            case "11":
                message = "Invalid purchase. Please check the details and try again";
                break;
            default:
                message = "An error occurred, please try again";
                break;
        }

        return message;
    }

    /**
     * Groups the three invoice strings for the payment calls. Because this is a non-static inner
     * class, each instance also holds a reference to the enclosing service.
     */
    private class BookDetailsForInvoice {
        String invoiceDescription;
        String invoiceAmount;
        String invoiceReference;
    }
}
