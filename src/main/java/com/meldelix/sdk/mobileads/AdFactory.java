/*
 * Declares the main entry point of the ads SDK on top of AdService. It exposes the configuration
 * and global context parameters, which are kept apart from per-ad targeting. It creates each ad
 * format for an activity and a slot name, with maximum width and height bounding banners and DAPs.
 * It also gives access to the incentivized credit queue, custom content loading and reward
 * completion.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

public interface AdFactory extends AdService {

    AdConfiguration getConfiguration();
    void addGlobalContextParameter(String key, AdTargetingValue value);
    void removeGlobalContextParameter(String key);
    void removeAllGlobalContextParameters();
    BannerView createBannerView(Activity activity, String slotName, int maxAdWidth, int maxAdHeight);
    DAPView createDAPView(Activity activity, String slotName, int maxAdWidth, int maxAdHeight);
    PrestitialAd createPrestitialAd(Activity activity, String slotName);
    InterstitialAd createInterstitialAd(Activity activity, String slotName);
    /**
     * Varargs overload that builds one interstitial from several slot names.
     */
    InterstitialAd createInterstitialAd(Activity activity, String ... slotNames);
    /**
     * The Internal variants return the controller itself rather than the public ad interface.
     */
    InterstitialController createInterstitialControllerInternal(Activity activity, String slotName);
    RewardedAd createRewardedAd(Activity activity, String slotName);
    RewardedController createRewardedControllerInternal(Activity activity, String slotName);
    IncentivizedCreditQueue getIncentivizedCreditQueue();
    boolean isPaused();
    void setAdEngineUrlOverride(String url);
    void startStandInAdLoad(Context context, AdsDelegate adsDelegate);
    void completeActivity(Context context, IncentivizedCredit incentivizedCredit, CompleteActivityListener listener);
    void loadCustomContent(Activity activity, CustomContentDelegate customContentDelegate, String slotName);
}
