/*
 * Shows two dynamic ad placements through UnityHelper. The plain DAP slot goes through icon
 * display, click, hide and destroy. The DAP_FULLSCREEN slot loads an icon plus the
 * INTERSTITIAL_IMAGE full-screen ad behind it, and tapping that icon opens the ad in a container
 * activity until back is pressed. Messages from the first placement stay in the session's list, so
 * the second part counts them instead of only checking that one exists.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static com.meldelix.sdk.mobileads.unity.AdsSession.*;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.DAPView;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Dynamic ad placements as the game shows them through UnityHelper: the icon, and the full-screen ad behind it. */
@RunWith(RobolectricTestRunner.class)
public class DapTest {
    /**
     * Runs on the game thread: made() retries creation while UnityHelper answers null, precaches,
     * then shows the icon at 0,0 with a size of 64 by 64.
     */
    private static DAPView show(String slot) throws Exception {
        DAPView[] dap = new DAPView[1];
        fromGameThread(() -> {
            dap[0] = made(() -> UnityHelper.createDAPView(UnityPlayer.currentActivity, slot, 64, 64));
            UnityHelper.precacheDAP(dap[0]);
            UnityHelper.showDAPIcon(UnityPlayer.currentActivity, dap[0], "map", 0, 0, 64, 64);
        });
        return dap[0];
    }

    @Test
    public void dapIconShowsAndOpensItsFullScreenAd() throws Exception {
        start("helium", HELIUM);
        DAPView dap = show("DAP");
        assertTrue(waitFor(() -> Ads.content(dap) != null));
        WebView icon = Ads.pageLoads(Ads.content(dap));
        assertTrue(waitFor(() -> receivedAny("OnDAPIconDisplayed")));
        assertTrue(Ads.tap(icon, "zyngaads://redirect"));
        assertTrue(waitFor(() -> receivedAny("OnDAPIconClicked")));
        assertTrue(Ads.nextStarted().getDataString().endsWith("/click/105"));
        fromGameThread(() -> UnityHelper.hideDAPIcon(dap));
        View parent = (View) dap.getParent();
        assertEquals(View.GONE, parent.getVisibility());
        fromGameThread(() -> UnityHelper.destroyDAP(dap));
        // Destroy removes the icon's parent from its own parent.
        assertEquals(null, parent.getParent());

        DAPView fullscreen = show("DAP_FULLSCREEN");
        assertTrue(waitFor(() -> Ads.content(fullscreen) != null));
        icon = Ads.pageLoads(Ads.content(fullscreen));
        // The full-screen ad behind this icon is found by its slot name, and it needs its own page
        // load before OnDAPFullScreenAdLoaded arrives.
        assertTrue(waitFor(() -> Ads.content(Ads.fullScreenAd("INTERSTITIAL_IMAGE")) != null));
        Ads.pageLoads(Ads.content(Ads.fullScreenAd("INTERSTITIAL_IMAGE")));
        assertTrue(waitFor(() -> receivedAny("OnDAPFullScreenAdLoaded")));
        // 2 because the first placement's OnDAPIconDisplayed is still in the message list.
        assertTrue(waitFor(() -> received("OnDAPIconDisplayed").size() == 2));
        assertTrue(Ads.tap(icon, "zyngaads://redirect"));
        // Tapping this icon starts an activity, and its controller is used to press back and end
        // it.
        ActivityController<? extends Activity> container = Ads.started();
        assertTrue(waitFor(() -> receivedAny("OnDAPFullScreenAdDisplayed")));
        container.get().onBackPressed();
        Ads.ends(container);
        assertTrue(waitFor(() -> receivedAny("OnDAPFullScreenAdDismissed")));
    }
}
