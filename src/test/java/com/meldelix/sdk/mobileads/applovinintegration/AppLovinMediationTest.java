/*
 * Drives the AppLovin MAX mediator through UnityHelper in one session and checks both the
 * callbacks the game receives and the reports the server gets. Test a starts the session and the
 * others reuse it, so they depend on the name-ascending order. Before each ad is created, its unit
 * is registered on AppLovinSdk. Ads are created and precached on the game thread through fromGame,
 * and the results are awaited with waitFor and read with received. After each test,
 * Mediated.settle lets server calls that are still in flight land.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static com.meldelix.sdk.mobileads.Mediated.find;
import static com.meldelix.sdk.mobileads.Mediated.fromGame;
import static com.meldelix.sdk.mobileads.Mediated.serverReports;
import static com.meldelix.sdk.mobileads.unity.AdsSession.fromGameThread;
import static com.meldelix.sdk.mobileads.unity.AdsSession.received;
import static com.meldelix.sdk.mobileads.unity.AdsSession.receivedAny;
import static com.meldelix.sdk.mobileads.unity.AdsSession.start;
import static com.meldelix.sdk.mobileads.unity.AdsSession.waitFor;

import android.app.Activity;

import com.applovin.mediation.ads.FullscreenAd;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.meldelix.sdk.mobileads.BannerView;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.Mediated;
import com.meldelix.sdk.mobileads.PrivacyConsent;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.unity.UnityHelper;
import com.meldelix.sdk.mobileads.unity.UnityTargetingContext;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** The AppLovin MAX mediator and its ads as the game drives them through UnityHelper (one session, tests in name order). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppLovinMediationTest {
    /**
     * Mediator configuration JSON handed to start in the first test, naming applovin and its
     * sdk_key.
     */
    private static final String APPLOVIN = "{\"applovin\": {\"sdk_key\": \"wonka-max-key\"}}";

    /**
     * Runs after each test so that a server answer still in flight is delivered, not dropped when
     * the looper is cleared.
     */
    @After
    public void settle() throws InterruptedException {
        Mediated.settle();
    }

    @Test
    public void a_appLovinStartsWithTheSession() throws Exception {
        // Starts the one session that every later test in this class uses; nothing here restarts
        // it.
        start("applovin", APPLOVIN);
        assertTrue(waitFor(() -> receivedAny("OnMediatorSdkInitializationFinished")));
        // The message is the mediator name and its status, joined by a colon.
        assertEquals("applovin:Mediator initialized.", received("OnMediatorSdkInitializationFinished").get(0));
        assertEquals("applovin", new JSONObject(UnityHelper.getAdsNetworkInfo()).getString("Mediator"));
        // serverReports sends a commerce event to force an upload, which makes the mediator field
        // visible in the reports.
        assertTrue(serverReports().contains("\"sdk.mediator\":\"applovin\""));
    }

    @Test
    public void b_interstitialLoadsAfterAnAmazonPrebid() throws Exception {
        // The unit is registered before the ad is created, so the mediator can fill it.
        AppLovinSdk.addAdUnit("APPLOVIN_INTERSTITIAL", 3.0);
        // Creating and precaching run on the game thread; fromGame hands back the created ad for
        // the show call below.
        InterstitialAd ad = fromGame(() -> {
            InterstitialAd created = UnityHelper.createInterstitialAd(UnityPlayer.currentActivity, "APPLOVIN_INTERSTITIAL");
            UnityHelper.precacheInterstitialAd(created);
            return created;
        });
        assertTrue(waitFor(() -> receivedAny("OnInterstitialAdLoaded")));
        // The track calls must show that an Amazon prebid succeeded for this load.
        assertTrue(received("OnMakeTrackCall").toString().contains("ads_prebid:load_ad:succeeded:amazon-"));

        fromGameThread(() -> UnityHelper.showInterstitialAd(ad, "level_end"));
        assertTrue(waitFor(() -> receivedAny("OnInterstitialAdDisplayed")));
        // showing() is the fullscreen ad on screen; clicking and then closing it yields the
        // clicked and dismissed callbacks checked below.
        FullscreenAd.showing().click();
        FullscreenAd.showing().close();
        assertTrue(waitFor(() -> receivedAny("OnInterstitialAdDismissed")));
        assertTrue(receivedAny("OnInterstitialAdClicked"));
        assertTrue(waitFor(() -> receivedAny("OnDidTrackImpressionData")));
        // revenueDetails is itself a JSON string inside the payload, hence the second parse.
        JSONObject revenue = new JSONObject(new JSONObject(received("OnDidTrackImpressionData").get(0)).getString("revenueDetails"));
        // Compared within 1e-9, since revenue is a double.
        assertEquals(0.003, revenue.getDouble("revenue"), 1e-9);
    }

    @Test
    public void c_rewardedGrantsTheReward() throws Exception {
        AppLovinSdk.addAdUnit("APPLOVIN_REWARDED", 6.0);
        RewardedAd ad = fromGame(() -> {
            RewardedAd created = UnityHelper.createRewardedAd(UnityPlayer.currentActivity, "APPLOVIN_REWARDED");
            UnityHelper.precacheRewardedAd(created);
            return created;
        });
        assertTrue(waitFor(() -> receivedAny("OnRewardedAdLoaded")));
        // For this unit the prebid never started (zade config data missing), yet the load still
        // succeeds.
        assertTrue(received("OnMakeTrackCall").toString().contains("ads_prebid:load_ad:not_started:zade- config-data missing"));
        fromGameThread(() -> UnityHelper.showRewardedAd(ad, (Activity) UnityPlayer.currentActivity, "shop"));
        assertTrue(waitFor(() -> receivedAny("OnRewardedAdDisplayed")));
        FullscreenAd.showing().close();
        assertTrue(waitFor(() -> receivedAny("OnRewardedAdDismissed")));
        // The dismissal message carries :1:shop:, which includes the placement that was passed to
        // showRewardedAd.
        assertTrue(received("OnRewardedAdDismissed").get(0).contains(":1:shop:"));
        assertTrue(waitFor(() -> receivedAny("OnCreditAvailable")));
    }

    @Test
    public void d_bannerDisplaysAndIsClicked() throws Exception {
        AppLovinSdk.addAdUnit("APPLOVIN_BANNER", 1.0);
        BannerView banner = fromGame(() -> {
            BannerView created = UnityHelper.createBannerView(UnityPlayer.currentActivity, "APPLOVIN_BANNER", 0, 0, 320, 50);
            UnityHelper.showBannerAd(UnityPlayer.currentActivity, created);
            return created;
        });
        assertTrue(waitFor(() -> receivedAny("OnBannerAdDisplayed")));
        // find searches the banner's view tree depth-first for the first MaxAdView; a click on its
        // first child counts as a banner click.
        MaxAdView view = find(banner, MaxAdView.class);
        view.getChildAt(0).performClick();
        assertTrue(waitFor(() -> receivedAny("OnBannerAdClicked")));
        // The server report must name the slot, followed by an impression id.
        assertTrue(serverReports().contains("\"adSlotName\":\"APPLOVIN_BANNER\",\"impressionId\""));
    }

    @Test
    public void e_mediationDebuggerOpensFromTheGameAndFromItsLineItem() throws Exception {
        AppLovinSdk sdk = AppLovinSdk.getInstance(UnityPlayer.currentActivity);
        assertTrue(UnityHelper.showMediationDebugger());
        // The game's direct call is the first showing counted.
        assertEquals(1, sdk.getMediationDebuggerShownCount());

        InterstitialAd ad = fromGame(() -> {
            // No unit is registered for MEDIATION_DEBUGGER, and showing this ad opens the
            // debugger, so the count reaches 2.
            InterstitialAd created = UnityHelper.createInterstitialAd(UnityPlayer.currentActivity, "MEDIATION_DEBUGGER");
            UnityHelper.precacheInterstitialAd(created);
            return created;
        });
        // Waits on availability, not on a loaded callback, before showing.
        assertTrue(waitFor(() -> UnityHelper.isInterstitialAdAvailable(ad)));
        fromGameThread(() -> UnityHelper.showInterstitialAd(ad, "settings"));
        assertTrue(waitFor(() -> sdk.getMediationDebuggerShownCount() == 2));
    }

    @Test
    public void f_consentAndPlayerIdReachAppLovin() throws Exception {
        Activity activity = (Activity) UnityPlayer.currentActivity;
        // With meldelix as the consent manager, the SDK's own consent version is forwarded to
        // AppLovin.
        UnityHelper.setConsentManagementConfigAttributes("meldelix", true, false);
        PrivacyConsent.getInstance().updateVersion(1L);  // the player said yes, as the consent creative reports it
        // The change reaches AppLovin asynchronously, hence waitFor both here and for the
        // withdrawal.
        assertTrue(waitFor(() -> AppLovinPrivacySettings.hasUserConsent(activity)));
        PrivacyConsent.getInstance().updateVersion(0L);  // and then no
        assertTrue(waitFor(() -> !AppLovinPrivacySettings.hasUserConsent(activity)));

        // The player id set on the game thread becomes AppLovin's user identifier, which is read
        // without waiting.
        fromGameThread(() -> new UnityTargetingContext().setPlayerId("player-7"));
        assertEquals("player-7", AppLovinSdk.getInstance(activity).getSettings().getUserIdentifier());
    }
}
