/*
 * Loads and shows interstitials through UnityHelper. The static load helper is also used by the
 * cap, creatives and other tests that share this process's session. The image test checks the
 * loaded ad's creative type, image URL and branded icon. It then checks the move of the ad page
 * into InterstitialActivity, a single impression hit for line item 101, the click and its report,
 * and what happens after dismissal and destroy.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.meldelix.sdk.mobileads.unity.AdsSession.*;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.InterstitialActivity;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Interstitials as the game shows them through UnityHelper, one creative kind each, against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    /**
     * Starts the session only when UnityHelper has none yet, so a test that already called start()
     * or launchGame() keeps its session and server settings. The ad is created and precached on
     * the game thread.
     */
    static InterstitialAd load(String slot) throws Exception {
        if (!UnityHelper.isStarted()) {
            start("helium", HELIUM);
        }
        InterstitialAd[] ad = new InterstitialAd[1];
        fromGameThread(() -> {
            ad[0] = UnityHelper.createInterstitialAd(UnityPlayer.currentActivity, slot);
            UnityHelper.precacheInterstitialAd(ad[0]);
        });
        return ad[0];
    }

    @Test
    public void imageInterstitialLoadsShowsClicksAndCloses() throws Exception {
        InterstitialAd ad = load("INTERSTITIAL_IMAGE");
        assertTrue(waitFor(() -> Ads.content(ad) != null));
        WebView page = Ads.pageLoads(Ads.content(ad));
        assertTrue(waitFor(() -> receivedAny("OnInterstitialAdLoaded")));
        // Once OnInterstitialAdLoaded arrives, the ad reports itself available, and its creative
        // metadata can be read without showing it.
        assertTrue(UnityHelper.isInterstitialAdAvailable(ad));
        assertEquals("IMAGE", UnityHelper.getAdCreativeType(ad));
        assertTrue(UnityHelper.getOfferImageURL(ad).endsWith("/creatives/image.png"));
        assertEquals("Wonka Match", new JSONObject(UnityHelper.getBrandedHudIcon(ad)).getString("title"));

        fromGameThread(() -> UnityHelper.showInterstitialAd(ad, "level_end"));
        ActivityController<? extends Activity> container = Ads.started();
        assertTrue(container.get() instanceof InterstitialActivity);
        assertTrue(waitFor(() -> receivedAny("OnInterstitialAdDisplayed")));
        // The ad page's root is now the container's decor view, so showing moved the already
        // loaded page instead of loading a new one.
        assertEquals(container.get().getWindow().getDecorView(), page.getRootView());
        assertTrue(waitFor(() -> server.hits().contains("track/impression?li=101&slot=INTERSTITIAL_IMAGE")));
        // The impression details are read through the container activity, and they carry the same
        // line item 101 as the tracking hit.
        assertEquals(101, new JSONObject(UnityHelper.getLastFullScreenImpressionDetails(container.get())).getInt("lineItemId"));

        assertTrue(Ads.tap(page, "zyngaads://redirect"));
        assertTrue(waitFor(() -> receivedAny("OnInterstitialAdClicked")));
        Intent browser = Ads.nextStarted();
        assertTrue(browser.getDataString().endsWith("/click/101"));
        assertTrue(waitFor(() -> server.reports().toString().contains("\"type\":\"click\"")));

        container.get().onBackPressed();
        Ads.ends(container);
        assertTrue(waitFor(() -> receivedAny("OnInterstitialAdDismissed")));
        fromGameThread(() -> UnityHelper.destroyInterstitialAd(ad));
        assertFalse(UnityHelper.isInterstitialAdAvailable(ad));
        // Exactly one impression hit remains after display, click, dismissal and destroy, so none
        // of those steps tracks it again.
        assertEquals(1, Collections.frequency(server.hits(), "track/impression?li=101&slot=INTERSTITIAL_IMAGE"));
    }
}
