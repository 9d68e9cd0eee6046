package com.meldelix.sdk.mobileads.admob;

/**
 * Holds only a constant; the class defines no methods or other state.
 */
public class Certification {
    /**
     * The library versions this adapter was certified against.
     */
    public static final String certification = "<certification> (mopubintegration-admob.jar) Google AdMob: 7.8.0, ZADE: 5.0.1, MoPub: 4.11.0";
}
