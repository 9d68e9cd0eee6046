/*
 * Exposes one static text constant that describes this ad integration package.
 */
package com.meldelix.sdk.mobileads.facebook;

public class Certification {

    /**
     * A compile-time constant, so Java copies its value into any code that references it.
     */
    public static final String certification =
            "<certification> (mopubintegration-facebook.jar) Facebook Ad Network: 4.18, ZADE: 5.0.1, MoPub: 4.11.0";
}
