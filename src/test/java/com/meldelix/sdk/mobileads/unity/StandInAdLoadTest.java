/*
 * Checks two ways MRAID content gets loaded. The first is the game thread calling
 * startStandInAdLoad through UnityHelper. The second is turning a URL-type AdContent payload into
 * MRAIDContent. The first test reaches the load service's web view by reflection through the
 * manager singleton and its factory, waits for HTML, lets the page finish, and then waits for the
 * success memory log. The ProcessMemory shadow applies to the whole class, so that memory log has
 * process memory to read.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import static com.meldelix.sdk.mobileads.unity.AdsSession.*;

import android.app.ActivityManager;
import android.os.Debug;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDContent;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The game starts the stand-in ad load: the configured MRAID stand-in page loads in a web view of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInAdLoadTest.ProcessMemory.class)
public class StandInAdLoadTest {
    /** The device reports the memory of the app's process (the stand-in load logs it), which Robolectric doesn't. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // Returns one freshly constructed MemoryInfo whatever pids are asked for, so a reader
            // of the first entry always finds one.
            return new Debug.MemoryInfo[] {new Debug.MemoryInfo()};
        }
    }

    @Test
    public void standInAdLoadsTheConfiguredPage() throws Exception {
        start("helium", HELIUM);
        fromGameThread(() -> UnityHelper.startStandInAdLoad(UnityPlayer.currentActivity));
        // The web view is reached by reflection along the INSTANCE, mFactory and
        // mStandInLoadService fields; renaming any of them breaks this test at run time, not at
        // compile time.
        Object service = getField(getField(ReflectionHelpers.getStaticField(MeldelixAdsManager.class, "INSTANCE"), "mFactory"), "mStandInLoadService");
        WebView page = getField(service, "mMRAIDWebView");
        assertTrue(waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null));
        // The configured page is recognised by the inline background colour it carries.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("background:#1e88e5"));
        // The shadow web view never finishes a load by itself, so the page is made to finish
        // before the success log can appear.
        Ads.pageLoads(page);
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("[ZADE]").stream()
                .anyMatch(log -> log.msg.equals("DefaultAdStandInLoadService: Memory Log for: Loaded MRAIDWebView successfully"))));
    }

    @Test
    public void protocolRelativePayloadLoadsOverHttps() throws Exception {
        // A payload starting with "//" has no scheme, and the assertion requires MRAIDContent to
        // give it https.
        AdContent content = new AdContent(new JSONObject().put("payloadType", "URL").put("payload", "//ads.example.com/page.html"));
        assertEquals("https://ads.example.com/page.html",
                MRAIDContent.createFromAdContent(content, RuntimeEnvironment.getApplication()).getURL());
    }
}
