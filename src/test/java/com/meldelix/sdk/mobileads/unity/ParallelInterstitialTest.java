package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static com.meldelix.sdk.mobileads.unity.AdsSession.*;

import android.app.Activity;

import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** An interstitial over two slots loads both and shows the one that pays more. */
@RunWith(RobolectricTestRunner.class)
public class ParallelInterstitialTest {
    @Test
    public void bothSlotsLoadAndTheBetterOneShows() throws Exception {
        start("helium", HELIUM);
        InterstitialAd[] ad = new InterstitialAd[1];
        fromGameThread(() -> {
            ad[0] = MeldelixAdsManager.createInterstitialAd(UnityPlayer.currentActivity, "INTERSTITIAL_MRAID", "INTERSTITIAL_IMAGE");
            ad[0].addDelegate(new UnityInterstitialAdDelegate(ad[0], "MeldelixMobileAdsObject"));
            UnityHelper.precacheInterstitialAd(ad[0]);
        });
        assertTrue(waitFor(() -> Ads.content(Ads.fullScreenAd("INTERSTITIAL_IMAGE")) != null && Ads.content(Ads.fullScreenAd("INTERSTITIAL_MRAID")) != null));
        Ads.pageLoads(Ads.content(Ads.fullScreenAd("INTERSTITIAL_MRAID")));
        Ads.pageLoads(Ads.content(Ads.fullScreenAd("INTERSTITIAL_IMAGE")));
        assertTrue(waitFor(() -> received("OnInterstitialAdLoaded").size() == 2));
        assertEquals(1, server.requests("adEngine/selectAds").stream().filter(r -> r.toString().contains("INTERSTITIAL_MRAID")).count());
        assertTrue(server.requests("adEngine/selectAds").stream().anyMatch(r -> r.toString().matches(".*INTERSTITIAL_MRAID.*INTERSTITIAL_IMAGE.*|.*INTERSTITIAL_IMAGE.*INTERSTITIAL_MRAID.*")));

        fromGameThread(() -> UnityHelper.showInterstitialAd(ad[0], "level_end"));
        ActivityController<? extends Activity> container = Ads.started();
        assertTrue(waitFor(() -> receivedAny("OnInterstitialAdDisplayed")));
        assertEquals(101, new JSONObject(UnityHelper.getLastFullScreenImpressionDetails(container.get())).getInt("lineItemId"));
        assertTrue(waitFor(() -> server.reports().toString().contains("\"secondAdSlotName\":\"INTERSTITIAL_MRAID\",\"winningReason\":\"FULL_CPM\"")));
    }
}
