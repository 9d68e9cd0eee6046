package com.meldelix.sdk.mobileads;

/***
 * Class used to initialize Prestitial controller.
 */
public class PrestitialControllerParameters extends InterstitialControllerParameters {
    //Inherits attributes from InterstitialControllerParameters
}
