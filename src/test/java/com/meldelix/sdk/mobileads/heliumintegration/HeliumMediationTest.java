/*
 * Drives the Helium (Chartboost Mediation) mediator through UnityHelper in one session, checking
 * the game's callbacks and the server's reports. The tests build on each other in name order. Test
 * a starts the session. Test b loads an interstitial while no placement is registered. Test c
 * registers that placement and shows the ad, and test d reads the impression data produced by that
 * showing. Placements are added on HeliumSdk before their ads are created, and Mediated.settle
 * runs after each test so that pending server calls complete.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.meldelix.sdk.mobileads.unity.AdsSession.HELIUM;
import static com.meldelix.sdk.mobileads.Mediated.find;
import static com.meldelix.sdk.mobileads.Mediated.fromGame;
import static com.meldelix.sdk.mobileads.Mediated.serverReports;
import static com.meldelix.sdk.mobileads.unity.AdsSession.fromGameThread;
import static com.meldelix.sdk.mobileads.unity.AdsSession.received;
import static com.meldelix.sdk.mobileads.unity.AdsSession.receivedAny;
import static com.meldelix.sdk.mobileads.unity.AdsSession.start;
import static com.meldelix.sdk.mobileads.unity.AdsSession.waitFor;

import android.app.Activity;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAd;
import com.chartboost.heliumsdk.ad.HeliumBannerAd;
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

/** The Helium mediator and its ads as the game drives them through UnityHelper (one session, tests in name order). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeliumMediationTest {
    /**
     * Runs after each test so that a server answer still in flight is delivered, not dropped when
     * the looper is cleared.
     */
    @After
    public void settle() throws InterruptedException {
        Mediated.settle();
    }

    @Test
    public void a_heliumStartsWithTheSessionAndListsItsNetworks() throws Exception {
        // Starts the single session that the later tests rely on, using the Helium configuration
        // from AdsSession.
        start("helium", HELIUM);
        assertTrue(waitFor(() -> receivedAny("OnMediatorSdkInitializationFinished")));
        assertEquals("helium:Mediator initialized.", received("OnMediatorSdkInitializationFinished").get(0));
        // The network list appears only after initialization, so the test waits for Networks
        // before parsing the info.
        assertTrue(waitFor(() -> UnityHelper.getAdsNetworkInfo().contains("Networks")));
        JSONObject info = new JSONObject(UnityHelper.getAdsNetworkInfo());
        assertEquals("helium", info.getString("Mediator"));
        // The network list begins with the chartboost entry, followed by a colon.
        assertTrue(info.getString("Networks").startsWith("chartboost:"));
        // The server receives the network SDKs as a semicolon-separated string, with chartboost
        // first.
        assertTrue(serverReports().contains("\"networkSDKs\":\"chartboost;"));
    }

    @Test
    public void b_loadForAnUnknownPlacementFails() throws Exception {
        // HELIUM_INTERSTITIAL has no placement registered yet, so this load must fail.
        fromGameThread(() -> UnityHelper.precacheInterstitialAd(
                UnityHelper.createInterstitialAd(UnityPlayer.currentActivity, "HELIUM_INTERSTITIAL")));
        assertTrue(waitFor(() -> receivedAny("OnInterstitialAdFailedToLoad")));
        assertFalse(receivedAny("OnInterstitialAdLoaded"));
        // The failure reason code reaches the server as well.
        assertTrue(serverReports().contains("CM_LOAD_FAILURE_INVALID_PARTNER_PLACEMENT"));
    }

    @Test
    public void c_thirdPartyInterstitialShowsIsClickedAndCloses() throws Exception {
        // The same slot name as test b, now registered, so this time the load succeeds.
        HeliumSdk.addPlacement("HELIUM_INTERSTITIAL", "interstitial", 2.0);
        InterstitialAd ad = fromGame(() -> {
            InterstitialAd created = UnityHelper.createInterstitialAd(UnityPlayer.currentActivity, "HELIUM_INTERSTITIAL");
            UnityHelper.precacheInterstitialAd(created);
            return created;
        });
        assertTrue(waitFor(() -> receivedAny("OnInterstitialAdLoaded")));
        fromGameThread(() -> UnityHelper.showInterstitialAd(ad, "level_end"));
        assertTrue(waitFor(() -> receivedAny("OnInterstitialAdDisplayed")));
        // showing() is the fullscreen ad on screen; the click comes before the close, and both are
        // checked after dismissal.
        ChartboostMediationFullscreenAd.showing().click();
        ChartboostMediationFullscreenAd.showing().close();
        assertTrue(waitFor(() -> receivedAny("OnInterstitialAdDismissed")));
        assertTrue(receivedAny("OnInterstitialAdClicked"));
        // The click is also reported to the server as an event of type click.
        assertTrue(serverReports().contains("\"type\":\"click\""));
    }

    @Test
    public void d_impressionRevenueReachesTheGameAndTheServer() throws Exception {
        // No ad is shown in this test; the impression data comes from the interstitial shown in
        // test c, so this test depends on it.
        assertTrue(waitFor(() -> receivedAny("OnDidTrackImpressionData")));
        JSONObject data = new JSONObject(received("OnDidTrackImpressionData").get(0));
        // revenueDetails and impressionDetails are nested JSON strings, each parsed separately.
        assertEquals(0.002, new JSONObject(data.getString("revenueDetails")).getDouble("revenue"), 1e-9);
        assertEquals("chartboost", new JSONObject(data.getString("impressionDetails")).getString("network"));
        assertFalse(receivedAny("OnDidTrackImpression"));  // only first-party ads
        // The revenue impression goes to the server as type impression_ilrd.
        assertTrue(serverReports().contains("\"type\":\"impression_ilrd\""));
    }

    @Test
    public void e_thirdPartyRewardedGrantsTheReward() throws Exception {
        // Registers a rewarded placement before the ad is created, so that it can load.
        HeliumSdk.addPlacement("HELIUM_REWARDED", "rewarded", 5.0);
        RewardedAd ad = fromGame(() -> {
            RewardedAd created = UnityHelper.createRewardedAd(UnityPlayer.currentActivity, "HELIUM_REWARDED");
            UnityHelper.precacheRewardedAd(created);
            return created;
        });
        assertTrue(waitFor(() -> receivedAny("OnRewardedAdLoaded")));
        fromGameThread(() -> UnityHelper.showRewardedAd(ad, (Activity) UnityPlayer.currentActivity, "shop"));
        assertTrue(waitFor(() -> receivedAny("OnRewardedAdDisplayed")));
        ChartboostMediationFullscreenAd.showing().close();
        assertTrue(waitFor(() -> receivedAny("OnRewardedAdDismissed")));
        // The dismissal message carries :1:shop:, which includes the placement passed to
        // showRewardedAd.
        assertTrue(received("OnRewardedAdDismissed").get(0).contains(":1:shop:"));
        assertTrue(waitFor(() -> receivedAny("OnCreditAvailable")));
        // The credit message carries the reward claim, which starts with coins:10:.
        assertTrue(received("OnCreditAvailable").get(0).contains("\"rewardClaim\":\"coins:10:"));
    }

    @Test
    public void f_thirdPartyBannerDisplaysAndIsClicked() throws Exception {
        // Registers a banner placement before the banner is created, so that it can fill.
        HeliumSdk.addPlacement("HELIUM_BANNER", "banner", 1.0);
        BannerView banner = fromGame(() -> {
            BannerView created = UnityHelper.createBannerView(UnityPlayer.currentActivity, "HELIUM_BANNER", 0, 0, 320, 50);
            UnityHelper.showBannerAd(UnityPlayer.currentActivity, created);
            return created;
        });
        assertTrue(waitFor(() -> receivedAny("OnBannerAdDisplayed")));
        // find searches the banner's view tree depth-first for the first HeliumBannerAd.
        HeliumBannerAd view = find(banner, HeliumBannerAd.class);
        // The creative width matches the 320 requested in createBannerView.
        assertEquals(320, view.getCreativeSizeDips().getWidth());
        view.getChildAt(0).performClick();
        assertTrue(waitFor(() -> receivedAny("OnBannerAdClicked")));
    }

    @Test
    public void g_consentAndPlayerIdReachHelium() throws Exception {
        // With meldelix as the consent manager, the SDK's consent version is forwarded to Helium.
        UnityHelper.setConsentManagementConfigAttributes("meldelix", true, false);
        PrivacyConsent.getInstance().updateVersion(0L);  // the player said no, as the consent creative reports it
        assertTrue(waitFor(HeliumSdk::isSubjectToGDPR));  // through the consent-changed broadcast
        // From now on OneTrust is the consent manager.
        UnityHelper.setConsentManagementConfigAttributes("OneTrust", true, false);
        PrivacyConsent.getInstance().updateVersion(1L);
        UnityHelper.setGDPRConsent(UnityPlayer.currentActivity);  // another CMP is in charge: not forwarded
        // Remains false even though version 1 (yes) was set, because nothing was forwarded.
        assertFalse(HeliumSdk.getUserHasGivenConsent());
        // The overload with a partner map is still forwarded while OneTrust is in charge, setting
        // vungle's consent.
        UnityHelper.setGDPRConsent(UnityPlayer.currentActivity, "{\"vungle\": true}", true);
        assertEquals(Boolean.TRUE, HeliumSdk.getPartnerConsents(null).getPartnerConsents().get("vungle"));

        fromGameThread(() -> new UnityTargetingContext().setPlayerId("player-42"));
        // The player id set on the game thread becomes Helium's user identifier, which is read
        // without waiting.
        assertEquals("player-42", HeliumSdk.getUserIdentifier());
    }
}
