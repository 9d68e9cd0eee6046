/*
 * Fetches the device advertising ID and limited-ad-tracking flag through reflection, so the Google
 * Play Services ads identifier library is needed only at run time. A single shared instance
 * resolves the three reflected methods once, in its constructor. loadAdvertisingInfo must then run
 * off the main thread: it calls getAdvertisingIdInfo and reads both values from the returned info
 * object. After that, getAdId and getLimitedAdTracking return the cached results.
 */
package com.meldelix.sdk.mobileads.googleplayservices;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;

public class GooglePlayServicesProxy {
    
    /**
     * Both class handles are resolved when this interface is first initialized;
     * loadAdvertisingInfo treats a null AdvertisingIdClient as the library being absent.
     */
    interface GooglePlayServicesClass {        
        public static final Class<?> AdvertisingIdClient 
                = ReflectionClass.load("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        public static final Class<?> Info
                = ReflectionClass.load("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
    }

    private static final String TAG = "GooglePlayServicesProxy";
    private static GooglePlayServicesProxy INSTANCE = null;

    private ReflectionMethod mGetAdvertisingIdInfoMethod;
    private ReflectionMethod mGetIdMethod;
    private ReflectionMethod mIsLimitedAdTrackingEnabledMethod;

    private boolean mLoaded = false;
    private String mAdId = null;
    private boolean mLimitedAdTracking = false;

    /**
     * If any of the three lookups throws NoSuchMethodException, the error is only logged and
     * construction still completes.
     */
    private GooglePlayServicesProxy() {

        try {
            mGetAdvertisingIdInfoMethod =
                new ReflectionMethod(GooglePlayServicesClass.AdvertisingIdClient, "getAdvertisingIdInfo", Context.class);
            mGetIdMethod =
                new ReflectionMethod(GooglePlayServicesClass.Info, "getId");
            mIsLimitedAdTrackingEnabledMethod =
                new ReflectionMethod(GooglePlayServicesClass.Info, "isLimitAdTrackingEnabled");
        } catch (final NoSuchMethodException e) {
           Log.e(TAG, "Could not perform reflection inside "
                    + TAG + " with message: " + e.toString());
        }
    }

    /**
     * Synchronized so that concurrent first callers share one instance instead of each building
     * its own set of reflected methods.
     */
    public synchronized static GooglePlayServicesProxy getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GooglePlayServicesProxy();
        }
        return INSTANCE;
    }

    /**
     * Retrieves Advertising ID and Limited Ad Tracking flag
     * Caches the values in memory for future calls
     * @param context Context to use for request
     * @throws ClassNotFoundException Thrown when Google Play Services library 
     *         is not present in project 
     */
    public synchronized void loadAdvertisingInfo(final Context context) throws ClassNotFoundException {
        // Once a fetch attempt has run, later calls return at once, even if that attempt failed or
        // found no info object.
        if (mLoaded) {
            return;
        }
        if (GooglePlayServicesClass.AdvertisingIdClient == null) {
            throw new ClassNotFoundException(
                "AdvertisingIdClient not found.  The GooglePlayServices SDK is missing!");
        }

        // A null context or a main-thread call returns without setting mLoaded, so the caller can
        // retry later from a background thread.
        if (context == null) {
            Log.e(TAG, "Load Adveriting Info failed, context is null");
            return;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e(TAG, "Load Advertising Info failed: attempting to fetch in main thread");                
            return;
        }

        try {
            Object advertingInfo = 
                mGetAdvertisingIdInfoMethod.invokeObject(null, context);

            if (advertingInfo != null) {
                mAdId = mGetIdMethod.invokeString(advertingInfo, null);
                Log.d(TAG, "Ad ID:" + mAdId);
                mLimitedAdTracking = 
                        mIsLimitedAdTrackingEnabledMethod.invokeBoolean(advertingInfo, false);
                Log.d(TAG, "Limited Ad Tracking:" + mLimitedAdTracking);
            } else {
                Log.d(TAG, "Failed to fetch advertising info, " + 
                        "advertingInfo object is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Advertising info is unavailable", e);
        }
        // Set after the try block, so whatever was read is cached for every later call, including
        // the untouched null ID and false flag after a failed call.
        mLoaded = true;
    }

    public String getAdId() {
        return mAdId;
    }

    public boolean getLimitedAdTracking() {
        return mLimitedAdTracking;
    }
}
