package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.meldelix.sdk.mobileads.unity.AdsSession.*;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.BannerView;
import com.meldelix.sdk.mobileads.InterstitialActivity;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** An MRAID banner's resize and expand commands, each undone by its close command. */
@RunWith(RobolectricTestRunner.class)
public class MraidBannerTest {
    @Test
    public void mraidBannerResizesAndExpands() throws Exception {
        start("helium", HELIUM);
        // The one-element array lets the lambda running on the game thread hand the created banner
        // back to the test thread, because a local captured by a lambda must stay effectively
        // final.
        BannerView[] banner = new BannerView[1];
        fromGameThread(() -> {
            banner[0] = made(() -> UnityHelper.createBannerView(UnityPlayer.currentActivity, "BANNER_MRAID", 0, 0, 320, 50));
            UnityHelper.showBannerAd(UnityPlayer.currentActivity, banner[0]);
        });
        assertTrue(waitFor(() -> Ads.content(banner[0]) != null && shadowOf((WebView) Ads.content(banner[0])).getLastLoadDataWithBaseURL() != null));
        MRAIDWebView page = (MRAIDWebView) Ads.pageLoads(Ads.content(banner[0]));
        assertTrue(waitFor(() -> receivedAny("OnBannerAdDisplayed")));

        assertTrue(Ads.tap(page, "mraid://resize?resizeParams=" + Uri.encode("{\"width\":300,\"height\":100,\"offsetX\":0,\"offsetY\":0,\"allowOffscreen\":false}")));
        assertEquals(MRAIDWebView.ViewState.Resized, page.getViewState());
        // The resize height is given in density-independent pixels, so at density 2 the layout
        // height should be 200 px; the delta of 1 absorbs rounding.
        assertEquals(100 * page.getResources().getDisplayMetrics().density, page.getLayoutParams().height, 1);
        assertTrue(Ads.tap(page, "mraid://close"));
        assertEquals(MRAIDWebView.ViewState.Default, page.getViewState());
        // The root view width is converted back to dp so that the second resize spans exactly the
        // screen; for example, 720 px at density 2 gives 360.
        int screenWidth = Math.round(page.getRootView().getWidth() / page.getResources().getDisplayMetrics().density);
        for (String close : new String[] {"\"width\":300,\"customClosePosition\":\"top-left\"", "\"width\":" + screenWidth + ",\"customClosePosition\":\"top-right\""}) {
            assertTrue(Ads.tap(page, "mraid://resize?resizeParams=" + Uri.encode("{" + close + ",\"height\":100,\"offsetX\":0,\"offsetY\":0,\"allowOffscreen\":true}")));
            assertEquals(close, MRAIDWebView.ViewState.Resized, page.getViewState());
            assertTrue(Ads.tap(page, "mraid://close"));
            assertEquals(MRAIDWebView.ViewState.Default, page.getViewState());
        }

        assertTrue(Ads.tap(page, "mraid://expand"));
        assertEquals(MRAIDWebView.ViewState.Expanded, page.getViewState());
        // Expanding starts a new activity, and the page must now sit in that activity's window
        // rather than the game's.
        ActivityController<? extends Activity> expanded = Ads.started();
        assertTrue(expanded.get() instanceof InterstitialActivity);
        assertEquals(expanded.get().getWindow().getDecorView(), page.getRootView());
        assertTrue(Ads.tap(page, "mraid://close"));
        Ads.ends(expanded);
        // After the expanded activity ends, the banner shows a different content view from the
        // expanded page, and that view is rooted again in the game activity's window.
        assertTrue(waitFor(() -> Ads.content(banner[0]) != page && Ads.content(banner[0]).getRootView() == UnityPlayer.currentActivity.getWindow().getDecorView()));
    }
}
