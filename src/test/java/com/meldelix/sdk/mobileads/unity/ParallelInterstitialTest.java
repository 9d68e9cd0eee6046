/*
 * Creates one interstitial over two slots directly through MeldelixAdsManager and checks that both
 * slots load from a single selectAds request. When shown, line item 101 wins, and the server gets
 * a report naming INTERSTITIAL_MRAID as the second slot with FULL_CPM as the reason.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.meldelix.sdk.mobileads.unity.AdsSession.*;

import android.app.Activity;
import android.webkit.WebView;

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
            // The delegate is added by hand with the object name that received() filters on,
            // because this ad is not created through UnityHelper.
            ad[0].addDelegate(new UnityInterstitialAdDelegate(ad[0], "MeldelixMobileAdsObject"));
            UnityHelper.precacheInterstitialAd(ad[0]);
        });
        for (String slot : new String[] {"INTERSTITIAL_MRAID", "INTERSTITIAL_IMAGE"}) {
            // Each slot's page needs its loadDataWithBaseURL call and a page load. The slot name
            // is the assertion message, so a failure names the slot that never loaded.
            assertTrue(slot, waitFor(() -> Ads.content(Ads.fullScreenAd(slot)) != null && shadowOf((WebView) Ads.content(Ads.fullScreenAd(slot))).getLastLoadDataWithBaseURL() != null));
            Ads.pageLoads(Ads.content(Ads.fullScreenAd(slot)));
        }
        // One OnInterstitialAdLoaded per slot, so 2.
        assertTrue(waitFor(() -> received("OnInterstitialAdLoaded").size() == 2));
        // The two alternatives accept either slot order inside one request.
        assertTrue(server.requests("adEngine/selectAds").stream().anyMatch(r -> r.toString().matches(".*INTERSTITIAL_MRAID.*INTERSTITIAL_IMAGE.*|.*INTERSTITIAL_IMAGE.*INTERSTITIAL_MRAID.*")));

        fromGameThread(() -> UnityHelper.showInterstitialAd(ad[0], "level_end"));
        ActivityController<? extends Activity> container = Ads.started();
        assertTrue(waitFor(() -> receivedAny("OnInterstitialAdDisplayed")));
        // Line item 101 comes from INTERSTITIAL_IMAGE, so the image slot is the one shown.
        assertEquals(101, new JSONObject(UnityHelper.getLastFullScreenImpressionDetails(container.get())).getInt("lineItemId"));
        assertTrue(waitFor(() -> server.reports().toString().contains("\"secondAdSlotName\":\"INTERSTITIAL_MRAID\",\"winningReason\":\"FULL_CPM\"")));
    }
}
