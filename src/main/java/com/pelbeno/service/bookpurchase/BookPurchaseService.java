/*
 * Contract for buying a book through a hosted payment page or a stored payment token. Each call
 * answers with a JSONObject built from the key constants below.
 */
package com.pelbeno.service.bookpurchase;

import org.codehaus.jettison.json.JSONObject;

public interface BookPurchaseService {

    /**
     * The result code and message keys appear in every reply. The access code and payment URL keys
     * are optional.
     */
    public static final String JSON_KEY_RESULT_CODE = "resultCode";
    public static final String JSON_KEY_RESULT_MESSAGE = "resultMessage";
    public static final String JSON_KEY_PAYMENT_ACCESS_CODE = "paymentAccessCode";
    public static final String JSON_KEY_PAYMENT_URL = "paymentUrl";

    public JSONObject purchaseBookWithoutToken(Long userId, Long bookId, String firstName, String lastName,
            String address, String suburb, String state, String postcode);

    public JSONObject getBookPurchaseWithoutTokenResult(Long userId, String paymentAccessCode);

    public JSONObject purchaseBookWithToken(Long userId, Long bookId);
}
