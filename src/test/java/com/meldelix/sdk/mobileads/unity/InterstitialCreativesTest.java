package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.meldelix.sdk.mobileads.unity.AdsSession.*;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.service.ApiCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** MRAID and video creatives in the interstitial container, as the game shows them through UnityHelper. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialCreativesTest {
    @Test
    public void mraidAndVideoCreativesPlayInTheContainer() throws Exception {
        InterstitialAd ad = InterstitialAdTest.load("INTERSTITIAL_MRAID");
        // The MRAID creative is fetched from the server and then loaded with loadDataWithBaseURL,
        // so the test waits until that call has been made, not only until the view exists.
        assertTrue(waitFor(() -> Ads.content(ad) != null && shadowOf((WebView) Ads.content(ad)).getLastLoadDataWithBaseURL() != null));
        assertTrue(server.hits().contains("creatives/mraid.html"));
        WebView page = Ads.pageLoads(Ads.content(ad));
        assertTrue(waitFor(() -> receivedAny("OnInterstitialAdLoaded")));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("window.mraid"));

        fromGameThread(() -> UnityHelper.showInterstitialAd(ad, "shop"));
        ActivityController<? extends Activity> container = Ads.started();
        assertTrue(waitFor(() -> receivedAny("OnInterstitialAdDisplayed")));
        // The regex keeps the quoted argument of mraid.open('...') and drops the rest. (?s) lets
        // '.' cross newlines, and the greedy prefix takes the last such call. So "x
        // mraid.open('u/click/mraid') y" gives "u/click/mraid".
        String link = shadowOf(page).getLastLoadDataWithBaseURL().data.replaceAll("(?s).*mraid.open\\('([^']*)'.*", "$1");
        assertTrue(Ads.tap(page, "mraid://open?url=" + Uri.encode(link)));
        assertTrue(waitFor(() -> receivedAny("OnInterstitialAdClicked")));
        assertTrue(Ads.nextStarted().getDataString().endsWith("click/mraid"));
        assertTrue(Ads.tap(page, "mraid://close"));
        Ads.ends(container);
        assertTrue(waitFor(() -> receivedAny("OnInterstitialAdDismissed")));

        // The video URL is registered before the video slot loads.
        Ads.video(ApiCall.getDefaultURL() + "creatives/video.mp4");
        InterstitialAd video = InterstitialAdTest.load("INTERSTITIAL_VIDEO");
        assertTrue(waitFor(() -> received("OnInterstitialAdLoaded").size() == 2));
        fromGameThread(() -> UnityHelper.showInterstitialAd(video, "shop"));
        container = Ads.started();
        assertTrue(waitFor(() -> received("OnInterstitialAdDisplayed").size() == 2));
        Ads.surfaceAppears(Ads.content(video));
        // The complete report is sent only after the surface appears, so surfaceAppears has to
        // come before this wait.
        assertTrue(waitFor(() -> server.reports().toString().contains("\"type\":\"complete\"")));
        container.get().onBackPressed();
        Ads.ends(container);
        assertTrue(waitFor(() -> received("OnInterstitialAdDismissed").size() == 2));
    }
}
