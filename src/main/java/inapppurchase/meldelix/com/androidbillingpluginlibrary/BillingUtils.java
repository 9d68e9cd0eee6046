/*
 * Shared constants and static helpers for the billing plugin: numeric response and error codes,
 * JSON key names, and the callback identifiers that tag each message sent to the native layer. The
 * constructor splits one pipe-delimited string into eight callback names, which the listener reads
 * when it reports results. The static helpers check a purchase's RSA signature against a Base64
 * public key, flatten the billing library's product descriptions into JSONObjects that share one
 * key layout, and compare a Play Store version string against a fixed 26.3 threshold.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Utilities for In-App Billing
 *
 */
public class BillingUtils {
    private static final String LOG_TAG = "GooglePlayBillingUtils";

    /**
     * Response from the IAB
     */
    public static final int BILLING_RESPONSE_RESULT_OK =                    0 ;

    /**
     * These values match the billing library's BillingResponseCode numbers, for example 2 for
     * service unavailable, 12 for network error and -1 for a disconnected service. A raw code from
     * a BillingResult can therefore be compared with them directly. They are declared out of
     * numeric order.
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED =         1 ;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE =   3 ;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE =      4 ;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR =       5 ;
    public static final int BILLING_RESPONSE_RESULT_ERROR =                 6 ;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED =   7 ;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED =       8 ;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE =   2 ;
    public static final int BILLING_RESPONSE_RESULT_NETWORK_ERROR =        12 ;
    public static final int BILLING_RESPONSE_FEATURE_NOT_SUPPORTED =       -2 ;
    public static final int BILLING_RESPONSE_SERVICE_DISCONNECTED =        -1 ;

    /**
     * Keys
     */
    static final String KEY_RESPONSE_CODE =          "RESPONSE_CODE";
    /**
     * Key names for payload maps and JSON objects. The product converters below write KEY_TITLE,
     * KEY_DESCRIPTION and KEY_PRICE, while the listener writes KEY_RESPONSE_CODE, KEY_REQUEST_ID,
     * KEY_TOKEN and KEY_RESULT_CODE.
     */
    static final String KEY_PRODUCTS =               "products";
    static final String KEY_PRODUCT_ID =             "product_id";
    static final String KEY_TITLE =                  "title";
    static final String KEY_DESCRIPTION =            "description";
    static final String KEY_PRODUCT_TYPE =           "product_type";
    static final String KEY_PRICE =                  "price";
    static final String KEY_MARKET_PLACE =           "market_place";
    static final String KEY_SM_ICON_URL =            "sm_icon_url";
    static final String KEY_USER_ID =                "user_id";
    static final String KEY_SANDBOX_MODE =			 "sandbox_mode";

    static final String KEY_DEVELOPER_PAYLOAD =      "developer_payload";

    /**
     * Other Keys
     */
    static final String KEY_RECEIPT_ID =             "receipt_id";
    static final String KEY_PURCHASE_DATE =          "purchase_date";
    static final String KEY_REQUEST_ID =             "request_id";

    static final String KEY_TOKEN =                   "token";
    // result code
    static final String KEY_RESULT_CODE =             "RESULT_CODE";

    static final String KEY_RESET =                   "reset";
    static final String KEY_NO_TRANSACTION =          "no_transaction";

    static final String KEY_FULFILLMENT_RESULT =      "fulfillment_result";

    /**
     * These keys follow the spelling of the billing library's own product fields, so both
     * converters emit productId and type rather than the product_id and product_type keys above.
     */
    static final String KEY_GOOGLE_PRODUCT_ID =       "productId";
    static final String KEY_GOOGLE_PRODUCT_TYPE =     "type";

    // Client Receipt Data
    static final String KEY_ITEM_TYPE =               "itemType";

    /**
     * Error Codes
     */
     static final int UNEXPECTED_EXCEPTION         = 10000;
     /**
      * Plugin error codes fill 10000 to 10015 with sixteen distinct values declared out of order.
      * The range lies above every billing response value, so the two kinds never collide in an
      * errorCode field.
      */
     static final int JSON_EXCEPTION               = 10002;
     static final int REMOTE_EXCEPTION             = 10001;
     static final int INVALID_SIGNATURE            = 10004;
     static final int BIND_SERVICE_FAILED          = 10005;
     static final int QUERY_SERVICE_FAILED         = 10006;
     static final int PRODUCT_DATA_RESPONSE_FAILED = 10007;
     static final int PURCHASE_RESPONSE_FAILED     = 10008;
     static final int PURCHASE_UPDATES_RESPONSE_FAILED = 10009;
     static final int NULL_INAPP_BILLING_SERVICE	  = 10010;
     static final int BILLING_SERVICE_DISCONNECTED = 10011;
     static final int BILLING_SERVICE_RECONNECTED = 10012;
     static final int BILLING_SERVICE_CONNECTED = 10013;
     static final int BILLING_NOT_SUPPORTED	 	= 10003;
     static final int USER_DATA_RESPONSE_FAILED	= 10014;
     static final int GOOGLE_PLAY_STORE_TOO_OLD = 10015;

     // -1 is used to represent the default Google Play Billing Service System State
     static final int GOOGLEPLAY_BILLING_SERVICE_NOT_INITIALIZED = -1;

     /**
      *  Response Error/Exception Messages
      */
     static final String ERROR_BIND_SERVICE = "Failed to bind service";
     static final String ERROR_PARSING_PAYLOAD = "An error occurred when parsing payload. Payload=";
     static final String ERROR_PURCHASE_EXCEPTION = "Exception occurred during purchase";

     /**
      * Strings to describe google play status
      */
     static final String OLD_GOOGLE_PLAY_VERSION = "OLD_GOOGLE_PLAY_VERSION";

     /**
      * Threshold for isPlayStoreNewEnough. A version counts as new enough only when it is strictly
      * above 26.3, so 26.3 itself and any 26.3.x count as old.
      */
     static final int GOOGLE_PLAY_STORE_MAJOR = 26;
     static final int GOOGLE_PLAY_STORE_MINOR = 3;

     /**
      * Callback identifiers, one per kind of native message. Each is sent as the callbackId of
      * outgoing messages; for example, the listener tags purchase results with
      * OnIAPPurchaseCallback and consume results with OnIAPFinishPurchaseCallback.
      */
     public final String OnIAPInitializationCallback;
     public final String OnIAPGetProductsCallback;
     public final String OnIAPPurchaseCallback;
     public final String OnIAPRestorePurchaseCallback;
     public final String OnIAPFinishPurchaseCallback;
     public final String OnIAPNativeLogCallback;
     public final String OnIAPGetUserDataCallback;
     public final String OnIAPGetUnconsumedProductsCallback;

     public BillingUtils(String callbacks) {
         if (callbacks == null) {
             Log.e(LOG_TAG, "Could not set up BillingUtils, callback string is null");
         }
         // The regex escapes the pipe so it splits on a literal pipe, and segments are assigned by
         // position, so the string must list the eight names in exactly this order. Fewer than
         // eight segments makes the indexing below throw ArrayIndexOutOfBoundsException; this
         // includes trailing empty segments, which String.split discards. Segments past the eighth
         // are ignored.
         String[] cb = callbacks.split("\\|");
         OnIAPInitializationCallback = cb[0];
         OnIAPGetProductsCallback = cb[1];
         OnIAPPurchaseCallback = cb[2];
         OnIAPRestorePurchaseCallback = cb[3];
         OnIAPFinishPurchaseCallback = cb[4];
         OnIAPNativeLogCallback = cb[5];
         OnIAPGetUserDataCallback = cb[6];
         OnIAPGetUnconsumedProductsCallback = cb[7];
     }


	/**
	 * Utilty to verify Purchase Signature. To be used to verify purchases on mobile for low/medium
	 * assurance cases. For high end assurance cases, verify the the purchase on your server.
	 *
	 * @param base64PublicKey - Public Key from your account
	 * @param signedData - the raw data
	 * @param signature - signature if the data
	 * @return true, if the signature is valid
	 */
     public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
    	// A null key returns false without any verification attempt. Every other failure raises an
    	// exception that is caught below and also yields false, such as malformed Base64, a key
    	// that is not an X.509 RSA public key, or a null data or signature string.
    	if (base64PublicKey == null)
    		return false;

    	try {
    	    byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
    	    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    	    // The decoded bytes must be an X.509 SubjectPublicKeyInfo encoding of an RSA key;
    	    // otherwise generatePublic throws InvalidKeySpecException.
    	    PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
    	    Signature sig = Signature.getInstance("SHA1withRSA");
    	    sig.initVerify(key);
    	    // The data string is turned into bytes with the platform default charset, so it must
    	    // be the exact original purchase JSON. Any reformatting of that text makes the
    	    // signature check fail.
    	    sig.update(signedData.getBytes());
    	    if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
    	    	Log.e(LOG_TAG, "Signature verification failed.");
    	        return false;
    	    }
    	    return true;
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "Exception occurred when verifying purchase", e);
    	}
    	return false;
	}


	/**
	 * Deep copy of ProductDetails to JSONObject
	 */
    public static JSONObject ProductDetailsToJSONObject(ProductDetails productDetails) {
        try {
            Log.d(LOG_TAG, "ProductDetailsToJSONObject: ProductDetails toString = " + productDetails.toString());
            JSONObject product = new JSONObject();
            product.put(KEY_GOOGLE_PRODUCT_ID, productDetails.getProductId());
            product.put(KEY_GOOGLE_PRODUCT_TYPE, productDetails.getProductType());
            product.put(KEY_TITLE, productDetails.getTitle());
            product.put(KEY_DESCRIPTION, productDetails.getDescription());
            // Any product type other than INAPP, SUBS included, takes the subscription branch. A
            // null return, from an early exit or from the catch, tells callers the product could
            // not be described.
            if(productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                ProductDetails.OneTimePurchaseOfferDetails oneTimeOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                if(oneTimeOfferDetails == null) {
                    Log.w(LOG_TAG, "OneTimePurchaseOfferDetails was null.");
                    return null;
                }
                // price is the store-formatted display string, while price_amount_micros is the
                // price times one million, so 0.99 becomes 990000.
                product.put(KEY_PRICE, oneTimeOfferDetails.getFormattedPrice());
                product.put("price_amount_micros", oneTimeOfferDetails.getPriceAmountMicros());
                product.put("price_currency_code", oneTimeOfferDetails.getPriceCurrencyCode());
            }
            //subscription: the first offer is used
            else {
                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
                if(subscriptionOfferDetailsList == null || subscriptionOfferDetailsList.size() == 0) {
                    Log.w(LOG_TAG, "Found no subscriptionOfferDetails.");
                    return null;
                }
                if (subscriptionOfferDetailsList.size() > 1) {
                    Log.w(LOG_TAG, "Expected to find 1 subscriptionOfferDetail, but found " + subscriptionOfferDetailsList.size()
                            + ". Continuing with the first subscriptionOffer.");
                }
                ProductDetails.SubscriptionOfferDetails selectedOffer = subscriptionOfferDetailsList.get(0);
                //the first phase is taken as the trial, the last one as the regular subscription
                ProductDetails.PricingPhase trialLength = null;
                ProductDetails.PricingPhase subscriptionInfo = null;
                // The phase count decides which phases fill the fields. With one phase there is no
                // trial and freeTrialPeriod stays empty. With two phases, phase 0 is the trial and
                // phase 1 the regular price. With three or more, phase 0 and the last phase are
                // used and the middle ones are ignored, so phases P1W, P1M, P1Y report
                // freeTrialPeriod P1W and subscriptionPeriod P1Y.
                List<ProductDetails.PricingPhase> pricingPhaseList = selectedOffer.getPricingPhases().getPricingPhaseList();
                if(pricingPhaseList.isEmpty()) {
                    Log.w(LOG_TAG, "Subscription contains no pricing phases.");
                    return null;
                }
                switch (pricingPhaseList.size()) {
                    case 1:
                        subscriptionInfo = pricingPhaseList.get(0);
                        break;
                    case 2:
                        trialLength = pricingPhaseList.get(0);
                        subscriptionInfo = pricingPhaseList.get(1);
                        break;
                    default:
                        Log.w(LOG_TAG, "Subscription may not be configured correctly. Expected 1 or 2 pricing phases, found " + pricingPhaseList.size() + ".");
                        trialLength = pricingPhaseList.get(0);
                        subscriptionInfo = pricingPhaseList.get(pricingPhaseList.size() - 1);
                        break;
                }

                //sets up the object for reporting back
                product.put(KEY_PRICE, subscriptionInfo.getFormattedPrice());
                product.put("price_amount_micros", subscriptionInfo.getPriceAmountMicros());
                product.put("price_currency_code", subscriptionInfo.getPriceCurrencyCode());
                // Billing periods are ISO 8601 duration strings as returned by the library, such
                // as P1M.
                product.put("subscriptionPeriod", subscriptionInfo.getBillingPeriod());

                //introductory price info is not parsed and is reported as empty
                product.put("freeTrialPeriod", (trialLength == null ? "" : trialLength.getBillingPeriod()));
                // Constant placeholders keep the key set identical to the SkuDetails converter's
                // subscription output, so receivers see the same fields whichever converter built
                // the object.
                product.put("introductoryPrice", "");
                product.put("introductoryPriceAmountMicros", 0L);
                product.put("introductoryPricePeriod", "");
                product.put("introductoryPriceCycles", 0L);

            }
            return product;
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception occurred while fetching product " + productDetails.getProductId(), e);
        }
        return null;
    }

    /**
     * Deep copy of SkuDetails to JSONObject
     */
    public static JSONObject SkuDetailsToJSONObject(SkuDetails skuDetails) {
        // Counterpart of the converter above that reads the same fields from a SkuDetails. Every
        // product gets the base and price keys, and only SUBS adds the subscription keys, taken
        // directly from the SkuDetails getters.
        try {
            Log.d(LOG_TAG, "SkuDetailsToJSONObject: SkuDetails toString = " + skuDetails.toString());
            JSONObject product = new JSONObject();
            product.put(KEY_GOOGLE_PRODUCT_ID, skuDetails.getSku());
            product.put(KEY_GOOGLE_PRODUCT_TYPE, skuDetails.getType());
            product.put(KEY_PRICE, skuDetails.getPrice());
            product.put("price_amount_micros", skuDetails.getPriceAmountMicros());
            product.put("price_currency_code", skuDetails.getPriceCurrencyCode());
            product.put(KEY_TITLE, skuDetails.getTitle());
            product.put(KEY_DESCRIPTION, skuDetails.getDescription());
            if(BillingClient.ProductType.SUBS.equals(skuDetails.getType())){
                product.put("subscriptionPeriod", skuDetails.getSubscriptionPeriod());
                product.put("freeTrialPeriod", skuDetails.getFreeTrialPeriod());
                product.put("introductoryPrice", skuDetails.getIntroductoryPrice());
                product.put("introductoryPriceAmountMicros", skuDetails.getIntroductoryPriceAmountMicros());
                product.put("introductoryPricePeriod", skuDetails.getIntroductoryPricePeriod());
                product.put("introductoryPriceCycles", skuDetails.getIntroductoryPriceCycles());
            }
            return product;
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception occured while fetching product " + skuDetails.getSku(), e);
        }
        return null;
    }

    /**
     * Compares the leading major.minor of a version string with a threshold and returns true only
     * when it is strictly greater. matches() requires the whole string to fit, but the trailing .*
     * lets suffixes through. For example, 27.0.12 gives true, 26.4 gives true, 26.3.9 gives false
     * because minor 3 is not above 3, and 26 gives false because it lacks the digits.digits form.
     */
    public static boolean isVersionGreaterThan(String version, int major, int minor) {

	    Pattern googlePlayVersionPattern = Pattern.compile("([0-9]+)\\.([0-9]+).*");
	    Matcher googlePlayVersionMatcher = googlePlayVersionPattern.matcher(version);

	    if (googlePlayVersionMatcher.matches() == false)
		{
			return false;
		}

		int str_major = Integer.parseInt(googlePlayVersionMatcher.group(1));

        if (str_major > major)
        	return (true);
        if (str_major < major)
        	return (false);
        // The minor part is parsed only when the majors tie. A component too long for an int makes
        // parseInt throw NumberFormatException, which is not caught here.
        int str_minor = Integer.parseInt(googlePlayVersionMatcher.group(2));
        if (str_minor > minor)
        	return (true);
        return (false);
    }

    public static boolean isPlayStoreNewEnough(String googlePlayVersion)
    {
    	return (isVersionGreaterThan(googlePlayVersion, GOOGLE_PLAY_STORE_MAJOR, GOOGLE_PLAY_STORE_MINOR));
    }

    /**
     * Strict negation of the check above, so a version string that cannot be parsed also reports
     * an old Play Store.
     */
    public static boolean isOldPlayStore(String googlePlayStoreVersion)
    {
    	return (isPlayStoreNewEnough(googlePlayStoreVersion) == false);
    }
}
