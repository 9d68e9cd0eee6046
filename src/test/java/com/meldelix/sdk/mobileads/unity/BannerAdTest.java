/*
 * Drives one banner through the game's UnityHelper entry points against the local AdServer and
 * checks every step by the messages the game receives and by the requests the server recorded.
 * start() has to come first, because it launches the activity and waits for OnSessionStartSuccess.
 * Each later UnityHelper call goes through fromGameThread, so the main looper keeps running while
 * the calling thread waits for the UI thread.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.meldelix.sdk.mobileads.unity.AdsSession.*;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.BannerView;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** A banner as the game shows it through UnityHelper: displayed, clicked, moved, rotated, hidden, destroyed. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
    @Test
    public void bannerShowsClicksAndRotates() throws Exception {
        start("helium", HELIUM);
        BannerView[] banner = new BannerView[1];
        fromGameThread(() -> {
            // made() asks up to five times, because createBannerView can answer null when the UI
            // thread misses its time limit; the one-slot array carries the view out of the lambda.
            banner[0] = made(() -> UnityHelper.createBannerView(UnityPlayer.currentActivity, "BANNER", 0, 0, 320, 50));
            UnityHelper.showBannerAd(UnityPlayer.currentActivity, banner[0]);
        });
        assertTrue(waitFor(() -> Ads.content(banner[0]) != null));
        WebView page = Ads.pageLoads(Ads.content(banner[0]));
        assertTrue(waitFor(() -> receivedAny("OnBannerAdDisplayed")));
        // The page's root is the game activity's decor view, so the banner sits in the game's own
        // window.
        assertEquals(UnityPlayer.currentActivity.getWindow().getDecorView(), page.getRootView());
        assertTrue(Ads.tap(page, "zyngaads://redirect"));
        assertTrue(waitFor(() -> receivedAny("OnBannerAdClicked")));
        assertTrue(Ads.nextStarted().getDataString().endsWith("/click/104"));
        assertEquals(104, new JSONObject(UnityHelper.getLastBannerImpressionDetails(UnityPlayer.currentActivity)).getInt("lineItemId"));
        fromGameThread(() -> UnityHelper.setBannerAdPosition(UnityPlayer.currentActivity, banner[0], 10, 20, 320, 50));
        View parent = (View) banner[0].getParent();
        // With setBannerAdPosition(10, 20, 320, 50), y = 20 turns up as the top margin of the
        // banner's parent.
        assertEquals(20, ((ViewGroup.MarginLayoutParams) parent.getLayoutParams()).topMargin);
        // A second selectAds request naming "BANNER" only shows up as waitFor moves fake time
        // forward, so a count of 2 means the slot was asked for again after the first load.
        assertTrue(waitFor(() -> server.requests("adEngine/selectAds").stream().filter(r -> r.toString().contains("\"BANNER\"")).count() == 2));
        fromGameThread(() -> UnityHelper.hide(banner[0]));
        assertEquals(View.GONE, parent.getVisibility());
        fromGameThread(() -> UnityHelper.destroyBannerAd(banner[0]));
        // Destroying the banner detaches its parent from the layout, not just the banner.
        assertEquals(null, parent.getParent());
    }
}
