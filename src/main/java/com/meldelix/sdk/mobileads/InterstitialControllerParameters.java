package com.meldelix.sdk.mobileads;

/***
 * Class used to initialize Interstitial controller.
 */
public class InterstitialControllerParameters extends BaseInterstitialControllerParameters {
    //Inherits attributes from BaseInterstitialControllerParameters
}
