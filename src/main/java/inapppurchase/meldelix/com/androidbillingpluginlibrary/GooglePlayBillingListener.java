/*
 * Receives the billing library's purchase, consume and acknowledge callbacks and turns them into
 * messages for the native layer. A successful purchase update first asks the bridge to acknowledge
 * each purchased, unacknowledged item. It then checks every purchase's signature against the
 * stored public key and sends one purchase-callback message per purchase, either success or
 * INVALID_SIGNATURE. A failed update sends one error message carrying the billing response code;
 * consume results go to the finish-purchase callback and acknowledgment results are only logged.
 * The key, callback names, bridge and message handler are fixed at construction and shared by
 * every callback.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Purchase response and updates listener.
 *
 */
public class GooglePlayBillingListener implements PurchasesUpdatedListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener {
    private static final String LOG_TAG = "GooglePlayBillingListen";

    /**
     * BillingUtils supplies the callback identifiers for outgoing messages, and the bridge
     * supplies the Play Store version and performs acknowledgments.
     */
    private BillingUtils mBillingUtils;
    private String mPublicKey;
    private GooglePlayBillingBridge mBillingBridge;
    private final NativeMessageHandler mMessageHandler;

    public GooglePlayBillingListener(GooglePlayBillingBridge inGooglePlayBillingBridge,
                                     String inPublicKey, BillingUtils inBillingUtils, NativeMessageHandler messageHandler) {
        mPublicKey = inPublicKey;
        mBillingUtils = inBillingUtils;
        mBillingBridge = inGooglePlayBillingBridge;
        mMessageHandler = messageHandler;
    }

    /**
     * Gets the current purchases being made by the user
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(LOG_TAG, "inside onPurchasesUpdated()");
        int responseCode = billingResult.getResponseCode();
        // An OK result with a null purchase list sends nothing to the native layer. Acknowledgment
        // requests go out for every qualifying purchase before any signature check, so a purchase
        // is acknowledged even if its signature later fails verification.
        if (responseCode == BillingClient.BillingResponseCode.OK){
            if (purchases != null){
                acknowledgeUserPurchases(purchases);
                processPurchases(responseCode, purchases);
            }
        }
        else { // Response code is NOT BillingClient.BillingResponseCode.OK ..So call error specific functions.
            Log.d(LOG_TAG, "inside onPurchasesUpdated(). Billing Response is not ok. Response code = " + responseCode);
            // The error message uses the raw billing response code as errorCode, for example 1 for
            // a user cancel, not a 10000-range plugin code.
            handleErrorResponse(responseCode);
            HashMap<String, Object> purchaseError = new HashMap<>();
            purchaseError.put(BillingUtils.KEY_RESPONSE_CODE, responseCode);
            if (purchases != null && !purchases.isEmpty()) {
                Purchase accountInfo = purchases.get(0);
                if (accountInfo.getAccountIdentifiers() != null) {
                    purchaseError.put(BillingUtils.KEY_REQUEST_ID, accountInfo.getAccountIdentifiers().getObfuscatedAccountId());
                }
            }
            // True when the bridge's Play Store version is not above 26.3 or cannot be parsed.
            purchaseError.put(BillingUtils.OLD_GOOGLE_PLAY_VERSION, BillingUtils.isOldPlayStore(mBillingBridge.getGooglePlayVersion()));
            mMessageHandler.SendErrorMessage(mBillingUtils.OnIAPPurchaseCallback, responseCode, purchaseError);
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        int responseCode = billingResult.getResponseCode();
        Log.d(LOG_TAG, "onConsumeResponse: responseCode = "
                + responseCode + ", purchaseToken = " + purchaseToken);
        // The purchase token is placed in the data for both outcomes, so the receiver gets it on
        // success and on failure alike.
        Map<String, Object> data = new HashMap<>();
        data.put(BillingUtils.KEY_TOKEN, purchaseToken);
        if (responseCode == BillingClient.BillingResponseCode.OK) { // if the response code is OK then report success.
            mMessageHandler.SendSuccessMessage(mBillingUtils.OnIAPFinishPurchaseCallback, data);
        }
        else {
            mMessageHandler.SendErrorMessage(mBillingUtils.OnIAPFinishPurchaseCallback, responseCode, data);
            // the code is only used for printing out the response for debugging purpose.
            handleErrorResponse(responseCode);
        }
    }

    // Only logs the result of the acknowledgement.
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        Log.d(LOG_TAG, "inside onAcknowledgePurchaseResponse(), response code = " + billingResult.getResponseCode());
    }

    private void acknowledgeUserPurchases (List<Purchase> purchaseList){
        for (Purchase p : purchaseList) {
            // Only items in the PURCHASED state that are not yet acknowledged qualify; pending
            // purchases and already acknowledged ones are skipped.
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !p.isAcknowledged()) {
                // Acknowledge the purchase
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(p.getPurchaseToken())
                        .build();
                mBillingBridge.acknowledgeUserPurchase(acknowledgePurchaseParams);
            }
        }
    }

    /**
     * Public and callable outside the update callback. The list must not be null because its size
     * is read first, and an empty list sends nothing. A list of three purchases sends three
     * separate messages on the purchase callback, in list order.
     */
    public void processPurchases(int responseCode, List<Purchase> purchasesList) {
        Log.d(LOG_TAG, "Inside process purchase. Purchases List size: " + purchasesList.size());
        for (Purchase currentPurchase : purchasesList) {
            // verifies the purchase with the public key.
            String purchaseDataString = currentPurchase.getOriginalJson();
            String purchaseSignature = currentPurchase.getSignature();
            Log.d(LOG_TAG, "processPurchases: currentItems: productIds = "
                    + currentPurchase.getProducts() + ", purchase Token = " + currentPurchase.getPurchaseToken());
            if (BillingUtils.verifyPurchase(mPublicKey, purchaseDataString, purchaseSignature)) {
                Log.d(LOG_TAG, "processPurchases: Purchase verified for items = " + currentPurchase.getProducts());
                // build the response for the native layer
                Map<String, Object> data = new HashMap<>();
                // Activity.RESULT_OK is -1 and is reported alongside the billing response code
                // passed in.
                data.put(BillingUtils.KEY_RESULT_CODE, Activity.RESULT_OK);
                data.put(BillingUtils.KEY_RESPONSE_CODE, responseCode);
                data.put(BillingUtils.OLD_GOOGLE_PLAY_VERSION, BillingUtils.isOldPlayStore(mBillingBridge.getGooglePlayVersion()));
                if (currentPurchase.getAccountIdentifiers() != null) {
                    data.put(BillingUtils.KEY_REQUEST_ID, currentPurchase.getAccountIdentifiers().getObfuscatedAccountId());
                }
                // The raw purchase JSON and Base64 signature are forwarded unchanged, together
                // with the numeric purchase state.
                data.put("INAPP_PURCHASE_DATA", purchaseDataString);
                data.put("INAPP_DATA_SIGNATURE", purchaseSignature);
                data.put("INAPP_PURCHASE_STATE", currentPurchase.getPurchaseState());
                mMessageHandler.SendSuccessMessage(mBillingUtils.OnIAPPurchaseCallback, data);
            }
            else {
                Log.d(LOG_TAG, "processPurchases: Something went wrong with the verification of purchase with productIds = " + currentPurchase.getProducts());
                // A failure sends a plain string rather than a map, so the data part holds only
                // status false. The error message carries the key, purchase JSON and signature as
                // formatted text under code 10004.
                String DebugInfo = String.format("PublicKey: %s, PurchaseData: %s, Signature: %s", mPublicKey, purchaseDataString, purchaseSignature);
                mMessageHandler.SendErrorMessage(mBillingUtils.OnIAPPurchaseCallback, BillingUtils.INVALID_SIGNATURE, DebugInfo);
            }
        }
    }


    /**
     * Only logs a readable name for the code; it sends nothing and changes no state. Both callers
     * invoke it only for non-OK codes, and any unlisted value reaches the default branch.
     */
    private void handleErrorResponse (int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                Log.w(LOG_TAG, "handleErrorResponse: Item Unavailable. Response code = " + responseCode);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                Log.w(LOG_TAG, "handleErrorResponse: Billing Unavailable. Response code = " + responseCode);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.w(LOG_TAG, "handleErrorResponse: Developer error. Response code = " + responseCode);
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                Log.w(LOG_TAG, "handleErrorResponse: Service unavailable. Response code = " + responseCode);
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                Log.w(LOG_TAG, "handleErrorResponse: Feature Not supported. Response code = " + responseCode);
                break;
            case BillingClient.BillingResponseCode.ERROR:
                Log.w(LOG_TAG, "handleErrorResponse: Generic error. Response code = " + responseCode);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.w(LOG_TAG, "handleErrorResponse: User cancelled. Response code = " + responseCode);
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                Log.w(LOG_TAG, "handleErrorResponse: Billing client disconnected. Response code = " + responseCode);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.w(LOG_TAG, "handleErrorResponse: Item Already owned. Response code = " + responseCode);
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                Log.w(LOG_TAG, "handleErrorResponse: Item not owned. Response code = " + responseCode);
                break;
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                Log.w(LOG_TAG, "handleErrorResponse: Network error. Response code = " + responseCode);
                break;
            default:
                Log.w(LOG_TAG, "handleErrorResponse: Something went very wrong. Response code = " + responseCode);
        }
    }
}
