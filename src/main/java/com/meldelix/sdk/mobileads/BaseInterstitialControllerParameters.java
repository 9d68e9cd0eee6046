package com.meldelix.sdk.mobileads;

/***
 * Class used to initialize the full screen ad controllers.
 */
public abstract class BaseInterstitialControllerParameters extends BaseAdSlotControllerParameters {
    public IncentivizedCreditQueue mIncentivizedCreditQueue;
}
