package com.meldelix.sdk.mobileads.util;

/**
 * Class for containing constants for ZAP interstitial and banner view classes.
 *
 * @hide
 */

public class ZMobileAdsConstants {

    /**
     * Client Supported MRAID Version.
     */
    public static final String CLIENT_SUPPORTED_MRAID_VERSION = "1.0";

    // This should be incremented every time there is a database update
    public final static int MAD_DATABASE_VERSION = 114;
    public final static String MAD_DATABASE_NAME = "mobileads.sqlite";

    // These are the different database versions that the project has shipped.  Each one needs to be unique
    public final static int DATABASE_VERSION_1 = 1;
    /**
     * The numbers jump from 1 to 110 because only shipped versions are listed, not every integer
     * in between.
     */
    public final static int DATABASE_VERSION_110 = 110;
    public final static int DATABASE_VERSION_111 = 111;
    public final static int DATABASE_VERSION_112 = 112;
    public final static int DATABASE_VERSION_113 = 113;
    /**
     * Equals MAD_DATABASE_VERSION, so the newest entry in this list must always match that value.
     */
    public final static int DATABASE_VERSION_114 = 114;
    // when incrementing the database version, make sure you add the reference to this list.

    public static final int DEFAULT_TRACKING_URL_CONNECT_TIMEOUT_SECONDS = 10;
    public static final int DEFAULT_TRACKING_URL_READ_TIMEOUT_SECONDS = 5;

}
