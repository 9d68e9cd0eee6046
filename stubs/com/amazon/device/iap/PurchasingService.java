// Stand-in for Amazon In-App Purchasing's PurchasingService (com.amazon.device.iap). It answers unpaid: it knows a
// signed-in user, products and receipts only when a test sets them (setStore). Without a user every request
// fails; a purchase fails unless a test registered a receipt for its SKU. Answers reach the registered
// listener on the main thread.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {

    /** The stand-in is no Amazon App Tester. */
    public static final boolean IS_SANDBOX_MODE = false;

    private static PurchasingListener listener;
    private static UserData user;
    private static final List<Product> products = new ArrayList<>();
    private static final List<Receipt> receipts = new ArrayList<>();

    /** Test-facing: the signed-in user (null: none), the products the store knows and the user's receipts. */
    public static synchronized void setStore(UserData signedIn, List<Product> knownProducts, List<Receipt> ownedReceipts) {
        user = signedIn;
        products.clear();
        products.addAll(knownProducts);
        receipts.clear();
        receipts.addAll(ownedReceipts);
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static synchronized RequestId getUserData() {
        RequestId requestId = new RequestId();
        UserDataResponse response = new UserDataResponse(requestId, user != null, user);
        post(() -> listener.onUserDataResponse(response));
        return requestId;
    }

    public static synchronized RequestId getProductData(Set<String> skus) {
        RequestId requestId = new RequestId();
        Map<String, Product> found = new HashMap<>();
        Set<String> unavailable = new HashSet<>(skus);
        for (Product product : products) {
            if (user != null && unavailable.remove(product.getSku())) {
                found.put(product.getSku(), product);
            }
        }
        ProductDataResponse response = new ProductDataResponse(requestId, user != null, found, unavailable);
        post(() -> listener.onProductDataResponse(response));
        return requestId;
    }

    public static synchronized RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        Receipt bought = null;
        for (Receipt receipt : receipts) {
            if (user != null && receipt.getSku().equals(sku)) {
                bought = receipt;
            }
        }
        PurchaseResponse response = new PurchaseResponse(requestId, user, bought != null, bought);
        post(() -> listener.onPurchaseResponse(response));
        return requestId;
    }

    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        RequestId requestId = new RequestId();
        List<Receipt> owned = user == null ? new ArrayList<>() : new ArrayList<>(receipts);
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId, user, user != null, owned);
        post(() -> listener.onPurchaseUpdatesResponse(response));
        return requestId;
    }

    /** A fulfilled consumable is used up; other receipts stay. */
    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        receipts.removeIf(receipt -> receipt.getReceiptId().equals(receiptId)
                && result == FulfillmentResult.FULFILLED && receipt.getProductType() == ProductType.CONSUMABLE);
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
