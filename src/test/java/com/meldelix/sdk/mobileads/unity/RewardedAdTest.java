/*
 * Shows a rewarded video through UnityHelper. It reports surface and prompt events, and the credit
 * that appears once the video surface shows is validated twice: the first validation succeeds and
 * the second fails. After the credit is marked processed and the ad is dismissed, the server's
 * reports must hold every reported event type.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static com.meldelix.sdk.mobileads.unity.AdsSession.*;

import android.app.Activity;

import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A rewarded video as the game shows it through UnityHelper: the credit, its validation by the server, the dismissal. */
@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest {
    @Test
    public void watchedVideoGivesACreditThatTheServerValidates() throws Exception {
        start("helium", HELIUM);
        // The video URL is registered before the rewarded slot loads.
        Ads.video(ApiCall.getDefaultURL() + "creatives/video.mp4");
        RewardedAd[] ad = new RewardedAd[1];
        fromGameThread(() -> {
            ad[0] = UnityHelper.createRewardedAd(UnityPlayer.currentActivity, "REWARDED");
            UnityHelper.precacheRewardedAd(ad[0]);
        });
        assertTrue(waitFor(() -> receivedAny("OnRewardedAdLoaded")));
        assertTrue(received("OnRewardedAdLoaded").get(0).contains("\"impressionId\""));
        // These event reports run on the test thread; their types are checked in the server's
        // reports at the end.
        UnityHelper.didSurface(ad[0], "store");
        UnityHelper.didSurfaceClick(ad[0], "store");
        UnityHelper.didPrompt(ad[0], "store");
        UnityHelper.didPromptAccept(ad[0], "store");
        UnityHelper.didNotOfferAd(ad[0]);
        fromGameThread(() -> UnityHelper.showRewardedAd(ad[0], UnityPlayer.currentActivity, "store"));
        ActivityController<? extends Activity> container = Ads.started();
        assertTrue(waitFor(() -> receivedAny("OnRewardedAdDisplayed")));
        Ads.surfaceAppears(Ads.content(ad[0]));
        assertTrue(waitFor(() -> receivedAny("OnCreditAvailable")));
        // The credit's impressionId is used for validation, for the processed notice and to match
        // the dismissal message.
        String impressionId = new JSONObject(received("OnCreditAvailable").get(0)).getString("impressionId");

        fromGameThread(() -> UnityHelper.validateCredit(UnityPlayer.currentActivity, impressionId));
        assertTrue(waitFor(() -> receivedAny("OnValidationSuccess")));
        JSONObject reward = new JSONObject(received("OnValidationSuccess").get(0));
        assertEquals("25", reward.getJSONObject("reward").getString("value"));
        // Exactly one completeActivity request comes from the successful validation.
        assertEquals(1, server.requests("adEngine/completeActivity").size());
        // Validating the same impressionId again yields OnValidationFailure, with the error code
        // asserted below, and no reward.
        fromGameThread(() -> UnityHelper.validateCredit(UnityPlayer.currentActivity, impressionId));
        assertTrue(waitFor(() -> receivedAny("OnValidationFailure")));
        assertTrue(received("OnValidationFailure").get(0).contains("\"errorCode\":\"40964\""));
        UnityHelper.notifyCreditProcessed(impressionId);

        container.get().onBackPressed();
        Ads.ends(container);
        assertTrue(waitFor(() -> receivedAny("OnRewardedAdDismissed")));
        // The dismissal message ends with 1, the placement "store" and the credit's impressionId.
        assertTrue(received("OnRewardedAdDismissed").get(0).endsWith(":1:store:" + impressionId));
        // incentivizedCreditProcessed follows notifyCreditProcessed, so waiting for it also covers
        // the other event reports checked below.
        assertTrue(waitFor(() -> server.reports().toString().contains("incentivizedCreditProcessed")));
        String reports = server.reports().toString();
        for (String type : new String[] {"surfaced", "surface_click", "prompted", "prompt_accept", "incentivizedCreditProcessed"}) {
            assertTrue(type, reports.contains("\"type\":\"" + type + "\""));
        }
    }
}
