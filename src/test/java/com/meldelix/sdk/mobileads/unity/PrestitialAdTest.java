/*
 * Loads and shows a prestitial through UnityHelper. A second precache inside its load interval is
 * then skipped without a new selectAds request. Destroying the prestitial makes it unavailable.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.meldelix.sdk.mobileads.unity.AdsSession.*;

import android.app.Activity;

import com.meldelix.sdk.mobileads.PrestitialAd;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A prestitial as the game shows it through UnityHelper; inside its load interval it is skipped. */
@RunWith(RobolectricTestRunner.class)
public class PrestitialAdTest {
    @Test
    public void prestitialShowsOnceInItsLoadInterval() throws Exception {
        start("helium", HELIUM);
        PrestitialAd[] ad = new PrestitialAd[1];
        fromGameThread(() -> {
            ad[0] = UnityHelper.createPrestitialAd(UnityPlayer.currentActivity, "PRESTITIAL");
            UnityHelper.precachePrestitialAd(ad[0]);
        });
        assertTrue(waitFor(() -> Ads.content(ad[0]) != null));
        Ads.pageLoads(Ads.content(ad[0]));
        assertTrue(waitFor(() -> receivedAny("OnPrestitialAdLoaded")));
        assertTrue(UnityHelper.isPrestitialAdAvailable(ad[0]));
        // showIfAvailable opens the container only because the ad reported itself available just
        // before.
        fromGameThread(() -> UnityHelper.showIfAvailable(ad[0]));
        ActivityController<? extends Activity> container = Ads.started();
        assertTrue(waitFor(() -> receivedAny("OnPrestitialAdDisplayed")));
        container.get().onBackPressed();
        Ads.ends(container);
        assertTrue(waitFor(() -> receivedAny("OnPrestitialAdDismissed")));

        fromGameThread(() -> UnityHelper.precachePrestitialAd(ad[0]));
        // A second precache inside the load interval answers OnPrestitialAdSkipped.
        assertTrue(waitFor(() -> receivedAny("OnPrestitialAdSkipped")));
        // Still one PRESTITIAL selectAds request, so the skip happened without asking the server.
        assertEquals(1, server.requests("adEngine/selectAds").stream().filter(r -> r.toString().contains("\"PRESTITIAL\"")).count());
        // Called from the test thread directly, not through fromGameThread.
        UnityHelper.destroyPrestitialAd(ad[0]);
        assertFalse(UnityHelper.isPrestitialAdAvailable(ad[0]));
    }
}
