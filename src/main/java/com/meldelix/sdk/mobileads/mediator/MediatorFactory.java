/*
 * Turns a MediatorType into a Mediator by reflection. getMediatorClass maps the type to a fully
 * qualified class name, and create loads that class by name and calls its public no-argument
 * constructor, so a concrete mediator is found only if its class is present at runtime. Every
 * failure path logs and returns null instead of throwing, so callers must check the result.
 */
package com.meldelix.sdk.mobileads.mediator;

import com.meldelix.sdk.mobileads.util.AdLog;

public class MediatorFactory {

    private static final String LOG_TAG = "MediatorFactory";

    static final String ADMOB_MEDIATOR_CLASS_NAME = "com.meldelix.sdk.mobileads.AdMobMediator";
    static final String GAM_MEDIATOR_CLASS_NAME = "com.meldelix.sdk.mobileads.GAMMediator";
    static final String HELIUM_MEDIATOR_CLASS_NAME = "com.meldelix.sdk.mobileads.HeliumMediator";
    static final String APPLOVIN_MEDIATOR_CLASS_NAME = "com.meldelix.sdk.mobileads.AppLovinMediator";

    public static Mediator create(MediatorType mediatorType) {

        String mediatorClassName = getMediatorClass(mediatorType);
        if(mediatorClassName == null) {
            AdLog.e(LOG_TAG, "Invalid mediator type: " + mediatorType);
            return null;
        }

        try {
            // A missing class, a missing or non-public constructor, a constructor that throws, or
            // a class that does not implement Mediator (ClassCastException) all fall into the
            // catches below.
            return (Mediator) Class.forName(mediatorClassName)
                    .getConstructor()
                    .newInstance();
        } catch (ClassNotFoundException e) {
            AdLog.d(LOG_TAG, mediatorClassName + " class not found!");
        } catch (Exception e) {
            AdLog.d(LOG_TAG, e.getMessage());
        }
        return null;
    }

    /*
    Returns the direct path of mediator class on success
     */
    private static String getMediatorClass(MediatorType mediatorType) {

        // Checked first because a switch on a null enum would throw NullPointerException.
        if(mediatorType == null) return null;

        switch (mediatorType) {
            case ADMOB:
                return ADMOB_MEDIATOR_CLASS_NAME;
            case GAM:
                return GAM_MEDIATOR_CLASS_NAME;
            case HELIUM:
                return HELIUM_MEDIATOR_CLASS_NAME;
            case APPLOVIN:
                return APPLOVIN_MEDIATOR_CLASS_NAME;
            default:
                return null;
        }
    }
}
