// Stand-in for the Google Play Billing Library's BillingClient (com.android.billingclient:billing 8).
// It answers unpaid: it connects when the Play Store app is installed, knows only the products and
// purchases a test registers (setStore), and a purchase flow ends USER_CANCELED unless a test registered
// a purchase of that product. Answers reach the listeners on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String PRODUCT_DETAILS = "fff";
    }

    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    private static final List<ProductDetails> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();

    /** Test-facing: the products the store knows and the purchases the user owns (none unless a test says so). */
    public static synchronized void setStore(List<ProductDetails> knownProducts, List<Purchase> ownedPurchases) {
        products.clear();
        products.addAll(knownProducts);
        purchases.clear();
        purchases.addAll(ownedPurchases);
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private volatile int state = ConnectionState.DISCONNECTED;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The params are ignored in this stub.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Builds with no checks, unlike the Play Billing Library, whose build() throws when no
         * listener was set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        state = ConnectionState.CONNECTING;
        boolean playStore;
        try {
            // Connecting here only checks that the Play Store package is installed; the library
            // binds to the Play Store's billing service instead.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            playStore = true;
        } catch (PackageManager.NameNotFoundException e) {
            playStore = false;
        }
        final boolean connected = playStore;
        post(() -> {
            state = connected ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
            stateListener.onBillingSetupFinished(connected ? result(BillingResponseCode.OK)
                    : new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Google Play Store is not installed"));
        });
    }

    public void endConnection() {
        state = ConnectionState.CLOSED;
    }

    public boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return state;
    }

    public BillingResult isFeatureSupported(String feature) {
        // Answers OK for any feature while connected, unlike the library, which answers
        // FEATURE_NOT_SUPPORTED for features the device's Play Store lacks.
        return result(BillingResponseCode.OK);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product wanted : params.productList) {
                for (ProductDetails product : products) {
                    if (product.getProductId().equals(wanted.productId) && product.getProductType().equals(wanted.productType)) {
                        found.add(product);
                    }
                }
            }
        }
        BillingResult result = result(BillingResponseCode.OK);
        post(() -> detailsListener.onProductDetailsResponse(result, new QueryProductDetailsResult(found)));
    }

    /**
     * No purchase screen is shown and the activity is ignored; the outcome comes only from the
     * purchases a test registered.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return result(BillingResponseCode.ERROR);
        }
        List<Purchase> bought = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(params.productId())) {
                    bought.add(purchase);
                }
            }
        }
        if (bought.isEmpty()) {
            post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "The user cancelled"), null));
        } else {
            post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), bought));
        }
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        BillingResult result = result(isReady() && owned(params.getPurchaseToken(), false) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        post(() -> ackListener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        BillingResult result = result(isReady() && owned(params.getPurchaseToken(), true) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        post(() -> consumeListener.onConsumeResponse(result, params.getPurchaseToken()));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : purchases) {
                if (typeOf(purchase).equals(params.productType)) {
                    found.add(purchase);
                }
            }
        }
        BillingResult result = result(BillingResponseCode.OK);
        post(() -> purchasesListener.onQueryPurchasesResponse(result, found));
    }

    /** Whether the user owns the purchase with this token; consuming takes it away. */
    private static synchronized boolean owned(String token, boolean consume) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(token)) {
                return !consume || purchases.remove(purchase);
            }
        }
        return false;
    }

    private static synchronized String typeOf(Purchase purchase) {
        for (ProductDetails product : products) {
            if (purchase.getProducts().contains(product.getProductId())) {
                return product.getProductType();
            }
        }
        return ProductType.INAPP;
    }

    /** Every call but connecting needs the connection. */
    private BillingResult result(int code) {
        return isReady() ? new BillingResult(code, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected to the Play Store");
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
