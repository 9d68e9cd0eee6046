/*
 * Loads custom content for one known slot and one unknown slot through a single loader, then
 * decodes the loaded item's Base64 JSON payload. It reports display, click and display failure for
 * item 107, and checks each one through the game's messages, the browser intent and the server's
 * reports. Last, it destroys the item and the loader.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static com.meldelix.sdk.mobileads.unity.AdsSession.*;

import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Custom content as the game loads, tracks and opens it through UnityHelper. */
@RunWith(RobolectricTestRunner.class)
public class CustomContentTest {
    @Test
    public void customContentLoadsAndItsClickOpensTheRedirect() throws Exception {
        start("helium", HELIUM);
        UnityCustomContentDelegate[] loader = new UnityCustomContentDelegate[1];
        fromGameThread(() -> {
            loader[0] = UnityHelper.createCustomContentLoader();
            UnityHelper.loadCustomContent(UnityPlayer.currentActivity, loader[0], "CUSTOM_CONTENT");
            // The unknown slot makes the same loader answer OnCustomContentFailedToLoad instead of
            // throwing.
            UnityHelper.loadCustomContent(UnityPlayer.currentActivity, loader[0], "NO_SUCH_SLOT");
        });
        // Both messages are awaited together, because the two loads can answer in either order.
        assertTrue(waitFor(() -> receivedAny("OnCustomContentLoaded") && receivedAny("OnCustomContentFailedToLoad")));
        // A failure message starts with the loader's hashCode, then the slot name, each field
        // ending in '|'.
        assertTrue(received("OnCustomContentFailedToLoad").get(0).startsWith(loader[0].hashCode() + "|NO_SUCH_SLOT|"));
        // The third '|' field holds the item as colon-separated parts. The limit of 3 keeps
        // everything after the second colon in item[2], the Base64 payload.
        String[] item = received("OnCustomContentLoaded").get(0).split("\\|")[2].split(":", 3);
        assertEquals("107", item[0]);
        JSONObject payload = new JSONObject(new String(Base64.decode(item[2], Base64.DEFAULT), "UTF-8"));
        assertEquals("Wonka Match", payload.getString("title"));

        fromGameThread(() -> {
            UnityHelper.trackDisplayedCustomContent("107");
            // optString gives "" when the payload has no url, so the call still gets a string.
            UnityHelper.trackAndHandleClickedCustomContent("107", payload.optString("url"));
            UnityHelper.trackFailedToDisplayCustomContent("107", "image missing");
        });
        assertTrue(waitFor(() -> receivedAny("OnHandledClick")));
        assertTrue(Ads.nextStarted().getDataString().endsWith("/click/107"));
        // The failedAd report comes from the last of the three tracking calls, so once it is there
        // the test also checks the earlier displayedAd and click reports.
        assertTrue(waitFor(() -> server.reports().toString().contains("\"type\":\"failedAd\"")));
        String reports = server.reports().toString();
        assertTrue(reports.contains("\"type\":\"displayedAd\"") && reports.contains("\"type\":\"click\""));
        fromGameThread(() -> {
            UnityHelper.destroyCustomContent("107");
            UnityHelper.destroyCustomContentLoader(loader[0]);
        });
        // The map is keyed by Long, so destroying "107" must remove the key 107L.
        assertTrue(!UnityHelper.sCustomContentLineItemMap.containsKey(107L));
    }
}
