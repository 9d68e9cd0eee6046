/*
 * Drives one rewarded ad of each kind through UnityHelper from the game's thread and checks the
 * messages the game receives and the requests the server gets. The MRAID ad is precached, started
 * by its page, shown, credited and closed, and the impression id read from the credit message must
 * end its dismissal message. A second, video-based ad is then shown and skipped with the back
 * button and two confirmations. It must dismiss with a 0 where the first had a 1, and it must
 * bring no second credit message.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.meldelix.sdk.mobileads.unity.AdsSession.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A rewarded MRAID creative's credit command gives the game its credit (the server verifies the grant); a video skipped early gives none. */
@RunWith(RobolectricTestRunner.class)
public class RewardedMraidTest {
    @Test
    public void mraidCreditGivesTheCreditAndAnEarlySkipNone() throws Exception {
        start("helium", HELIUM);
        // A one-element array lets the lambdas run on the game's thread hand the created ad back;
        // the same slot is reused for the second ad.
        RewardedAd[] ad = new RewardedAd[1];
        fromGameThread(() -> {
            ad[0] = UnityHelper.createRewardedAd(UnityPlayer.currentActivity, "REWARDED_MRAID");
            UnityHelper.precacheRewardedAd(ad[0]);
        });
        // Waits until the creative's web view exists and has had HTML loaded into it, since the
        // page can't be driven before that.
        assertTrue(waitFor(() -> Ads.content(ad[0]) != null && shadowOf((WebView) Ads.content(ad[0])).getLastLoadDataWithBaseURL() != null));
        WebView page = Ads.pageLoads(Ads.content(ad[0]));
        // The page's start command is what makes the ad report itself loaded, so the loaded
        // message is awaited only after it.
        assertTrue(Ads.tap(page, "mraidext://start"));
        assertTrue(waitFor(() -> receivedAny("OnRewardedAdLoaded")));
        fromGameThread(() -> UnityHelper.showRewardedAd(ad[0], UnityPlayer.currentActivity, "store"));
        ActivityController<? extends Activity> container = Ads.started();
        assertTrue(waitFor(() -> receivedAny("OnRewardedAdDisplayed")));

        assertTrue(Ads.tap(page, "mraidext://credit"));
        assertTrue(waitFor(() -> receivedAny("OnCreditAvailable")));
        String impressionId = new JSONObject(received("OnCreditAvailable").get(0)).getString("impressionId");
        // The credit also goes to the server: exactly one completion request, whose reward claim
        // begins with the 25-coin claim.
        assertTrue(waitFor(() -> server.requests("adEngine/rewardedAdComplete").size() == 1));
        assertTrue(server.requests("adEngine/rewardedAdComplete").get(0).toString().contains("\"rewardClaim\":\"coins:25:"));
        assertTrue(Ads.tap(page, "mraid://close"));
        Ads.ends(container);
        assertTrue(waitFor(() -> receivedAny("OnRewardedAdDismissed")));
        // The dismissal ends with a 1, the placement passed to show and the impression id taken
        // from the credit message.
        assertTrue(received("OnRewardedAdDismissed").get(0).endsWith(":1:store:" + impressionId));

        // Hands Ads the server's video URL before the second, non-MRAID rewarded ad is created.
        Ads.video(ApiCall.getDefaultURL() + "creatives/video.mp4");
        fromGameThread(() -> {
            ad[0] = UnityHelper.createRewardedAd(UnityPlayer.currentActivity, "REWARDED");
            UnityHelper.precacheRewardedAd(ad[0]);
        });
        // The counts are 2 because the message list still holds the first ad's messages.
        assertTrue(waitFor(() -> received("OnRewardedAdLoaded").size() == 2));
        fromGameThread(() -> UnityHelper.showRewardedAd(ad[0], UnityPlayer.currentActivity, "store"));
        container = Ads.started();
        assertTrue(waitFor(() -> received("OnRewardedAdDisplayed").size() == 2));
        // Pressing back while the video plays is the early skip.
        container.get().onBackPressed();
        for (int i = 0; i < 2; i++) { // the video asks to confirm, then its controller asks again
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
            // Idling the main looper lets the first click post the second dialog before the loop
            // reads the latest dialog again.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Ads.ends(container);
        assertTrue(waitFor(() -> received("OnRewardedAdDismissed").size() == 2));
        assertTrue(received("OnRewardedAdDismissed").get(1).contains(":0:store:"));
        // There is still one credit message, so the skipped video granted nothing.
        assertEquals(1, received("OnCreditAvailable").size());
        // A report recording the confirmation must still reach the server.
        assertTrue(waitFor(() -> server.reports().toString().contains("\"confirmed\":1")));
    }
}
