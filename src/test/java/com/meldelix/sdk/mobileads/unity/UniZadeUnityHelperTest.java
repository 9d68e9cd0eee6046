/*
 * Tests the UniZade bridge the way the game's engine drives it. Calls run on the game's thread
 * through game and call, and the main looper is then idled so work posted to the UI thread runs.
 * Results come back as messages to UniZadeAdsObject, which uni filters by method and hash matches
 * by the JSON holding a handle's hashCode. Line items are built from the server inventory
 * resource. The tests cover image and MRAID creatives in interstitial containers, a failed load,
 * pending credits, device info and dialogs, and setUp relaunches the game, initializes the bridge
 * and clears messages before each test.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import static com.meldelix.sdk.mobileads.unity.AdsSession.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.meldelix.adserver.AdServer;
import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.adengine.PendingCreditStorage;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.service.ApiCall;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The UniZade bridge as the game's C# engine drives it: its own line items, creatives and containers. */
@RunWith(RobolectricTestRunner.class)
public class UniZadeUnityHelperTest {
    /**
     * Stays true once set, so the warm-up below runs only for the first test of the run that finds
     * it false.
     */
    private static boolean warm;

    @Before
    public void setUp() throws Exception {
        launchGame();
        game(() -> UniZadeUnityHelper.initialize(activity));
        if (!warm) {
            // Robolectric runs a code path slowly the first time, beyond the 300 ms the bridge waits for the UI thread.
            warm = true;
            String image = lineItem("101", "INTERSTITIAL_IMAGE");
            String mraid = lineItem("102", "INTERSTITIAL_MRAID");
            // Creates one of each handle once so later tests hit code paths that have already run
            // and can answer within the bridge's wait.
            fromGameThread(() -> {
                UniZadeUnityHelper.createInterstitialAdContainer(activity);
                UniZadeUnityHelper.createImageCreativeAdapter(activity, image, "Interstitial");
                UniZadeUnityHelper.createMraidCreativeAdapter(activity, mraid, "Interstitial");
                UniZadeUnityHelper.createConfirmationDialog(activity, "", "", "");
            });
            // The result isn't asserted; this only lets the warm-up work settle.
            waitFor(() -> !uni("OnAdContainerCreated").isEmpty());
        }
        // Clearing messages makes every test, whether or not it ran the warm-up, start from an
        // empty list, so uni sees only that test's messages.
        messages.clear();
    }

    @Test
    public void imageCreativeShowsInItsContainerIsClickedAndClosed() throws Exception {
        // call returns only with the bridge's answer, so container is set before the next line
        // runs.
        UniZadeInterstitialAdContainerWrapper container = call(() -> UniZadeUnityHelper.createInterstitialAdContainer(activity));
        assertTrue(waitFor(() -> uni("OnAdContainerCreated").contains(hash(container))));
        CreativeAdapter adapter = call(() -> UniZadeUnityHelper.createImageCreativeAdapter(activity, lineItem("101", "INTERSTITIAL_IMAGE"), "Interstitial"));
        game(() -> UniZadeUnityHelper.loadAdCreativeAdapter(activity, adapter));
        // The image creative renders in a web view whose HTML embeds the image URL from the line
        // item.
        WebView page = (WebView) adapter.getContent();
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(ApiCall.getDefaultURL() + "creatives/image.png"));
        // Finishing the page by hand is what makes the adapter report itself loaded.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        assertTrue(waitFor(() -> uni("OnCreativeAdapterAdLoaded").contains(hash(adapter))));

        game(() -> {
            // Showing puts the web view into the container's dialog; onAdVisible then tells the
            // adapter it is on screen.
            UniZadeUnityHelper.showAdCreativeAdapter(adapter, container);
            UniZadeUnityHelper.onAdVisibleCreativeAdapter(adapter);
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && page.getParent() != null);
        // A redirect link in the page counts as a click: the adapter reports it, the report
        // service gets the line item's click URL (slashes escaped in the JSON, hence click\/101),
        // and that URL is started as an activity.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "zyngaads://redirect"));
        assertTrue(waitFor(() -> uni("OnCreativeAdapterAdClicked").contains(hash(adapter))
                && uni("OnReportServiceReportClick").toString().contains("click\\/101")));
        assertEquals(ApiCall.getDefaultURL() + "click/101", nextStarted().getDataString());
        // Losing and then regaining window focus is what makes the container announce itself
        // visible.
        dialog.onWindowFocusChanged(false);
        dialog.onWindowFocusChanged(true);
        assertTrue(waitFor(() -> uni("OnAdContainerVisible").contains(hash(container))));

        UniZadeUnityHelper.isCloseAllowedUpdateCreativeAdapter(adapter, true);
        // Setting the flag alone doesn't show the button; onCloseAllowedChanged, run on the game
        // thread, makes the container show it.
        game(() -> UniZadeUnityHelper.onCloseAllowedChangedCreativeAdapter(adapter));
        View close = closeButton((ViewGroup) page.getParent());
        assertEquals(View.VISIBLE, close.getVisibility());
        // A tap on close only tells the game; the container goes away only after the game requests
        // close on the adapter and closes the container.
        close.performClick();
        assertTrue(waitFor(() -> uni("OnUserRequestedClose").contains(hash(container))));
        game(() -> UniZadeUnityHelper.requestCloseCreativeAdapter(adapter));
        assertTrue(waitFor(() -> uni("OnCreativeAdapterRequestClose").contains(hash(adapter))));
        game(() -> {
            // Closing the container dismisses the dialog, and destroying the adapter drops its
            // content, which the last check expects to be null.
            UniZadeUnityHelper.closeAdContainer(container);
            UniZadeUnityHelper.destroyAdCreativeAdapter(adapter);
        });
        assertTrue(waitFor(() -> uni("OnAdContainerDestroyed").contains(hash(container))));
        assertTrue(!dialog.isShowing() && adapter.getContent() == null);
    }

    @Test
    public void mraidCreativeFromTheServerTimesItsCloseDelayIsClickedAndAsksToClose() throws Exception {
        UniZadeInterstitialAdContainerWrapper container = call(() -> UniZadeUnityHelper.createInterstitialAdContainer(activity));
        CreativeAdapter adapter = call(() -> UniZadeUnityHelper.createMraidCreativeAdapter(activity, lineItem("102", "INTERSTITIAL_MRAID"), "Interstitial"));
        game(() -> UniZadeUnityHelper.loadAdCreativeAdapter(activity, adapter));
        // The MRAID HTML is fetched from the server first, so the load is polled rather than read
        // at once.
        assertTrue(waitFor(() -> shadowOf((WebView) adapter.getContent()).getLastLoadDataWithBaseURL() != null));
        assertTrue(server.hits().contains("creatives/mraid.html"));
        WebView page = (WebView) adapter.getContent();
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        assertTrue(waitFor(() -> uni("OnCreativeAdapterAdLoaded").contains(hash(adapter))));

        game(() -> {
            UniZadeUnityHelper.showAdCreativeAdapter(adapter, container);
            // Hiding and then showing the ad must pause and then resume the creative's close
            // delay, each reported to the game.
            UniZadeUnityHelper.onAdHiddenCreativeAdapter(adapter);
            UniZadeUnityHelper.onAdVisibleCreativeAdapter(adapter);
        });
        // The MRAID interstitial is reported as not translucent.
        assertTrue(!UniZadeUnityHelper.isAdTranslucentCreativeAdapterMethod(adapter) && page.getParent() != null);
        assertTrue(waitFor(() -> uni("OnCreativeAdapterPauseCloseDelay").contains(hash(adapter))
                && uni("OnCreativeAdapterResumeCloseDelay").contains(hash(adapter))));
        String link = ApiCall.getDefaultURL() + "click/mraid";
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mraid://open?url=" + Uri.encode(link)));
        assertTrue(waitFor(() -> uni("OnCreativeAdapterAdClicked").contains(hash(adapter))));
        assertEquals(link, nextStarted().getDataString());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mraid://close"));
        assertTrue(waitFor(() -> uni("OnCreativeAdapterRequestClose").contains(hash(adapter))));
    }

    @Test
    public void mraidLineItemWhoseCreativeIsMissingFailsToLoad() throws Exception {
        // Pointing the line item at a file the server doesn't have makes the fetch fail; the
        // failure message carries the adapter's hashCode, and no loaded message follows.
        String missing = lineItem("102", "INTERSTITIAL_MRAID").replace("mraid.html", "missing.html");
        CreativeAdapter adapter = call(() -> UniZadeUnityHelper.createMraidCreativeAdapter(activity, missing, "Interstitial"));
        game(() -> UniZadeUnityHelper.loadAdCreativeAdapter(activity, adapter));
        assertTrue(waitFor(() -> !uni("OnCreativeAdapterAdFailedToLoad").isEmpty()));
        JSONObject failure = new JSONObject(uni("OnCreativeAdapterAdFailedToLoad").get(0));
        assertEquals(adapter.hashCode(), failure.getInt("hashCode"));
        assertTrue(server.hits().contains("creatives/missing.html"));
        assertTrue(uni("OnCreativeAdapterAdLoaded").isEmpty());
    }

    @Test
    public void pendingCreditsAreHandedToTheGameOnceWithTheDeviceInfo() throws Exception {
        PendingCreditStorage.getSharedStorage(activity).saveCredit(new IncentivizedCredit("REWARDED", "coins:25:req-1", "sig", "payload", "psig"));
        // The saved credit appears in shared preferences under its claim string, possibly later,
        // so the preferences are polled.
        assertTrue(waitFor(() -> activity.getSharedPreferences("adengine_pendingcredits", 0).contains("coins:25:req-1")));
        JSONObject credits = new JSONObject(call(() -> UniZadeUnityHelper.getPendingCredits(activity)));
        JSONObject credit = credits.getJSONObject("coins:25:req-1");
        assertEquals("REWARDED", credit.getString("name"));
        assertEquals("payload", credit.getString("w2eProviderPayload"));
        // Reading the credits hands them over: a second read returns an empty object.
        assertEquals("{}", call(() -> UniZadeUnityHelper.getPendingCredits(activity)));

        JSONObject device = new JSONObject(call(() -> UniZadeUnityHelper.getDeviceInfo(activity)));
        assertEquals("Android", device.getString("device.os"));
        assertTrue(device.has("device.idfa") && device.has("device.userAgent") && device.has("device.connection"));
    }

    @Test
    public void dialogsShowAndTellTheGameWhatThePlayerChose() throws Exception {
        // The confirmation dialog reports the player's choice as JSON with the dialog's hashCode
        // and a confirmed flag.
        UniZadeConfirmationDialog confirm = call(() -> UniZadeUnityHelper.createConfirmationDialog(activity, "Leave the ad?", "Yes", "No"));
        game(() -> UniZadeUnityHelper.showConfirmationDialog(confirm));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Leave the ad?", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the work posted by the click run before the result message is awaited.
        shadowOf(getMainLooper()).idle();
        assertTrue(waitFor(() -> uni("OnConfirmationDialogResult").contains("{\"hashCode\":" + confirm.hashCode() + ",\"confirmed\":false}")));
        assertTrue(!alert.isShowing());
        UniZadeConfirmationDialog other = call(() -> UniZadeUnityHelper.createConfirmationDialog(activity, "Sure?", "Yes", "No"));
        game(() -> UniZadeUnityHelper.showConfirmationDialog(other));
        // Dismissing from the game closes the dialog without sending a result, which the single
        // result counted at the end confirms.
        game(() -> UniZadeUnityHelper.dismissConfirmationDialog(other));
        assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing());

        game(() -> UniZadeUnityHelper.showProgressDialog(activity, "Loading"));
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof ProgressDialog && first.isShowing());
        // A second progress dialog replaces the first rather than stacking on top of it.
        game(() -> UniZadeUnityHelper.showProgressDialog(activity, "Still loading"));
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(!first.isShowing() && second.isShowing());
        game(UniZadeUnityHelper::dismissProgressDialog);
        assertTrue(!second.isShowing());
        assertEquals(1, uni("OnConfirmationDialogResult").size());
    }

    /** Calls from the game's thread, then lets the UI thread run what the call posted. */
    static void game(Runnable call) throws InterruptedException {
        fromGameThread(call);
        // Idles the looper after the call so that anything the call posted to the UI thread has
        // run when game returns.
        shadowOf(getMainLooper()).idle();
    }

    /** Calls from the game's thread and returns what the bridge answered. */
    static <T> T call(java.util.concurrent.Callable<T> call) throws InterruptedException {
        // The AtomicReference carries the result out of the lambda, which can't assign a local
        // variable.
        AtomicReference<T> result = new AtomicReference<>();
        fromGameThread(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                // Checked exceptions from the call are wrapped, since a Runnable can't throw them.
                throw new IllegalStateException(e);
            }
        });
        // A null answer fails the test here rather than later.
        assertNotNull(result.get());
        return result.get();
    }

    /** A line item of the server's inventory with its slot, as the game's engine hands it to the bridge. */
    static String lineItem(String id, String slot) throws Exception {
        String text = new String(AdServer.class.getResourceAsStream("inventory.json").readAllBytes(), StandardCharsets.UTF_8);
        // The inventory text has {base} and {slot} placeholders, which become the server's URL and
        // the slot name before the text is parsed.
        JSONObject inventory = new JSONObject(text.replace("{base}", ApiCall.getDefaultURL()).replace("{slot}", slot));
        JSONObject item = inventory.getJSONObject("lineItems").getJSONObject(id);
        JSONObject slotJson = inventory.getJSONObject("slots").getJSONObject(slot);
        // Copies every field of the slot except its line-item list onto the line item, so the item
        // carries the slot's settings.
        for (Iterator<String> keys = slotJson.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("lineItems")) {
                item.put(key, slotJson.get(key));
            }
        }
        // For lineItem("101", "INTERSTITIAL_IMAGE") this adds name INTERSTITIAL_IMAGE, numeric id
        // 101, impressionId imp-101 and requestId req-1.
        return item.put("name", slot).put("id", Integer.parseInt(id)).put("impressionId", "imp-" + id).put("requestId", "req-1").toString();
    }

    /** The messages the game's UniZadeAdsObject received through the method, oldest first. */
    static List<String> uni(String method) {
        List<String> found = new ArrayList<>();
        // Keeps only the payload after the object and method; for example,
        // UniZadeAdsObject/OnAdContainerCreated/{"hashCode":7} becomes {"hashCode":7} under
        // OnAdContainerCreated.
        String prefix = "UniZadeAdsObject/" + method + "/";
        for (String message : messages) {
            if (message.startsWith(prefix)) {
                found.add(message.substring(prefix.length()));
            }
        }
        return found;
    }

    /** The browser the code started from the game's activity (whose test environment may be an earlier test's). */
    static Intent nextStarted() {
        // Reads the activity's own instrumentation by reflection, because the activity may have
        // been built under an earlier test's environment, whose starts the current shadow wouldn't
        // see.
        ShadowInstrumentation instrumentation = Shadow.extract(ReflectionHelpers.getField(activity, "mInstrumentation"));
        return ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivity");
    }

    static String hash(Object handle) {
        // Builds the exact payload the bridge sends for a handle, so a contains check matches it;
        // hashCode 42 gives {"hashCode":42}.
        return "{\"hashCode\":" + handle.hashCode() + "}";
    }

    /**
     * Returns the first Button among the layout's direct children, or null when there is none.
     */
    private static View closeButton(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof android.widget.Button) {
                return layout.getChildAt(i);
            }
        }
        return null;
    }
}
