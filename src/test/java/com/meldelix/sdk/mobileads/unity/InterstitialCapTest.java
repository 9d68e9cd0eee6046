/*
 * Sets the server's interstitialAdFrequency to 0, then checks that showing a loaded interstitial
 * sends OnInterstitialAdSkipped and a skippedAd report and starts no activity.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static com.meldelix.sdk.mobileads.unity.AdsSession.*;

import com.meldelix.sdk.mobileads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With the server's interstitial frequency at 0, a loaded interstitial is skipped when the game shows it. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialCapTest {
    @Test
    public void frequencyCapSkipsTheShow() throws Exception {
        // The server has to exist and be configured before start(), because the session fetches
        // its config at start.
        launchGame();
        server.configure("interstitialAdFrequency", 0);
        start("helium", HELIUM);
        // Waiting for the loadedConfig report makes sure the frequency of 0 is in effect before
        // the ad is loaded.
        assertTrue(waitFor(() -> server.reports().toString().contains("\"type\":\"loadedConfig\"")));
        // load() sees the session already started and does not start it again.
        InterstitialAd ad = InterstitialAdTest.load("INTERSTITIAL_IMAGE");
        assertTrue(waitFor(() -> Ads.content(ad) != null));
        Ads.pageLoads(Ads.content(ad));
        assertTrue(waitFor(() -> receivedAny("OnInterstitialAdLoaded")));
        fromGameThread(() -> UnityHelper.showInterstitialAd(ad, "level_end"));
        assertTrue(waitFor(() -> receivedAny("OnInterstitialAdSkipped")));
        // nextStarted() returns null here, so the skipped show opened no container or browser.
        assertNull(Ads.nextStarted());
        assertTrue(waitFor(() -> server.reports().toString().contains("\"type\":\"skippedAd\"")));
    }
}
