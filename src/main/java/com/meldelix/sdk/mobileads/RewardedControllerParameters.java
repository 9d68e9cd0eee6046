package com.meldelix.sdk.mobileads;

/***
 * Class used to initialize Rewarded controller.
 */
public class RewardedControllerParameters extends InterstitialControllerParameters {
    //Inherits attributes from InterstitialControllerParameters
}
