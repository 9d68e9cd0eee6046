/*
 * Robolectric tests that drive the Google Play bridge and the Amazon service through the entry
 * points Unity calls. Each test reads the answers that arrive as UnityPlayer messages to the
 * "Billing" object's InvokeCallback. Each test seeds the billing stores with setStore, builds and
 * connects a bridge or service, makes calls, and then uses next() to wait for the answer carrying
 * a given callbackId. An answer is JSON whose "data" and "error" fields are themselves JSON
 * strings, which data() and errorCode() parse a second time.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.util.Base64;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.unity3d.player.UnityPlayer;

import inapppurchase.meldelix.com.androidbillingpluginlibrary.unity.AmazonBillingServiceUnity;
import inapppurchase.meldelix.com.androidbillingpluginlibrary.unity.GooglePlayBillingBridgeUnity;

import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game's billing calls, made as its C# scripts make them; answers read from InvokeCallback. */
@RunWith(RobolectricTestRunner.class)
public class BillingPluginTest {

    /**
     * The bridge and the service both receive these pipe-separated callback ids, and every id that
     * next() waits for in this class is one of them.
     */
    private static final String CALLBACKS = "init|products|purchase|restore|finish|log|user|unconsumed";
    /**
     * A one-time product whose 990000 price micros pair with the formatted "$0.99" that
     * playSendsProducts expects back.
     */
    private static final String GEMS = "{\"productId\":\"gems\",\"type\":\"inapp\",\"title\":\"Gems\",\"description\":\"100 gems\","
            + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$0.99\",\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\"}}";
    /**
     * A subscription with two pricing phases: a free P1W phase, then $4.99 per P1M.
     * playSendsProducts expects the free phase's period as freeTrialPeriod and the paid phase's
     * values as price and subscriptionPeriod.
     */
    private static final String VIP = "{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"VIP\",\"description\":\"Monthly\","
            + "\"subscriptionOfferDetails\":[{\"offerIdToken\":\"o1\",\"pricingPhases\":["
            + "{\"formattedPrice\":\"Free\",\"priceAmountMicros\":0,\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1W\"},"
            + "{\"formattedPrice\":\"$4.99\",\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1M\"}]}]}";
    /**
     * Its purchaseToken t1 is the token that playFinishConsumes consumes, and playOwnedPurchases
     * expects this exact string back as the restored receipt.
     */
    private static final String GEMS_PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"gems\",\"purchaseToken\":\"t1\",\"purchaseState\":0}";

    /**
     * Filled by the listener and drained by next(). Being a blocking queue lets poll() wait
     * briefly for an answer instead of spinning.
     */
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    /**
     * Keeps only messages sent to the "Billing" game object's InvokeCallback, which is the name
     * every bridge and service here is constructed with.
     */
    private final UnityPlayer.MessageListener listener = (gameObject, method, message) -> {
        if (gameObject.equals("Billing") && method.equals("InvokeCallback")) {
            messages.add(message);
        }
    };
    private MeldelixUnityActivity game;

    @Before
    public void launchGame() {
        // setup() takes the activity through create, start and resume, so the game activity exists
        // before any bridge is built.
        game = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        UnityPlayer.addMessageListener(listener);
        // Both stores start empty in every test; a test that needs products, receipts or a user
        // calls setStore again before connecting. amazonErrorCodes relies on this empty default
        // with its null user.
        BillingClient.setStore(List.of(), List.of());
        PurchasingService.setStore(null, List.of(), List.of());
    }

    @After
    public void stopListening() {
        // addMessageListener is static, so without this the listeners of finished tests would stay
        // registered alongside later ones.
        UnityPlayer.removeMessageListener(listener);
    }

    /** The next answer for the callback, while the main looper runs as the game's would. */
    private JSONObject next(String callbackId) throws Exception {
        // Polls for up to 10 seconds of wall-clock time. Any message whose callbackId differs is
        // taken off the queue and lost, so a test must wait for its answers in the order it needs
        // them.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            // Robolectric leaves the main looper paused here, so tasks posted to it run only when
            // the test idles it. Without this call, answers delivered through the main thread
            // would never arrive.
            shadowOf(getMainLooper()).idle();
            String message = messages.poll(10, TimeUnit.MILLISECONDS);
            if (message != null && new JSONObject(message).getString("callbackId").equals(callbackId)) {
                return new JSONObject(message);
            }
        }
        // Fails the test with the name of the callback that never answered.
        throw new AssertionError("no answer for " + callbackId);
    }

    private static JSONObject data(JSONObject answer) throws Exception {
        return new JSONObject(answer.getString("data"));
    }

    private static int errorCode(JSONObject answer) throws Exception {
        return new JSONObject(answer.getString("error")).getInt("errorCode");
    }

    /** A throwaway key standing for the game's public key: nothing here signs with its private half. */
    private static String publicKey() throws Exception {
        // A fresh RSA key on each call, Base64-encoded without line breaks. The fixed signature
        // string in the seeded purchases does not verify against it, which is what the
        // signature-rejection tests rely on.
        return Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** The Play Store app as a device has it installed. */
    private void installPlayStore() {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.versionName = "40.2.21";
        // Makes the package manager report the Play Store with this version name, which
        // playOwnedPurchases reads back through getGooglePlayVersion.
        // playWithoutPlayStoreIsUnavailable skips this step.
        shadowOf(game.getPackageManager()).installPackage(playStore);
    }

    private GooglePlayBillingBridgeUnity connectedBridge(String key) throws Exception {
        installPlayStore();
        // The arguments are the game object to answer, the public key (null is accepted) and the
        // callback ids.
        GooglePlayBillingBridgeUnity bridge = new GooglePlayBillingBridgeUnity("Billing", key, CALLBACKS);
        bridge.startServiceConnection();
        // Consumes the init answer, so callers wait only for answers that come after the
        // connection.
        assertTrue(data(next("init")).getBoolean("status"));
        return bridge;
    }

    @Test
    public void playConnects() throws Exception {
        connectedBridge(null);
        // Even with no key the bridge connects, and it then sends a "log" answer whose error
        // carries logCode 10013.
        assertEquals(10013, new JSONObject(next("log").getString("error")).getInt("logCode"));
    }

    @Test
    public void playSendsProducts() throws Exception {
        BillingClient.setStore(List.of(new ProductDetails(GEMS), new ProductDetails(VIP)), List.of());
        GooglePlayBillingBridgeUnity bridge = connectedBridge(null);

        // Three ids are asked for. The unknown one is dropped, and the two known ones come back in
        // the order gems, vip.
        bridge.getProductDetailsAsync("[\"gems\",\"vip\",\"unknown\"]");
        JSONArray products = data(next("products")).getJSONArray("products");
        assertEquals(2, products.length());
        JSONObject gems = products.getJSONObject(0), vip = products.getJSONObject(1);
        assertEquals("$0.99", gems.getString("price"));
        assertEquals(990000, gems.getLong("price_amount_micros"));
        assertEquals("$4.99", vip.getString("price"));
        assertEquals("P1M", vip.getString("subscriptionPeriod"));
        assertEquals("P1W", vip.getString("freeTrialPeriod"));

        bridge.getProductDetailsAsync("[]");
        // An empty id list gives a JSON null for "products" rather than an empty array.
        assertTrue(data(next("products")).isNull("products"));
    }

    @Test
    public void playPurchaseWithoutKeyIsRefused() throws Exception {
        BillingClient.setStore(List.of(new ProductDetails(GEMS)), List.of());
        // With a null key the purchase is answered with errorCode 5. The request_id r1 is echoed
        // in data so the game can match the answer to its request.
        connectedBridge(null).purchase("{\"product_id\":\"gems\",\"request_id\":\"r1\"}", "Billing", "");
        JSONObject answer = next("purchase");
        assertEquals(5, errorCode(answer));
        assertEquals("r1", data(answer).getString("request_id"));
    }

    @Test
    public void playPurchaseCancelled() throws Exception {
        BillingClient.setStore(List.of(new ProductDetails(GEMS)), List.of());
        // The store holds no purchase for this flow, and the bridge reports USER_CANCELED with
        // status false.
        connectedBridge(publicKey()).purchase("{\"product_id\":\"gems\",\"request_id\":\"r1\"}", "Billing", "");
        JSONObject answer = next("purchase");
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, errorCode(answer));
        assertFalse(data(answer).getBoolean("status"));
    }

    @Test
    public void playPurchaseWithUnverifiedSignatureIsRejected() throws Exception {
        // The purchase exists, but its signature string does not verify against the generated key,
        // so the answer carries error 10004.
        BillingClient.setStore(List.of(new ProductDetails(GEMS)), List.of(new Purchase(GEMS_PURCHASE, "c2lnbmF0dXJl")));
        connectedBridge(publicKey()).purchase("{\"product_id\":\"gems\",\"request_id\":\"r1\"}", "Billing", "");
        JSONObject answer = next("purchase");
        assertEquals(10004, errorCode(answer));
        assertFalse(data(answer).getBoolean("status"));
    }

    @Test
    public void playFinishConsumes() throws Exception {
        BillingClient.setStore(List.of(new ProductDetails(GEMS)), List.of(new Purchase(GEMS_PURCHASE, "c2lnbmF0dXJl")));
        GooglePlayBillingBridgeUnity bridge = connectedBridge(publicKey());

        // The first consume of t1 succeeds and echoes the token. A second consume of the same
        // token gets ITEM_NOT_OWNED because it is already consumed.
        bridge.consumeAsync("{\"token\":\"t1\",\"itemType\":\"inapp\"}");
        JSONObject finish = data(next("finish"));
        assertTrue(finish.getBoolean("status"));
        assertEquals("t1", finish.getString("token"));

        bridge.consumeAsync("{\"token\":\"t1\",\"itemType\":\"inapp\"}");
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, errorCode(next("finish")));

        // A subs token is answered with success even though s1 was never seeded.
        bridge.consumeAsync("{\"token\":\"s1\",\"itemType\":\"subs\"}");
        assertTrue(data(next("finish")).getBoolean("status"));
    }

    @Test
    public void playOwnedPurchases() throws Exception {
        BillingClient.setStore(List.of(new ProductDetails(GEMS)), List.of(new Purchase(GEMS_PURCHASE, "c2lnbmF0dXJl")));
        GooglePlayBillingBridgeUnity bridge = connectedBridge(publicKey());

        // getPurchases answers on the "purchase" callback, and the unverifiable signature gives
        // 10004 there too.
        bridge.getPurchases();
        assertEquals(10004, errorCode(next("purchase")));

        bridge.reclaim();
        // reclaim sends the receipts keyed by signature, each mapped to the purchase's original
        // JSON.
        assertEquals(GEMS_PURCHASE, data(next("restore")).getJSONObject("receipts").getString("c2lnbmF0dXJl"));

        bridge.getUnconsumedProducts();
        assertEquals("gems", data(next("unconsumed")).getJSONArray("productIds").getString(0));

        // clearPaymentQueue answers nobody: ask until the queue is empty
        bridge.clearPaymentQueue();
        // left starts at 1 so the loop runs at least once. The loop makes up to 50 requests, each
        // of which may wait up to 10 seconds in next().
        int left = 1;
        for (int tries = 0; left > 0 && tries < 50; tries++) {
            bridge.getUnconsumedProducts();
            left = data(next("unconsumed")).getJSONArray("productIds").length();
        }
        assertEquals(0, left);

        assertTrue(bridge.areSubscriptionsSupported());
        assertEquals("40.2.21", bridge.getGooglePlayVersion());
        bridge.destroy();
        // After destroy the bridge no longer reports subscription support.
        assertFalse(bridge.areSubscriptionsSupported());
    }

    @Test
    public void playWithoutPlayStoreIsUnavailable() throws Exception {
        new GooglePlayBillingBridgeUnity("Billing", publicKey(), CALLBACKS).startServiceConnection();
        // Without installPlayStore the connection fails with BILLING_UNAVAILABLE on the init
        // callback.
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, errorCode(next("init")));
    }

    private AmazonBillingServiceUnity amazon() throws Exception {
        AmazonBillingServiceUnity service = new AmazonBillingServiceUnity("Billing");
        service.setCallback(CALLBACKS);
        // setCallback is called before bindService so that the init answer can be routed to
        // "init".
        service.bindService();
        JSONObject init = data(next("init"));
        assertTrue(init.getBoolean("status"));
        assertFalse(init.getBoolean("sandbox_mode"));
        return service;
    }

    private static final UserData PLAYER = new UserData("amzn1.account.player", "US");
    /**
     * A purchase date of epoch 0 is expected back as 1970-01-01T00:00:00Z, so the date is
     * formatted in UTC.
     */
    private static final Receipt COINS_RECEIPT = new Receipt("rc1", "coins", ProductType.CONSUMABLE, new Date(0));

    @Test
    public void amazonSendsProducts() throws Exception {
        PurchasingService.setStore(PLAYER, List.of(new Product("coins", ProductType.CONSUMABLE, "Coins", "50 coins", "$1.99", "icon")), List.of());
        // The unknown SKU is dropped, and product_type is the enum constant's name.
        amazon().getItemSkus("[\"coins\",\"unknown\"]");
        JSONArray products = data(next("products")).getJSONArray("products");
        assertEquals(1, products.length());
        assertEquals("coins", products.getJSONObject(0).getString("product_id"));
        assertEquals("$1.99", products.getJSONObject(0).getString("price"));
        assertEquals("CONSUMABLE", products.getJSONObject(0).getString("product_type"));
    }

    @Test
    public void amazonPurchaseSendsReceipt() throws Exception {
        PurchasingService.setStore(PLAYER, List.of(), List.of(COINS_RECEIPT));
        amazon().purchase("{\"product_id\":\"coins\"}");
        JSONObject receipt = data(next("purchase"));
        assertEquals("rc1", receipt.getString("receipt_id"));
        assertEquals("CONSUMABLE", receipt.getString("product_type"));
        assertEquals("1970-01-01T00:00:00Z", receipt.getString("purchase_date"));
        // The user id comes from the seeded PLAYER and is sent along with the receipt.
        assertEquals("amzn1.account.player", receipt.getString("user_id"));
    }

    @Test
    public void amazonRedeliversAndConsumes() throws Exception {
        PurchasingService.setStore(PLAYER, List.of(), List.of(COINS_RECEIPT));
        AmazonBillingServiceUnity service = amazon();
        // With reset true, the receipt already held by the store is delivered again on the
        // "purchase" callback.
        service.getPurchases("{\"reset\":true}");
        assertEquals("rc1", data(next("purchase")).getString("receipt_id"));

        service.consume("{\"receipt_id\":\"rc1\",\"fulfillment_result\":\"FULFILLED\"}");
        assertEquals("rc1", data(next("finish")).getString("receipt_id"));
    }

    @Test
    public void amazonSendsUserData() throws Exception {
        PurchasingService.setStore(PLAYER, List.of(), List.of());
        amazon().getUserData();
        JSONObject user = data(next("user"));
        assertEquals("amzn1.account.player", user.getString("userId"));
        assertEquals("US", user.getString("marketplace"));
    }

    @Test
    public void amazonErrorCodes() throws Exception {
        // The defaults from launchGame are a null user and empty lists. Init still succeeds, while
        // each later request answers with its own error code.
        AmazonBillingServiceUnity service = amazon();
        service.getItemSkus("[\"coins\"]");
        assertEquals(10007, errorCode(next("products")));
        service.purchase("{\"product_id\":\"coins\"}");
        assertEquals(10008, errorCode(next("purchase")));
        service.getPurchases("{\"reset\":false}");
        assertEquals(10009, errorCode(next("purchase")));
        service.getUserData();
        assertEquals(10014, errorCode(next("user")));
    }
}
