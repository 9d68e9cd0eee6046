/*
 * Turns off location collection in two ad SDKs through reflection, so neither SDK has to be
 * present when this code is compiled. Each method reads a static holder object from an adapter
 * class and looks up a boolean setter by class and member name. It then invokes that setter on the
 * holder with false. A method returns true only when every reflective step succeeds. Any
 * exception, such as a class missing at runtime, is logged as a warning and turned into false, so
 * callers can try both paths in either order.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MeldelixAdapterHelper {

    private static final String LOG_TAG = "MeldelixAdapterHelper";

    // APPLOVIN

    public static final String GOOGLE_APPLOVIN_MEDIATION_ADAPTER_CLASS_NAME = "com.google.ads.mediation.applovin.AppLovinMediationAdapter";
    /**
     * Read with a null receiver in disableGoogleApplovinLocationSharing, so this must name a
     * static field.
     */
    public static final String APPLOVIN_SDK_SETTINGS_FIELD_NAME = "appLovinSdkSettings";
    public static final String APPLOVIN_SDK_SETTINGS_CLASS_NAME = "com.applovin.sdk.AppLovinSdkSettings";
    public static final String APPLOVIN_SET_LOCATION_COLLECTION_ENABLED_METHOD_NAME = "setLocationCollectionEnabled";

    /**
     * Name of the static field holding the adapter's companion object; the setter itself is
     * declared on the nested $Companion class named below.
     */
    public static final String COMPANION = "Companion";
    public static final String HELIUM_APPLOVIN_ADAPTER_CLASS_NAME = "com.chartboost.mediation.applovinadapter.AppLovinAdapter";
    public static final String HELIUM_APPLOVIN_ADAPTER_COMPANION_CLASS_NAME = HELIUM_APPLOVIN_ADAPTER_CLASS_NAME + "$Companion";
    public static final String HELIUM_APPLOVIN_ADAPTER_COMPANION_SET_LOCATION_SHARING_FIELD = "setLocationSharing";

    // Disables location collection for the AppLovin SDK mediated through Google GAM
    public static boolean disableGoogleApplovinLocationSharing() {
        try {
            Field settingsField = ZMobileAdUtils.getField(GOOGLE_APPLOVIN_MEDIATION_ADAPTER_CLASS_NAME, APPLOVIN_SDK_SETTINGS_FIELD_NAME);
            // Field.get(null) only works for a static field. If the stored value is null, the
            // later invoke throws NullPointerException, which the catch turns into false.
            Object appLovinSettings = settingsField.get(null);
            Method appLovinLocationCollectionMethod = ZMobileAdUtils.getMethod(APPLOVIN_SDK_SETTINGS_CLASS_NAME, APPLOVIN_SET_LOCATION_COLLECTION_ENABLED_METHOD_NAME, boolean.class);
            appLovinLocationCollectionMethod.invoke(appLovinSettings, false);
            return true;
        } catch (Exception e) {
            AdLog.w(LOG_TAG, "Failed to get AppLovinSettings object from GAM mediator " + e.getMessage());
        }
        return false;
    }

    // Disables location sharing for the AppLovin SDK mediated through Helium
    public static boolean disableHeliumApplovinLocationSharing() {
        try {
            Field companionField = ZMobileAdUtils.getField(HELIUM_APPLOVIN_ADAPTER_CLASS_NAME, COMPANION);
            // The companion object is the receiver of the setter, so the setter is invoked as an
            // instance method on it rather than statically.
            Object instance = companionField.get(null);

            Method locationSharingMethod = ZMobileAdUtils.getMethod(HELIUM_APPLOVIN_ADAPTER_COMPANION_CLASS_NAME, HELIUM_APPLOVIN_ADAPTER_COMPANION_SET_LOCATION_SHARING_FIELD, boolean.class);
            locationSharingMethod.invoke(instance, false);
            return true;
        } catch (Exception e) {
            AdLog.w(LOG_TAG, "Failed to turn off location collection for AppLovin SDK with Helium mediator: " + e.getMessage());
        }

        return false;
    }

}
