/*
 * Connects a native caller to the Google Play Billing library. Requests arrive as JSON strings
 * through the public methods, are parsed into billing-client calls, and every reply goes back
 * through NativeMessageHandler to a callback name held by BillingUtils. Most billing calls go
 * through executeServiceRequest, which runs them on a small thread pool when the client is ready,
 * and otherwise reconnects first with capped exponential backoff. Product lookups send paired
 * INAPP and SUBS queries for the same ids and merge them in a QueryState before one reply.
 * Purchase updates, acknowledgements and regular consume results go to the shared
 * GooglePlayBillingListener, and connection flags feed the diagnostics string attached to logs and
 * errors.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingBridge {

    private static final String LOG_TAG = "GooglePlayBilling";
    /**
     * Every result, error and log message for the native side goes out through this handler.
     */
    private final NativeMessageHandler mMessageHandler;
    /**
     * Taken from the constructor, or from manifest meta-data when that is null or empty. It may
     * still end up null, and purchase then refuses to start.
     */
    private String mPublicKey;
    /**
     * Used as the context for building billing clients, as the activity that launches the purchase
     * UI, and for PackageManager lookups.
     */
    private Activity mParentActivity;

    // The Google Play Billing library code to make billing requests. Initialized
    // in the constructor
    private BillingClient mBillingClient;

    // Diagnostic flags to track important method calls
    private boolean mDiagnosticServiceDisconnectedCalled;
    /**
     * Set true only on a successful setup in startServiceConnection, and false on disconnect or
     * destroy. It is reported in diagnostics only; readiness decisions ask the client itself.
     */
    private boolean mDiagnosticIsServiceConnected;
    /**
     * Set once onBillingSetupFinished has fired with any response code, and never cleared
     * afterwards.
     */
    private boolean mDiagnosticServiceConnectedCalled;

    // Initialization failure check
    private boolean mInitializationParametersInvalid;

    /**
     * Fixed pool of POOL_SIZE threads. Queued requests can run at the same time and finish in any
     * order.
     */
    private Executor mExecutor;
    private GooglePlayBillingListener mGooglePlayBillingListener;
    /**
     * Holds the callback names parsed from the constructor's callbacks string. Each message picks
     * one of its fields to route the reply.
     */
    private BillingUtils mBillingUtils;

    public static final String KEY_INAPP_PURCHASE_STATE = "INAPP_PURCHASE_STATE";
    public static final String KEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String KEY_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    // Constants for retry logic
    private static final int MAX_RECONNECT_ATTEMPTS = 3;
    /**
     * Backoff delay is min(1000 * 2^retry, 10000) ms: retry 0 waits 1000, retry 1 waits 2000, and
     * retry 2 waits 4000. Retry 3 then hits MAX_RECONNECT_ATTEMPTS, so with these values the 10000
     * cap is never reached.
     */
    private static final long INITIAL_RECONNECT_DELAY_MS = 1000L;
    private static final double RECONNECT_DELAY_MULTIPLIER = 2.0;
    private static final long MAX_RECONNECT_DELAY_MS = 10000L;
    private static final int POOL_SIZE = 3;

    /**
     * The order matters here. The key fallback runs before the listener is created because the
     * listener receives the resolved key string. The listener must exist before the client is
     * built because the client is given it as its purchases listener. No connection is opened
     * here; that waits for startServiceConnection or the first request.
     */
    public GooglePlayBillingBridge(String publicKey, String callbacks, Activity activity, NativeMessageHandler messageHandler) {
        mDiagnosticIsServiceConnected = false;
        mDiagnosticServiceConnectedCalled = false;
        mDiagnosticServiceDisconnectedCalled = false;
        mInitializationParametersInvalid = false;

        Log.d(LOG_TAG, "Google Public key passed to constructor = " + publicKey + ", callbacks = " + callbacks);
        mPublicKey = publicKey;

        // Each bridge owns its own pool.
        mExecutor = Executors.newFixedThreadPool(POOL_SIZE);
        mBillingUtils = new BillingUtils(callbacks);
        mMessageHandler = messageHandler;
        mParentActivity = activity;

        // An empty string counts as missing, the same as null.
        if(isPublicKeyEmpty()){
            Log.w(LOG_TAG, "GooglePublicKey is undefined. Falling back to GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY in androidmanifest.xml");

            // getMetadata returns null when the meta-data bundle or key is absent, so mPublicKey
            // can stay null.
            mPublicKey = getMetadata("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");

            Log.d(LOG_TAG, "Public key from android manifest = " + mPublicKey);
        }

        // The listener is given the key value as resolved at this point, along with the shared
        // utils and handler.
        mGooglePlayBillingListener = new GooglePlayBillingListener(this, mPublicKey, mBillingUtils, messageHandler);

        // Pending purchases are enabled for one time products only.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();
        // The client built in retryConnectionAndThen after a CLOSED state also enables prepaid
        // plans; this first client enables only one-time products.
        mBillingClient = BillingClient.newBuilder(mParentActivity)
                .setListener(mGooglePlayBillingListener)
                .enablePendingPurchases(pendingPurchasesParams)
                .build();
    }

    /**
     * Replaces the client used by every later request. retryConnectionAndThen can replace it again
     * if it finds it CLOSED.
     */
    void setBillingClient(BillingClient billingClient) {
        mBillingClient = billingClient;
    }

    /**
     * All object payloads in this class, for purchase and consumeAsync, are parsed through this
     * method.
     */
    JSONObject toJSONObject(String jsonString) throws JSONException {
        return new JSONObject(jsonString);
    }

    /**
     * The product id list payload of getProductDetailsAsync is parsed through this method.
     */
    JSONArray toJSONArray(String jsonString) throws JSONException {
        return new JSONArray(jsonString);
    }


    /**
     * Start setup.
     */
    public void startServiceConnection() {
        // Returns without sending anything on the initialization callback, so the native side gets
        // no reply at all.
        if(mInitializationParametersInvalid){
            Log.e(LOG_TAG, "Either gameObjectName is null or there is no activity present. startServiceConnection failed.");
            return;
        }

        // A second call on a live connection just repeats the initialization success reply instead
        // of reconnecting.
        if(isReady()){
            Log.i(LOG_TAG, "Service is already connected. Attempting to send sendInitializationMessage()");
            sendInitializationMessage();
            return;
        }

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        mBillingClient.startConnection(new BillingClientStateListener() {
            // The flag below records that setup finished, whatever the response. Only OK marks the
            // service connected and sends initialization success. Any other code goes to the
            // initialization callback as an error carrying the code and debug message.
            public void onBillingSetupFinished(BillingResult result) {
                int responseCode = result.getResponseCode();
                Log.d(LOG_TAG, "Setup finished. Response code: " + responseCode);
                mDiagnosticServiceConnectedCalled = true;

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mDiagnosticIsServiceConnected = true;

                    Log.d(LOG_TAG, "Setup successful. Billing Response OK. Calling sendInitializationMessage().");
                    sendInitializationMessage();

                    // Log a message for some diagnostics
                    if (mDiagnosticServiceDisconnectedCalled) {
                        // A connect that follows an earlier disconnect or destroy is logged as
                        // RECONNECTED, otherwise as CONNECTED.
                        mMessageHandler.SendLogMessage(
                                mBillingUtils.OnIAPNativeLogCallback,
                                LOG_TAG,
                                Log.VERBOSE,
                                BillingUtils.BILLING_SERVICE_RECONNECTED,
                                getDiagnostics());
                        // Cleared so the next setup that follows no disconnect logs as a plain
                        // connect.
                        mDiagnosticServiceDisconnectedCalled = false;
                    }
                    else {
                        mMessageHandler.SendLogMessage(
                                mBillingUtils.OnIAPNativeLogCallback,
                                LOG_TAG,
                                Log.VERBOSE,
                                BillingUtils.BILLING_SERVICE_CONNECTED,
                                getDiagnostics());
                    }
                } else {
                    //Something went wrong with initialization
                    mMessageHandler.SendErrorMessage(
                            mBillingUtils.OnIAPInitializationCallback,
                            responseCode,
                            result.getDebugMessage());
                }
            }

            // No reconnect is attempted here. The next request that goes through
            // executeServiceRequest sees the client not ready and reconnects.
            public void onBillingServiceDisconnected() {
                mDiagnosticIsServiceConnected = false;
                mDiagnosticServiceDisconnectedCalled = true;

                // Log a message for some diagnostics
                mMessageHandler.SendLogMessage(
                        mBillingUtils.OnIAPNativeLogCallback,
                        LOG_TAG,
                        Log.VERBOSE,
                        BillingUtils.BILLING_SERVICE_DISCONNECTED,
                        getDiagnostics());
            }
        });
    }

    /**
     * Marks the service as disconnected so that a later successful setup logs as a reconnect. The
     * connection is ended only if the client is ready. Once ended, the client state is CLOSED, and
     * the next request through executeServiceRequest rebuilds a new client in
     * retryConnectionAndThen.
     */
    public void destroy() {
        Log.d(LOG_TAG, "Destroying the billing client.");
        mDiagnosticServiceDisconnectedCalled = true;

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mDiagnosticIsServiceConnected = false;
        }
    }


    /**
     * The payload is a JSON array of product id strings, for example ["gems_100","vip_month"].
     * Each id is looked up as both an in-app product and a subscription, and the reply on the
     * products callback carries a "products" array of JSON details.
     */
    public void getProductDetailsAsync(String payload) {
        Log.d(LOG_TAG, "getProductDetailsAsync:: payload = " + payload);

        // Reports NULL_INAPP_BILLING_SERVICE with diagnostics instead of throwing on a null
        // client.
        if (mBillingClient == null) {
            Log.d(LOG_TAG, "getProductDetailsAsync:: Billing client found to be null");

            mMessageHandler.SendErrorWithDiagnostics(
                    mBillingUtils.OnIAPGetProductsCallback,
                    BillingUtils.NULL_INAPP_BILLING_SERVICE,
                    getDiagnostics());
            return;
        }

        // getGooglePlayVersion returns "unknown version" when the Play Store package is not found;
        // that string is what gets checked.
        String playVersion = getGooglePlayVersion();
        if(!BillingUtils.isPlayStoreNewEnough(playVersion)){
            mMessageHandler.SendErrorMessage(
                    mBillingUtils.OnIAPGetProductsCallback,
                    BillingUtils.GOOGLE_PLAY_STORE_TOO_OLD,
                    String.format("Google play store version %s is too old.", playVersion)
            );
        }

        try {
            Log.d(LOG_TAG, "getProductDetailsAsync:: Inside try block");

            // Query the Google Play Billing library for available product details for the productIds
            // being requested.
            List<String> productIds = new ArrayList<>();

            // Parse the payload as an array of product ids
            JSONArray dataObj = toJSONArray(payload);

            // Pick up the productId value
            for (int currentIndex = 0; currentIndex < dataObj.length(); currentIndex++) {
                Log.d(LOG_TAG, "getProductDetailsAsync:: current product id: " + dataObj.getString(currentIndex));

                // Get the product id
                productIds.add(dataObj.getString(currentIndex));
            }

            // return if productIds.Count == 0
            if (productIds.size() == 0) {
                // An empty array skips the billing call and replies success with "products" set to
                // null, which HashMap accepts.
                Log.d(LOG_TAG, "getProductDetailsAsync: nothing to query");

                Map<String, Object> data = new HashMap<>();
                data.put("products", null);
                mMessageHandler.SendSuccessMessage(mBillingUtils.OnIAPGetProductsCallback, data);
                return;
            }

            // Both outcomes of the query are sent from its async callback, not from this method.
            QueryProductDetailsInternal(productIds);
        }
        catch (Exception e) {
            // Catches JSON parse errors and any exception thrown while the query is set up.
            // Failures inside the async callbacks are not caught here.
            Log.e(LOG_TAG, "getProductDetailsAsync::Inside catch block. Exception code = Exception occurred during purchase", e);

            mMessageHandler.SendNativeException(
                    mBillingUtils.OnIAPGetProductsCallback,
                    e,
                    getDiagnostics()
            );
        }
    }

    /**
     * The PRODUCT_DETAILS feature check picks the helper. Both branches convert each returned
     * ProductDetails with BillingUtils.ProductDetailsToJSONObject, drop null conversions, and
     * reply the same way. With ids [a, b], the products array lists in-app matches first and
     * subscription matches after them.
     */
    private void QueryProductDetailsInternal(final List<String> productIds) {
        if (mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
            QueryProductDetailsBothTypes(productIds, (result, productDetailsList) -> {
                int responseCode = result.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(LOG_TAG, "getProductDetailsAsync:: Response OK.");
                    Log.d(LOG_TAG, "getProductDetailsAsync:: Available productIds = " + productDetailsList);

                    // Built only on OK; a failed query replies with its code and debug message
                    // instead.
                    JSONArray skuDetailsJAry = new JSONArray();

                    // Fill the JArray only if the response code is success
                    for (ProductDetails currentProductDetails : productDetailsList) {
                        JSONObject skuDetailsJObj = BillingUtils.ProductDetailsToJSONObject(currentProductDetails);
                        Log.d(LOG_TAG, "getProductDetailsAsync:: currentProductDetails description =  " + currentProductDetails.getDescription());
                        // A detail that fails conversion is left out rather than sent as null.
                        if (skuDetailsJObj != null) {
                            skuDetailsJAry.put(skuDetailsJObj);
                        }
                    }

                    Map<String, Object> data = new HashMap<>();
                    data.put("products", skuDetailsJAry);
                    mMessageHandler.SendSuccessMessage(mBillingUtils.OnIAPGetProductsCallback, data);
                } else {
                    Log.d(LOG_TAG, "getProductDetailsAsync:: Response not OK. responseCode = " + responseCode);
                    mMessageHandler.SendErrorMessage(mBillingUtils.OnIAPGetProductsCallback, responseCode, result.getDebugMessage());
                }
            });
        }
        else {
            Log.d(LOG_TAG, "ProductDetails not supported, using SkuDetails");

            // This path builds the same INAPP and SUBS ProductDetails queries, so its output has
            // the same shape as the branch above.
            QuerySkuDetailsBothTypes(productIds, (result, productDetailsList) -> {
                int responseCode = result.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(LOG_TAG, "getItemSkus:: Response OK.");
                    Log.d(LOG_TAG, "getItemSkus:: Available skus = " + productDetailsList);

                    JSONArray skuDetailsJAry = new JSONArray();

                    // Fill the JArray only if the response code is success
                    for (ProductDetails currentSkuDetails : productDetailsList) {
                        JSONObject skuDetailsJObj = BillingUtils.ProductDetailsToJSONObject(currentSkuDetails);
                        Log.d(LOG_TAG, "getItemSkus:: CurrentSkuDetails description =  " + currentSkuDetails.getDescription());
                        if (skuDetailsJObj != null) {
                            skuDetailsJAry.put(skuDetailsJObj);
                        }
                    }

                    Map<String, Object> data = new HashMap<>();
                    data.put("products", skuDetailsJAry);
                    mMessageHandler.SendSuccessMessage(mBillingUtils.OnIAPGetProductsCallback, data);
                } else {
                    Log.d(LOG_TAG, "getItemSkus:: Response not OK. responseCode = " + responseCode);
                    mMessageHandler.SendErrorMessage(mBillingUtils.OnIAPGetProductsCallback, responseCode, result.getDebugMessage());
                }
            });
        }
    }

    /**
     * Queries the Google Play ProductDetails for in app products and subscriptions.
     */
    private void QueryProductDetailsBothTypes(final List<String> productIds, final QueryResultListener listener) {
        // Get product details for items of all types first
        List<QueryProductDetailsParams.Product> inAppProductList = new ArrayList<>();
        // The payload does not say which type an id is, so every id goes into both lists. For ids
        // [a, b], the INAPP request and the SUBS request each list a and b, and an id normally
        // shows up only in the result for its own type.
        List<QueryProductDetailsParams.Product> subsProductList = new ArrayList<>();
        for (String productId : productIds) {
            inAppProductList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            );
            subsProductList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            );
        }
        // One QueryState is shared by both callbacks. Each callback stores its result and calls
        // doAction, which reports only once both results are stored.
        final QueryState state = new QueryState(listener);
        Runnable queryInAppDetails = () -> {
            QueryProductDetailsParams.Builder queryProductDetailParamsBuilder = QueryProductDetailsParams.newBuilder()
                    .setProductList(inAppProductList);
            mBillingClient.queryProductDetailsAsync(queryProductDetailParamsBuilder.build(), (billingResult, productDetailsResult) -> {
                state.setInAppDetails(productDetailsResult, billingResult);
                state.doAction();
            });
        };
        Runnable querySubsDetails = () -> {
            QueryProductDetailsParams.Builder queryProductDetailParamsBuilder = QueryProductDetailsParams.newBuilder()
                    .setProductList(subsProductList);
            mBillingClient.queryProductDetailsAsync(queryProductDetailParamsBuilder.build(), (billingResult, productDetailsResult) -> {
                state.setSubsDetails(productDetailsResult, billingResult);
                state.doAction();
            });
        };
        // Each query is submitted separately. If the client is not ready, each one starts its own
        // reconnect sequence, and the two can complete in either order.
        executeServiceRequest(queryInAppDetails);
        executeServiceRequest(querySubsDetails);
    }

    /**
     * Queries product details for in app purchases and subscriptions when ProductDetails
     * is not reported as supported.
     */
    private void QuerySkuDetailsBothTypes(final List<String> productIds, final QueryResultListener listener) {
        // Get details for products of all types first
        List<QueryProductDetailsParams.Product> inAppSkuList = new ArrayList<>();
        // Same pairing as QueryProductDetailsBothTypes: every id is requested as both INAPP and
        // SUBS through queryProductDetailsAsync.
        List<QueryProductDetailsParams.Product> subsSkuList = new ArrayList<>();
        for (String productId : productIds) {
            inAppSkuList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
            subsSkuList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
        }

        // Shared between both callbacks so the listener sees the merged list only after both
        // results are stored.
        final QueryState state = new QueryState(listener);

        // Collect details for products of all types.
        Runnable productsRequest = () -> {
            QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder()
                    .setProductList(inAppSkuList);
            mBillingClient.queryProductDetailsAsync(builder.build(), (billingResult, productDetailsResult) -> {
                state.setInAppDetails(productDetailsResult, billingResult);
                state.doAction();
            });
        };

        Runnable subscriptionsRequest = () -> {
            QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder()
                    .setProductList(subsSkuList);
            mBillingClient.queryProductDetailsAsync(builder.build(), (billingResult, productDetailsResult) -> {
                state.setSubsDetails(productDetailsResult, billingResult);
                state.doAction();
            });
        };

        // Both requests go through the executor and may run at the same time.
        executeServiceRequest(productsRequest);
        executeServiceRequest(subscriptionsRequest);
    }

    /**
     * The payload must hold "product_id" and "request_id". The flow is: parse, check the public
     * key, look up the single id as both types, then hand the first detail found to
     * PurchaseProduct. Every error after parsing carries request_id and product_id in
     * additionalData, so the native side can match the failure to its request. gameObjectName and
     * developerPayload are not read here.
     */
    public void purchase(String payload, String gameObjectName, String developerPayload) {
        // Setup the purchase data
        Map<String, Object> additionalData = new HashMap<>();
        // Both are assigned only inside the try, and the catch returns. They are therefore
        // definitely assigned and effectively final, which lets the lambdas below capture them.
        String sku, request_id;
        try {
            JSONObject dataJObj = toJSONObject(payload);
            sku = dataJObj.getString("product_id");
            request_id = dataJObj.getString("request_id");

            additionalData.put("request_id", request_id);
            additionalData.put("product_id", sku);
        }
        catch(Exception e) {
            Log.d(LOG_TAG, "purchase:: Inside catch block");
            Log.e(LOG_TAG, "Exception occurred during purchase", e);
            // A payload missing either key raises JSONException and lands here, before
            // additionalData is complete.
            mMessageHandler.SendNativeException(
                    mBillingUtils.OnIAPPurchaseCallback,
                    e,
                    getDiagnostics()
            );
            return;
        }

        if (isPublicKeyEmpty()) {
            Log.d(LOG_TAG, "purchase:: Inside purchase. Public key is empty or null.");
            // The purchase is refused with code 5 before any billing call is made.
            mMessageHandler.SendErrorMessage(
                    mBillingUtils.OnIAPPurchaseCallback,
                    5,
                    "Google Public Key is either null or empty.",
                    additionalData
            );
            return;
        }

        // Launch the purchase flow but first query the productId to see if it is valid
        Log.d(LOG_TAG, "purchase:: Initializing purchase flow.");
        // The branch only chooses which query helper runs; both then send the first detail to
        // PurchaseProduct.
        if (mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() != BillingClient.BillingResponseCode.OK) {
            QuerySkuDetailsBothTypes(Collections.singletonList(sku), (result, productDetailsList) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                    // The merged list puts in-app details before subscription details, so an id
                    // found as both types is bought as INAPP.
                    ProductDetails productDetails = productDetailsList.get(0);
                    // Start purchase flow
                    PurchaseProduct(productDetails, request_id, additionalData);
                } else {
                    Log.w(LOG_TAG, "purchase:: Could not purchase. Response code = " + result.getResponseCode());
                    // Sent both for a non-OK response and for an OK response with no matching
                    // product.
                    mMessageHandler.SendErrorMessage(
                            mBillingUtils.OnIAPPurchaseCallback,
                            5,
                            "Could not find Sku with that productId",
                            additionalData
                    );
                }
            });
        }
        else {
            QueryProductDetailsBothTypes(Collections.singletonList(sku), (result, productDetailsList) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                    ProductDetails productDetails = productDetailsList.get(0);
                    // wrap purchase call with connect
                    PurchaseProduct(productDetails, request_id, additionalData);
                } else {
                    Log.w(LOG_TAG, "purchase:: Could not purchase. Response code = " + result.getResponseCode());
                    mMessageHandler.SendErrorMessage(
                            mBillingUtils.OnIAPPurchaseCallback,
                            5,
                            "Could not find Product with that productId",
                            additionalData
                    );
                }
            });
        }
    }

    private void PurchaseProduct(ProductDetails productDetails, final String request_id, final Map<String, Object> additionalData) {
        executeServiceRequest(() -> {
            Activity activity = mParentActivity;
            // A fresh empty Intent replaces the activity's current intent before the billing flow
            // starts.
            activity.setIntent(new Intent());
            // launchBillingFlow
            BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails);
            if (productDetails.getProductType().equalsIgnoreCase(BillingClient.ProductType.SUBS)) {
                if (productDetails.getSubscriptionOfferDetails() == null) {
                    mMessageHandler.SendErrorMessage(
                            mBillingUtils.OnIAPPurchaseCallback,
                            10000,
                            "Could not find any subscription offers for product: " + productDetails.getProductId()
                    );
                    return;
                }
                // The first subscription offer's token is used.
                productDetailsParamsBuilder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
            }
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(productDetailsParamsBuilder.build()))
                    .setObfuscatedAccountId(request_id)
                    .build();
            DoPurchase(activity, purchaseParams, additionalData);
        });
    }

    // The SKU details flow is deprecated.
    private void PurchaseSku(SkuDetails skuDetails, final String request_id, final Map<String, Object> additionalData)
    {
        // Same launch sequence as PurchaseProduct, but built from SkuDetails, so no offer token is
        // set.
        executeServiceRequest(() -> {
            Activity activity = mParentActivity;
            activity.setIntent(new Intent());
            // launchBillingFlow
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setObfuscatedAccountId(request_id)
                    .build();
            DoPurchase(activity, purchaseParams, additionalData);
        });
    }

    /**
     * launchBillingFlow only reports whether the purchase UI could start. The purchase outcome
     * itself arrives later through the client's purchases listener. Only a failure to launch is
     * reported here, carrying the request's additionalData.
     */
    private void DoPurchase(Activity activity, BillingFlowParams purchaseParams, Map<String, Object> additionalData) {
        BillingResult billingResult = mBillingClient.launchBillingFlow(activity, purchaseParams);
        int responseCode = billingResult.getResponseCode();

        Log.d(LOG_TAG, "purchase:: Inside try block after launchBillingFlow. Response code = " + responseCode);

        // Check if for some reason we couldn't launch the billing flow
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            mMessageHandler.SendErrorMessage(
                    mBillingUtils.OnIAPPurchaseCallback,
                    responseCode,
                    billingResult.getDebugMessage(),
                    additionalData
            );
        }
    }

    /**
     * The caller builds the params. The acknowledge result is delivered to
     * mGooglePlayBillingListener, not returned here.
     */
    public void acknowledgeUserPurchase(AcknowledgePurchaseParams acknowledgePurchaseParams) {
        Log.d(LOG_TAG, "acknowledgeUserPurchase:: acknowledging user purchase");

        executeServiceRequest(() -> mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, mGooglePlayBillingListener));
    }

    /**
     * The payload must hold "token" and "itemType". Subscriptions are answered right away with
     * success and the token. In-app purchases are consumed through the executor, and their result
     * goes to mGooglePlayBillingListener. If the client is not ready, code 10010 is sent with
     * diagnostics.
     */
    public void consumeAsync(String payload) {
        try {
            Log.d(LOG_TAG, "Consuming products with payload=" + payload);
            JSONObject dataObj = toJSONObject(payload);
            final String token = dataObj.getString("token");
            // A missing key throws JSONException, which the catch below reports on the
            // finish-purchase callback.
            String itemType = dataObj.getString("itemType");

            if (BillingClient.ProductType.SUBS.equals(itemType)) {
                // Consume is only defined for inapp purchases, so the subscription token is
                // forwarded without consuming it.
                Log.d(LOG_TAG, "consumeAsync:: Item is of type SUBS. Returning success to c#.");

                Map<String, Object> data = new HashMap<>();
                data.put("token", token);
                mMessageHandler.SendSuccessMessage(
                        mBillingUtils.OnIAPFinishPurchaseCallback,
                        data);
            }
            else if (isReady()) {
                // Readiness was just checked, so this normally runs directly. The reconnect path
                // is reached only if the connection drops in between.
                executeServiceRequest(() -> {
                    // Consumable IAP items
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(token)
                            .build();

                    ConsumeResponseListener listener = mGooglePlayBillingListener;

                    // Consume the purchase asynchronously and process the result in onConsumeResponse()
                    mBillingClient.consumeAsync(consumeParams, listener);
                });
            }
            else {
                // Unlike most requests, a not-ready client here gets an immediate error rather
                // than a reconnect attempt.
                mMessageHandler.SendErrorWithDiagnostics(
                        mBillingUtils.OnIAPFinishPurchaseCallback,
                        10010,
                        getDiagnostics());
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Exception occurred during purchase", e);

            mMessageHandler.SendNativeException(
                    mBillingUtils.OnIAPFinishPurchaseCallback,
                    e,
                    getDiagnostics()
            );
        }
    }

    /**
     * Queries in-app and, when supported, subscription purchases. The combined result goes to
     * onQueryPurchasesFinished.
     */
    public void getPurchases()
    {
        executeServiceRequest(() -> getPurchasesResult(GooglePlayBillingBridge.this::onQueryPurchasesFinished, true));
    }

    /**
     * Replies with the response code plus a receipts map from signature to original purchase JSON.
     * A failure is sent on the restore callback's error path with the same object, so any receipts
     * gathered are still included.
     */
    public void reclaim() {
        executeServiceRequest(() -> getPurchasesResult(result -> {
            Map<String, Object> obj = new HashMap<>();
            obj.put("RESPONSE_CODE", result.getResponseCode());
            Map<String, String> receipts = new HashMap<>();
            for (Purchase purchase : result.getPurchasesList()) {
                // Keyed by signature, so two purchases with the same signature keep only the later
                // JSON.
                receipts.put(purchase.getSignature(), purchase.getOriginalJson());
            }
            obj.put("receipts", receipts);

            // we only want to send restore complete if the response was ok
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                mMessageHandler.SendSuccessMessage(
                        mBillingUtils.OnIAPRestorePurchaseCallback,
                        obj);
            }
            // otherwise we want to send a failure to ensure correct restore flow is followed
            else {
                mMessageHandler.SendErrorMessage(
                        mBillingUtils.OnIAPRestorePurchaseCallback,
                        result.getResponseCode(),
                        obj
                );
            }
        }, true));
    }

    /**
     * Consumes every in-app purchase the query returns, each as a separate executor request.
     * Outcomes are only logged, and no message is sent to the native side.
     */
    public void clearPaymentQueue() {
        executeServiceRequest(() -> {
            ClearQueueListener listener = new ClearQueueListener();

            // Get a list of the unconsumed items
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            mBillingClient.queryPurchasesAsync(queryPurchasesParams, listener);
        });
    }

    /**
     * Passes false, so only in-app purchases are listed. Each purchase contributes its first
     * product id: a purchase of [a, b] adds a, and a purchase with no products adds nothing.
     */
    public void getUnconsumedProducts() {
        executeServiceRequest(() -> getPurchasesResult(result -> {
            // The debug message comes from the INAPP query result, since that is the BillingResult
            // kept in PurchasesResult.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                mMessageHandler.SendErrorMessage(
                        mBillingUtils.OnIAPGetUnconsumedProductsCallback,
                        result.getResponseCode(),
                        result.getBillingResult().getDebugMessage());
            }
            else {
                List<String> productIds = new ArrayList<>();
                for (Purchase purchase : result.purchasesList) {
                    // Each purchase is assumed to reference one productId; only the first productId is used.
                    if (purchase.getProducts().isEmpty()) {
                        Log.e(LOG_TAG, "No product ids returned for purchase " + purchase.getOrderId());
                        continue;
                    }
                    if (purchase.getProducts().size() > 1) {
                        Log.w(LOG_TAG, "More than one product in this purchase. Using only the first");
                    }
                    productIds.add(purchase.getProducts().get(0));
                }

                Map<String, Object> data = new HashMap<>();
                data.put("productIds", productIds);
                mMessageHandler.SendSuccessMessage(
                        mBillingUtils.OnIAPGetUnconsumedProductsCallback,
                        data);
            }
        }, false));
    }

    /**
     * Runs the provided runnable through the executor if the billing service connection is ready,
     * and otherwise retries the connection first.
     *
     * @param runnable The runnable that will be executed when the billing service is connected.
     */
    protected void executeServiceRequest(Runnable runnable) {
        // A not-ready client hands the runnable to retryConnectionAndThen, which runs it after a
        // reconnect or once attempts run out.
        if (isReady()) {
            mExecutor.execute(runnable);
        } else {
            retryConnectionAndThen(runnable);
        }
    }

    /**
     * Executes the runnable through the executor if the connection is ready, without any retry on
     * lack of connection.
     *
     * @param runnable The runnable that will be executed.
     */
    protected void executeServiceRequestWithoutReconnect(Runnable runnable) {
        // When the client is not ready, the runnable is discarded without running, and its reply
        // to the native side never happens.
        if (isReady()) {
            mExecutor.execute(runnable);
        }
    }

    private boolean isPublicKeyEmpty(){
        return mPublicKey == null || mPublicKey.length() == 0;
    }

    /**
     * The INAPP query runs first. When subscriptions are requested and supported, a SUBS query
     * follows from inside its callback, and subscription purchases are appended only if that query
     * returns OK. The combined result always carries the INAPP BillingResult, so a SUBS failure
     * shows up only in the log.
     */
    private void getPurchasesResult(final GetPurchaseResultListener listener, final boolean includeSubscriptions) {
        final long startTime = System.currentTimeMillis();
        // Query the purchase async
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        // The SUBS query below runs even when this INAPP result is not OK.
        mBillingClient.queryPurchasesAsync(queryPurchasesParams, (result, purchases) -> {
            long queryPurchasesTime = System.currentTimeMillis();
            Log.i(LOG_TAG, "getPurchaseResultForPurchases::Querying purchases elapsed time: "
                    + (queryPurchasesTime - startTime) + "ms");
            // If there are subscriptions supported, we add subscription rows as well
            if (includeSubscriptions && areSubscriptionsSupported()) {
                // Query the sub purchases async
                QueryPurchasesParams querySubscriptionsParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();
                mBillingClient.queryPurchasesAsync(querySubscriptionsParams, (result1, subscriptionPurchases) -> {
                    long querySubscriptionsTime = System.currentTimeMillis();
                    Log.i(LOG_TAG, "getPurchaseResultForPurchases::Querying purchases and subscriptions elapsed time: "
                            + (querySubscriptionsTime - startTime) + "ms");
                    Log.i(LOG_TAG, "getPurchaseResultForPurchases::Querying subscriptions result code: "
                            + result1.getResponseCode());

                    if (result1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Subscription purchases are appended after the in-app ones.
                        purchases.addAll(subscriptionPurchases);
                    }
                    else {
                        Log.e(LOG_TAG, "getPurchaseResultForPurchases::Got an error response trying to query subscription purchases. Response code = "
                                + result1.getResponseCode());
                    }

                    listener.onGetPurchaseResultResponse(new PurchasesResult(result, purchases));
                });
            }
            else {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(LOG_TAG, "getPurchaseResultForPurchases::Skipped subscription purchases query");
                } else {
                    Log.w(LOG_TAG, "getPurchaseResultForPurchases:: Got an error response code: " + result.getResponseCode());
                }

                listener.onGetPurchaseResultResponse(new PurchasesResult(result, purchases));
            }
        });
    }

    /**
     * Also false while the initialization flag is set. Each false result logs the full diagnostics
     * string, which itself makes two feature-support calls.
     */
    protected boolean isReady() {
        boolean isReady = mBillingClient != null && mBillingClient.isReady() && !mInitializationParametersInvalid;
        if (!isReady) {
            Log.w(LOG_TAG, getDiagnostics());
        }
        return isReady;
    }

    /**
     * On OK, the purchases go to the listener's processPurchases with an OK code. Otherwise an
     * error marked "no_transaction" is sent on the purchase callback with the result's code.
     */
    private void onQueryPurchasesFinished(PurchasesResult result) {
        if (mBillingClient != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(LOG_TAG, "Query inventory was successful.");
            mGooglePlayBillingListener.processPurchases(BillingClient.BillingResponseCode.OK, result.getPurchasesList());
            return;
        }
        Log.w(LOG_TAG, "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
        HashMap<String, Object> data = new HashMap<>();
        data.put("no_transaction", true);
        mMessageHandler.SendErrorMessage(mBillingUtils.OnIAPPurchaseCallback, result.getResponseCode(), data);
    }

    /**
     * Pairs the BillingResult of the INAPP query with the merged purchase list.
     */
    private static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    /**
     * Receives the merged result from getPurchasesResult.
     */
    private interface GetPurchaseResultListener {
        void onGetPurchaseResultResponse(PurchasesResult result);
    }

    /**
     * Receives one response per pair of INAPP and SUBS detail queries.
     */
    private interface QueryResultListener {
        void onDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
    }

    /**
     * A non-null BillingResult for a type marks that type's response as received. The detail
     * results may still be null, and doAction tolerates that.
     */
    private static class QueryState {
        private BillingResult mInAppBillingResult = null;
        private QueryProductDetailsResult mInAppDetailsList = null;
        private BillingResult mSubsBillingResult = null;
        private QueryProductDetailsResult mSubsDetailsList = null;
        private final QueryResultListener listener;


        public QueryState(QueryResultListener listener) {
            this.listener = listener;
        }

        /**
         * Stores the in-app detail result and its BillingResult.
         */
        public void setInAppDetails(QueryProductDetailsResult details, BillingResult billingResult) {
            mInAppDetailsList = details;
            mInAppBillingResult = billingResult;
        }

        /**
         * Stores the subscription detail result and its BillingResult.
         */
        public void setSubsDetails(QueryProductDetailsResult details, BillingResult billingResult) {
            mSubsDetailsList = details;
            mSubsBillingResult = billingResult;
        }

        /**
         * Checks to see if all responses from the queries have been received. If so, combines the
         * results and reports them to the listener.
         */
        public void doAction() {
            // Wait till both results have been received
            if (mInAppBillingResult != null && mSubsBillingResult != null) {
                // In-app details are added before subscription details, which is the order that
                // purchase relies on when it picks the first entry.
                List<ProductDetails> skuDetailsList = new ArrayList<>();

                // Add only if the list is not null
                if (mInAppDetailsList != null) {
                    skuDetailsList.addAll(mInAppDetailsList.getProductDetailsList());
                }

                if (mSubsDetailsList != null) {
                    skuDetailsList.addAll(mSubsDetailsList.getProductDetailsList());
                }

                // Report the subscriptions result if the inapp query failed and the subscriptions
                // result is not -2 (unsupported feature).
                // Otherwise, report the inapp result.
                if (mSubsBillingResult.getResponseCode() != BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED
                        && mInAppBillingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // Cases: if in-app is OK, the in-app result is reported whatever the
                    // subscription result. If in-app is ERROR and subscriptions are
                    // FEATURE_NOT_SUPPORTED, the in-app ERROR is reported. If in-app is ERROR and
                    // subscriptions are OK, the subscription OK is reported with whatever
                    // subscriptions were found.
                    listener.onDetailsResponse(mSubsBillingResult, skuDetailsList);
                }
                else {
                    listener.onDetailsResponse(mInAppBillingResult, skuDetailsList);
                }
            }
        }
    }

    // This only handles unconsumed in-app products
    private class ClearQueueListener implements ConsumeResponseListener, PurchasesResponseListener {
        /**
         * One instance handles the query response and then serves as the consume listener for
         * every purchase that query returns.
         */
        public ClearQueueListener() {
        }
        /**
         * A failed consume is only logged; nothing is reported to the native side.
         */
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            Log.d(LOG_TAG, "Consuming " + purchaseToken);
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.d(LOG_TAG, "An error occurred with item " + purchaseToken
                        + ": " + billingResult.getDebugMessage());
            }
        }
        /**
         * On a failed query nothing is consumed, and only a log line records it.
         */
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.d(LOG_TAG, "Could not get unconsumed purchases");
            }
            else {
                Log.d(LOG_TAG, "Unconsumed consumables: " + purchases);

                // Consume the purchase asynchronously and process the result in onConsumeResponse()
                for (Purchase purchase: purchases) {
                    // Wrap the request in a Runnable so it goes through the executor
                    Runnable runnable = () -> {
                        ConsumeParams.Builder consumeParamsBuilder = ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken());
                        // Inside the lambda, this is the ClearQueueListener, so each consume
                        // result comes back to onConsumeResponse above.
                        mBillingClient.consumeAsync(consumeParamsBuilder.build(), this);
                    };
                    // Each consume is a separate request and may reconnect on its own.
                    executeServiceRequest(runnable);
                }
            }
        }
    }

    /**
     * Any non-OK code counts as unsupported; such codes are logged as warnings.
     */
    public boolean areSubscriptionsSupported() {
        BillingResult result = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = result.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(LOG_TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Checks to ensure that we can make purchases and sends the appropriate reply back through the
     * initialization callback.
     */
    private void sendInitializationMessage() {
        // A null or not-ready client is reported as BILLING_NOT_SUPPORTED on the initialization
        // callback.
        if (mBillingClient == null || !mBillingClient.isReady()){
            mMessageHandler.SendErrorMessage(
                    mBillingUtils.OnIAPInitializationCallback,
                    BillingUtils.BILLING_NOT_SUPPORTED,
                    "Billing is not supported."
            );
            return;
        }
        // Billing client is ready means purchase is supported.
        Log.d(LOG_TAG, "'INAPP' purchase is supported = true");        
        // Success carries no data; readiness alone is taken as purchase support.
        mMessageHandler.SendSuccessMessage(mBillingUtils.OnIAPInitializationCallback, null);
    }

    /**
     * Builds a one-line status string from the connection flags, two live feature-support checks,
     * client readiness, Play Store version and OS release. It is attached to log and error
     * messages and logged on every failed isReady check.
     */
    private String getDiagnostics() {
        boolean billingClientIsNull = mBillingClient == null;
        boolean isSubscriptionSupported = !billingClientIsNull &&
            mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
        boolean isProductDetailsSupported = !billingClientIsNull &&
            mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() == BillingClient.BillingResponseCode.OK;

         return "[onServiceConnected invoked: "         + mDiagnosticServiceConnectedCalled +
                ", onServiceDisconnected invoked: "     + mDiagnosticServiceDisconnectedCalled +
                ", serviceConnected: "                  + mDiagnosticIsServiceConnected +
                ", initializationParametersInvalid: "   + mInitializationParametersInvalid +
                ", subscription supported check: "      + isSubscriptionSupported +
                ", productDetails supported check: "    + isProductDetailsSupported +
                ", Billing client is null: "            + billingClientIsNull +
                ", Billing client is ready: "           + (billingClientIsNull ? false : mBillingClient.isReady()) +
                ", Google play store version: "         + getGooglePlayVersion() +
                ", OS version: "                        + Build.VERSION.RELEASE +
                "]";
    }

    /**
     * Looks up the Play Store package and returns its versionName, or "unknown version" when the
     * package is not installed.
     */
    public String getGooglePlayVersion() {
        try {
            PackageInfo playStoreInfo = mParentActivity.getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_META_DATA);
            return playStoreInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            return "unknown version";
        }
    }

    /**
     * Reads a string from the application's manifest meta-data. A missing meta-data bundle raises
     * NullPointerException, which is caught here, so every failure, and a missing key, yields
     * null.
     */
    private String getMetadata(String key) {
        try {
            ApplicationInfo ai = mParentActivity.getPackageManager()
                    .getApplicationInfo(mParentActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound", e);
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Failed to load meta-data, NullPointer", e);
        }
        return null;
    }

    /**
     * Attempts to reconnect the billing client up to a maximum number of attempts. If successful, the
     * runnable will be dispatched to the executor, and if the attempts are exhausted, a log message
     * is sent through the native log callback.
     *
     * @param runnable the runnable to execute after reconnecting.
     */
    private void retryConnectionAndThen(Runnable runnable){
        // Every reconnect sequence starts at attempt 0.
        retryConnectionAndThen(0, runnable);
    }

    /**
     * Attempts to reconnect the billing client up to a maximum number of attempts. If successful, the
     * runnable will be dispatched to the executor, and if the attempts are exhausted, a log message
     * is sent through the native log callback.
     *
     * @param currentRetry The current retry attempt; bounded by MAX_RECONNECT_ATTEMPTS.
     * @param runnable The runnable to run upon successful reconnect.
     */
    private void retryConnectionAndThen(int currentRetry, Runnable runnable) {
        // The branch follows the client's connection state. CONNECTED runs the request at once.
        // CLOSED, as after destroy, needs a new client, because a closed BillingClient cannot be
        // started again. Any other state starts a connection while attempts remain, and after the
        // limit runs the request only if the client is ready.
        if (mBillingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
            executeServiceRequestWithoutReconnect(runnable);
        }
        else if (mBillingClient.getConnectionState() == BillingClient.ConnectionState.CLOSED) {
            PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .enablePrepaidPlans()
                    .build();
            // The new client keeps the same purchases listener, so purchase updates still reach
            // the same handler.
            mBillingClient = BillingClient.newBuilder(mParentActivity)
                    .setListener(mGooglePlayBillingListener)
                    .enablePendingPurchases(pendingPurchasesParams)
                    .build();
            // The new client is not connected yet, so this call returns here with the counter back
            // at 0 and takes the startConnection branch.
            executeServiceRequest(runnable);
        }
        else if (currentRetry >= MAX_RECONNECT_ATTEMPTS) {
            Log.w(LOG_TAG, "Max reconnection attempts reached, stopping retries");
            // Sent on the native log callback with code 10011 and DEBUG level.
            mMessageHandler.SendLogMessage(
                    mBillingUtils.OnIAPNativeLogCallback,
                    LOG_TAG,
                    Log.DEBUG,
                    10011,
                    "Max reconnection attempts reached, stopping retries"
            );
            // One last attempt, which runs only if the client became ready meanwhile; otherwise
            // the request is discarded.
            executeServiceRequestWithoutReconnect(runnable);
        }
        else {
            mBillingClient.startConnection(new BillingClientStateListener(){

                // A disconnect during the reconnect still tries the request once; since the client
                // is not ready, it is usually discarded.
                public void onBillingServiceDisconnected() {
                    mMessageHandler.SendLogMessage(
                            mBillingUtils.OnIAPNativeLogCallback,
                            LOG_TAG,
                            Log.VERBOSE,
                            BillingUtils.BILLING_SERVICE_DISCONNECTED,
                            getDiagnostics()
                    );
                    executeServiceRequestWithoutReconnect(runnable);
                }

                // Only OK runs the request and logs a reconnect. Any other code backs off and
                // tries again with the counter raised by one.
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        mMessageHandler.SendLogMessage(
                                mBillingUtils.OnIAPNativeLogCallback,
                                LOG_TAG,
                                Log.VERBOSE,
                                BillingUtils.BILLING_SERVICE_RECONNECTED,
                                getDiagnostics()
                        );
                        executeServiceRequestWithoutReconnect(runnable);
                    } else {
                        // Exponential backoff with a maximum delay cap
                        long delay = Math.min(
                                (long) (INITIAL_RECONNECT_DELAY_MS * Math.pow(RECONNECT_DELAY_MULTIPLIER, currentRetry)),
                                MAX_RECONNECT_DELAY_MS
                        );
                        
                        // Trace with these constants: attempt 0 fails and waits 1000 ms, attempt 1
                        // waits 2000 ms, attempt 2 waits 4000 ms, and attempt 3 reaches the max
                        // branch. That is at most 7000 ms of waiting in total.
                        Log.w(LOG_TAG, "Reconnect attempt " + currentRetry + " failed, retrying in " + delay + "ms");
                        
                        try {
                            // The sleep blocks whichever thread delivered this setup callback for
                            // the whole delay.
                            Thread.sleep(delay);
                            retryConnectionAndThen(currentRetry + 1, runnable);
                        } catch (InterruptedException e) {
                            Log.e(LOG_TAG, e.getMessage());
                            // Restores the interrupt flag. The request is not run and no reply is
                            // sent for it.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            });
        }
    }
}
