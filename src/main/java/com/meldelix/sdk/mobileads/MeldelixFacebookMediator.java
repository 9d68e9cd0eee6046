/*
 * Toggles privacy and test settings in two external SDK classes through reflection, so the app
 * runs whether or not either SDK is bundled. toggleCCPAStatus applies the same Limited Data Use
 * state to both named classes. Each attempt is separate, so a missing first class does not stop
 * the second. Failures are logged and show up to the caller only as a false return.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Method;

public class MeldelixFacebookMediator {

    private static final String LOG_TAG = "MeldelixFacebookMediator";

    protected static final String FAN_SDK_CLASS_NAME = "com.facebook.ads.AdSettings";
    protected static final String FB_SDK_CLASS_NAME = "com.facebook.FacebookSdk";
    private static final String FB_SET_DATA_PROCESSING_OPTION_METHOD_NAME = "setDataProcessingOptions";
    private static final String FB_LIMITED_DATA_USE_MODE = "LDU";
    private static final String FB_SET_TEST_MODE_METHOD_NAME = "setTestMode";

    /**
     * Fixed country and state codes sent with the LDU option when it is enabled; callers cannot
     * change them.
     */
    private static final int FB_COUNTRY_CODE_US = 1;
    private static final int FB_GEO_LOCATION_CALIFORNIA = 1000;


    public static void toggleCCPAStatus(boolean isCCPAEnabled) {
        // The two boolean results are discarded, so callers of toggleCCPAStatus cannot tell which
        // class accepted the change.
        toggleFBLimitedDataUse(FB_SDK_CLASS_NAME, isCCPAEnabled);
        toggleFBLimitedDataUse(FAN_SDK_CLASS_NAME, isCCPAEnabled);
    }

    /*
     Calls setDataProcessingOptions on the given class via reflection.
     Enabling uses setDataProcessingOptions(String[] options, int country, int state),
     disabling uses setDataProcessingOptions(String[] options).
     */
    public static boolean toggleFBLimitedDataUse(String fbSdkClassString, boolean enableLimitedDataUse) {
        boolean isFBCallSuccess = false;
        String logSuffix = " Limited Data Use " + (enableLimitedDataUse ? "enabled" : "disabled") + " by ZADE";
        try {
            // Class.forName throws ClassNotFoundException when the SDK is not bundled; the catch
            // then logs it and the method returns false.
            Class fbSdkClass = Class.forName(fbSdkClassString);
            if (enableLimitedDataUse) {
                // getDeclaredMethod finds only methods declared on this class itself, not
                // inherited ones, so the exact signature must exist here.
                Method limitedDataUseMethod = fbSdkClass.getDeclaredMethod(FB_SET_DATA_PROCESSING_OPTION_METHOD_NAME,
                        String[].class,
                        int.class,
                        int.class);
                String[] dataProcessingParams = {FB_LIMITED_DATA_USE_MODE};
                limitedDataUseMethod.invoke(null,
                        dataProcessingParams,
                        FB_COUNTRY_CODE_US,
                        FB_GEO_LOCATION_CALIFORNIA
                );
                AdLog.i(LOG_TAG, fbSdkClass.getSimpleName() + logSuffix);
                isFBCallSuccess = true;
            }
            else {
                Method unlimitedDataUseMethod = fbSdkClass.getDeclaredMethod(FB_SET_DATA_PROCESSING_OPTION_METHOD_NAME, String[].class);
                // Wrapping the array in Object[] passes the String[] as the single argument
                // instead of spreading it as varargs; the array holds one null element.
                unlimitedDataUseMethod.invoke(null, new Object[]{(new String[]{null})});
                AdLog.i(LOG_TAG, fbSdkClass.getSimpleName() + logSuffix);
                isFBCallSuccess = true;
            }
        } catch (Exception re) {
            AdLog.i(LOG_TAG, fbSdkClassString + " Limit Data Use is unsupported. reason: " + re);
        }
        return isFBCallSuccess;
    }

    /*
    Calls com.facebook.ads.AdSettings.setTestMode(true) via reflection.
    */
    public static boolean toggleFacebookTestMode(Boolean isTestModeOn) {
        String logMessageStr;
        // isTestModeOn must be non-null, since equals is called on it outside the try. Disabling
        // never touches the SDK and reports false.
        if (isTestModeOn.equals(false)) {
            logMessageStr = "Facebook Test Mode is disabled";
            AdLog.i(LOG_TAG, logMessageStr);
            return false;
        } try {
            Class adSettingsClass = Class.forName(FAN_SDK_CLASS_NAME);
            Method setTestModeMethod = adSettingsClass.getDeclaredMethod(FB_SET_TEST_MODE_METHOD_NAME, boolean.class);

            // the receiver is null because the method is static
            setTestModeMethod.invoke(null, isTestModeOn);
            logMessageStr = "Facebook Test Mode is enabled";
            AdLog.i(LOG_TAG, logMessageStr);
            return true;
        }
        catch (Throwable error) {
            logMessageStr = "com.facebook.ads.AdSettings setTestMode is unsupported. reason: " + error;
            AdLog.e(LOG_TAG, logMessageStr);
            return false;
        }
    }

}
