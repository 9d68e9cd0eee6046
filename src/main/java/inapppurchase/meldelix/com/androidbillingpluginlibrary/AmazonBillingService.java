/*
 * Bridges the Amazon in-app purchasing library to a native message handler. Callers first pass a
 * callback name to setCallback, then call bindService, which registers the listener, before making
 * any request. The request methods parse a JSON payload and start an asynchronous library call.
 * Its result later reaches the inner listener, which turns it into a key/value map and sends it
 * through the handler under the callback name for that kind of request. Parse failures and failed
 * statuses go to the same callback, through the handler's exception or error methods.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonBillingService {
    private static final String LOG_TAG = "AmazonBillingService";
    /**
     * Used only to register the listener with the purchasing library.
     */
    private Context context;
    private PurchasingListener purchasingListener;
    /**
     * Null until setCallback runs; each call replaces it. Every response path reads its callback
     * names, so setCallback must come before bindService and any request.
     */
    private BillingUtils billingUtils;
    private final NativeMessageHandler messageHandler;

    /**
     * Receives every asynchronous result once bindService has registered an instance, and turns
     * each one into exactly one success or failure message, except purchase updates, which send
     * one message per receipt.
     */
    public class PurchasingListenerImpl implements PurchasingListener {

        @Override
        public void onUserDataResponse(UserDataResponse response) {
            final UserDataResponse.RequestStatus requestStatus = response.getRequestStatus();
            // Every status other than SUCCESSFUL, such as FAILED or NOT_SUPPORTED, takes the
            // default branch and becomes an error message with USER_DATA_RESPONSE_FAILED.
            switch (requestStatus) {
            case SUCCESSFUL:
                String userId = response.getUserData().getUserId();
                String marketplace = response.getUserData().getMarketplace();
                Log.i(LOG_TAG, "UserDataResponse with userId=" + userId + " marketplace=" + marketplace);

                Map<String, Object> StringObject = new HashMap<String, Object>();
                StringObject.put("userId", userId);
                StringObject.put("marketplace", marketplace);
                messageHandler.SendSuccessMessage(billingUtils.OnIAPGetUserDataCallback, StringObject);
                break;
            default:
                String failMsg = "onUserDataResponse failed with status " + requestStatus;
                Log.v(LOG_TAG, failMsg);
                messageHandler.SendErrorMessage(billingUtils.OnIAPGetUserDataCallback,
                                                BillingUtils.USER_DATA_RESPONSE_FAILED, failMsg);
                break;
            }
        }

        @Override
        public void onProductDataResponse(ProductDataResponse response) {
            final ProductDataResponse.RequestStatus requestStatus = response.getRequestStatus();
            switch (requestStatus) {
            case SUCCESSFUL:
                // Unavailable SKUs are only logged. They are left out of the products array, so
                // the caller sees fewer entries than it asked for.
                for (final String sku : response.getUnavailableSkus()) {
                    Log.v(LOG_TAG, "Unavailable SKU:" + sku);
                }

                try {
                    JSONArray productsData = new JSONArray();
                    final Map<String, Product> products = response.getProductData();
                    // The array is built from the product map's values. Its order follows the
                    // map's key iteration, not the order of the requested SKUs.
                    for (final String sku : products.keySet()) {
                        final Product product = products.get(sku);
                        JSONObject productData = new JSONObject();
                        productData.put("title", product.getTitle());
                        productData.put("description", product.getDescription());
                        productData.put("price", product.getPrice());
                        productData.put("product_id", product.getSku());
                        productData.put("sm_icon_url", product.getSmallIconUrl());
                        productData.put("product_type", product.getProductType());
                        productsData.put(productData);
                    }
                    HashMap<String, Object> StringObject = new HashMap<String, Object>();
                    StringObject.put("products", productsData);
                    messageHandler.SendSuccessMessage(billingUtils.OnIAPGetProductsCallback, StringObject);
                } catch (JSONException e) {
                    messageHandler.SendNativeException(billingUtils.OnIAPGetProductsCallback, e);
                }
                break;
            default:
                String failMsg = "onProductDataResponse failed with status " + requestStatus;
                Log.v(LOG_TAG, failMsg);
                messageHandler.SendErrorMessage(billingUtils.OnIAPGetProductsCallback, BillingUtils.PRODUCT_DATA_RESPONSE_FAILED,
                                                failMsg);
                break;
            }
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            final PurchaseResponse.RequestStatus requestStatus = response.getRequestStatus();
            switch (requestStatus) {
            case SUCCESSFUL:
                processReceipt(response.getReceipt(), response.getRequestId(), response.getUserData());
                break;
            default:
                String failMsg = "onPurchaseResponse failed with status " + requestStatus;
                Log.v(LOG_TAG, failMsg);
                messageHandler.SendErrorMessage(billingUtils.OnIAPPurchaseCallback, BillingUtils.PURCHASE_RESPONSE_FAILED,
                                                failMsg);
                break;
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            final PurchaseUpdatesResponse.RequestStatus requestStatus = response.getRequestStatus();
            switch (requestStatus) {
            case SUCCESSFUL:
                // Each receipt is reported separately on the purchase callback, so one update
                // request can produce several messages, or none when no receipts come back. All of
                // them share this response's request id and user data.
                for (final Receipt receipt : response.getReceipts()) {
                    processReceipt(receipt, response.getRequestId(), response.getUserData());
                }
                break;
            default:
                String failMsg = "onPurchaseUpdatesResponse failed with status " + requestStatus;
                Log.v(LOG_TAG, failMsg);
                messageHandler.SendErrorMessage(billingUtils.OnIAPPurchaseCallback, BillingUtils.PURCHASE_UPDATES_RESPONSE_FAILED,
                                                failMsg);
                break;
            }
        }

        /**
         * Flattens a receipt plus its request and user context into the map that the purchase
         * callback expects. It is shared by single purchases and purchase updates, so both produce
         * the same keys.
         */
        private void processReceipt(Receipt receipt, RequestId requestId, UserData userData) {
            try{
                TimeZone tz = TimeZone.getTimeZone("UTC");
                // The pattern has a literal Z and the zone is set to UTC on the next line, so a
                // purchase at 09:05:00 UTC renders its time part as T09:05:00Z. Without
                // setTimeZone the device zone would be used while the Z suffix stayed.
                SimpleDateFormat iso8601DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                iso8601DateFormat.setTimeZone(tz);

                HashMap<String, Object> StringObject = new HashMap<String, Object>();
                StringObject.put("receipt_id", receipt.getReceiptId());
                StringObject.put("product_id", receipt.getSku());
                StringObject.put("product_type", receipt.getProductType().toString());
                StringObject.put("purchase_date", iso8601DateFormat.format(receipt.getPurchaseDate()));
                StringObject.put("request_id",requestId.toString());
                StringObject.put("user_id", userData.getUserId());
                StringObject.put("market_place", userData.getMarketplace());
                messageHandler.SendSuccessMessage(billingUtils.OnIAPPurchaseCallback, StringObject);

            }
            catch(Exception e) {
                messageHandler.SendNativeException(billingUtils.OnIAPPurchaseCallback, e);
            }
        }

    }

    /**
     * No callback name is set here, so setCallback is still needed before the instance can report
     * anything.
     */
    public AmazonBillingService(Context context, NativeMessageHandler handler) {
        this.context = context;
        this.purchasingListener = new PurchasingListenerImpl();

        this.messageHandler = handler;
    }

    public void setCallback(String callback) {
        this.billingUtils = new BillingUtils(callback);
    }

    /**
     * Reports the library's sandbox flag through the initialization callback. Returns true in
     * every case, so a failed message reaches the caller only through that callback.
     */
    public boolean bindService() {
        PurchasingService.registerListener(this.context, purchasingListener);
        Log.d(LOG_TAG, "Amazon IS_SANDBOX_MODE=" + PurchasingService.IS_SANDBOX_MODE);

        try{
            HashMap<String, Object> StringObject = new HashMap<String, Object>();
            StringObject.put("sandbox_mode", PurchasingService.IS_SANDBOX_MODE);
            messageHandler.SendSuccessMessage(billingUtils.OnIAPInitializationCallback, StringObject);
        }
        catch(Exception e) {
            Log.e(LOG_TAG, "Failed to bind service", e);
            messageHandler.SendNativeException(billingUtils.OnIAPInitializationCallback,e);
        }
		return true;
    }

    public void unbindService() {
    }

    /**
     * Expects a JSON array of SKU strings. The set drops duplicates, so ["a","b","a"] requests two
     * SKUs. The result arrives later in onProductDataResponse.
     */
    public void getItemSkus(String payload) {
        try {
            final Set<String> skus = new HashSet<String>();
            final JSONArray skuGroup = new JSONArray(payload);
            for (int i = 0; i < skuGroup.length(); i++) {
                skus.add(skuGroup.getString(i));
            }
            PurchasingService.getProductData(skus);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "An error occurred when parsing payload. Payload=" + payload);
            messageHandler.SendNativeException(billingUtils.OnIAPGetProductsCallback, e);
        }
    }

    /**
     * Expects an object with a string product_id. The outcome arrives later in onPurchaseResponse.
     */
    public void purchase(String payload) {
        try {
            final JSONObject JSONPayload = new JSONObject(payload);
            final String sku = JSONPayload.getString("product_id");
            PurchasingService.purchase(sku);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "An error occurred when parsing payload. Payload=" + payload);
            messageHandler.SendNativeException(billingUtils.OnIAPPurchaseCallback, e);
        }
    }

    /**
     * The required reset flag is passed straight to the library's purchase-updates call. Receipts
     * arrive later in onPurchaseUpdatesResponse.
     */
    public void getPurchases(String payload) {
        try {
            final JSONObject JSONPayload = new JSONObject(payload);
            final boolean reset = JSONPayload.getBoolean("reset");
            PurchasingService.getPurchaseUpdates(reset);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "An error occurred when parsing payload. Payload=" + payload);
            messageHandler.SendNativeException(billingUtils.OnIAPPurchaseCallback, e);
        }
    }

    /**
     * Expects receipt_id and fulfillment_result. The latter must exactly match a FulfillmentResult
     * constant name, such as FULFILLED or UNAVAILABLE.
     */
    public void consume(String payload) {
        try {
            final JSONObject JSONPayload = new JSONObject(payload);
            final String receiptId = JSONPayload.getString("receipt_id");
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.valueOf(JSONPayload.getString("fulfillment_result")));
            // The success message goes out right after notifyFulfillment returns. This code waits
            // for no confirmation from the library.
            Map<String, Object> StringObject = new HashMap<String, Object>();
            StringObject.put("receipt_id", receiptId);
            messageHandler.SendSuccessMessage(billingUtils.OnIAPFinishPurchaseCallback, StringObject);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "An error occurred when parsing payload. Payload=" + payload);
            messageHandler.SendNativeException(billingUtils.OnIAPFinishPurchaseCallback, e);
        }
    }

    /**
     * The result arrives later in onUserDataResponse.
     */
    public void getUserData() {
        PurchasingService.getUserData();
    }

    public boolean handleActivity(int requestCode, int resultCode, Intent data) { return false; }
}
