/*
 * Checks that an interstitial load fails in two cases, a slot with no line item and an ad server
 * returning an error, and that the failed ad is not available afterwards.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.meldelix.sdk.mobileads.unity.AdsSession.*;

import com.meldelix.sdk.mobileads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An interstitial with no line item, or with the ad server failing, tells the game it failed to load. */
@RunWith(RobolectricTestRunner.class)
public class AdFailuresTest {
    @Test
    public void noFillAndServerErrorFailTheLoad() throws Exception {
        // No line item exists for this slot, so the load ends in a failure.
        InterstitialAd none = InterstitialAdTest.load("NO_SUCH_SLOT");
        // The failure message carries the ad's hashCode, which tells apart the callbacks for
        // different ads.
        assertTrue(waitFor(() -> received("OnInterstitialAdFailedToLoad").contains(String.valueOf(none.hashCode()))));
        assertFalse(UnityHelper.isInterstitialAdAvailable(none));

        // From here on, the selectAds call to the server answers with an error, so even a known
        // slot fails.
        server.fail("adEngine/selectAds", "core.unavailable", "down for maintenance");
        InterstitialAd failing = InterstitialAdTest.load("INTERSTITIAL_IMAGE");
        assertTrue(waitFor(() -> received("OnInterstitialAdFailedToLoad").contains(String.valueOf(failing.hashCode()))));
        assertFalse(UnityHelper.isInterstitialAdAvailable(failing));
    }
}
