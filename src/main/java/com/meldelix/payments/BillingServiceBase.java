/*
 * Holds five callback names for BillingService subclasses, all taken from one pipe-separated
 * string.
 */
package com.meldelix.payments;

public abstract class BillingServiceBase implements BillingService {

    protected static final String LOG_TAG = "BillingServiceBase";

    protected String OnIAPInitializationCallback;
    protected String OnIAPGetProductsCallback;
    protected String OnIAPPurchaseCallback;
    protected String OnIAPRestorePurchaseCallback;
    protected String OnIAPFinishPurchaseCallback;

    public void setCallbacks(String gameObjects) {
        // split takes a regex, so the pipe is escaped; it drops trailing empty entries, so
        // "a|b|c|d|" yields four and the fifth read throws.
        String[] Callbacks = gameObjects.split("\\|");
        OnIAPInitializationCallback = Callbacks[0];
        OnIAPGetProductsCallback = Callbacks[1];
        OnIAPPurchaseCallback = Callbacks[2];
        OnIAPRestorePurchaseCallback = Callbacks[3];
        OnIAPFinishPurchaseCallback = Callbacks[4];
    }

}
