/*
 * Exercises ComplianceUnityAdapter the way the game does: it shows the age-gate page, passes
 * messages in each direction, closes the gate and runs the age checks. Every message the adapter
 * sends to the game lands in sent. The message helper reads each one back, checks its callback id
 * and unwraps data that arrives as a JSON string. showGate builds the compliance activity from the
 * intent the game activity fired and finds the page inside the fragment's dialog. The age checks
 * run through onGameThread, which keeps the main looper turning while the blocking call waits.
 */
package com.meldelix.services.compliance;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.webkit.WebView;

import com.google.android.play.agesignals.AgeSignalsManager;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.services.compliance.complianceviewcontroller.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The compliance plug-in as the game drives it: ComplianceUnityAdapter with an AgeGateInterface. */
@RunWith(RobolectricTestRunner.class)
public class ComplianceUnityAdapterTest {

    private static final String URL = "http://127.0.0.1:8080/age-gate";
    /**
     * A copy-on-write list, because messages may be added from the thread onGameThread starts
     * while the test thread reads them.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private MeldelixUnityActivity game;
    private ComplianceUnityAdapter adapter;
    private ComplianceWebViewActivity gate;
    private WebView page;

    @Before
    public void launchTheGame() {
        game = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        // Resets the activity handed to the controller through its static setter, so no gate from
        // an earlier test takes this test's calls.
        ComplianceViewController.SetComplianceWebViewActivity(null);
        // cb7 is the callback id that message() requires on every message, and sent::add receives
        // each message string the adapter sends.
        adapter = new ComplianceUnityAdapter("AgeGate", "cb7", sent::add);
    }

    private void showGate() {
        adapter.DisplayWebView(URL, "{}");
        // The adapter only fires an intent, and Robolectric does not start it, so the test builds
        // the activity from the game's next started intent.
        gate = Robolectric.buildActivity(ComplianceWebViewActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // Idling lets the fragment and its dialog come up before the web view is looked up in the
        // dialog.
        shadowOf(getMainLooper()).idle();
        page = fragment().getDialog().findViewById(R.id.webview_compliance);
    }

    private ComplianceWebViewFragment fragment() {
        return (ComplianceWebViewFragment) gate.getSupportFragmentManager()
                .findFragmentByTag(ComplianceWebViewFragment.WEBVIEW_TAG);
    }

    private ComplianceWebViewActivity.ComplianceGateJavascriptHandler android() {
        return (ComplianceWebViewActivity.ComplianceGateJavascriptHandler) shadowOf(page).getJavascriptInterface("Android");
    }

    private JSONObject message(int i) throws Exception {
        JSONObject message = new JSONObject(sent.get(i));
        assertEquals("cb7", message.getString("callbackId"));
        Object data = message.get("data");
        // When data is already an object the whole message is returned, so callers read fields
        // such as error and data from it. When data is a string, that string is parsed instead;
        // for example, data "{\"action\":\"Loaded\"}" yields action Loaded.
        return data instanceof JSONObject ? message : new JSONObject((String) data);
    }

    private static String range(JSONObject age) throws Exception {
        // Joins the four age fields with spaces; for example, status 101, guardian 0 and ages 13
        // to 15 give "101 0 13 15".
        return age.getInt("status") + " " + age.getInt("guardian") + " " + age.getInt("lower") + " " + age.getInt("upper");
    }

    /** Unity calls from its own thread: the age check blocks it, the UI thread keeps running. */
    private void onGameThread(Runnable call) throws Exception {
        Thread thread = new Thread(call);
        thread.start();
        // Idling the main looper between 10 ms joins runs the UI-thread work the blocked call
        // waits on, which a plain join would never let run.
        while (thread.isAlive()) {
            shadowOf(getMainLooper()).idle();
            thread.join(10);
        }
        // A last idle runs whatever was posted just before the thread ended.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void gateShowsThePageAndSendsLoaded() throws Exception {
        showGate();
        assertTrue(fragment().getDialog().isShowing());
        assertEquals(URL, shadowOf(page).getLastLoadedUrl());
        // The shadow never loads pages, so the page-finished event is fired by hand, and the
        // adapter answers by loading a script that calls Android.loadEvent.
        shadowOf(page).getWebViewClient().onPageFinished(page, URL);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("Android.loadEvent('loaded')"));
        // The shadow runs no JavaScript, so the test calls the handler directly, as the script
        // would.
        android().loadEvent("loaded"); // what the injected script calls
        assertEquals("Loaded", message(0).getString("action"));
    }

    @Test
    public void loadFailureSendsTheFailedResultAndCloses() throws Exception {
        showGate();
        // The error code and description given here come back in the failure message: status
        // carries the same code, and the response mentions the network.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup", URL);
        shadowOf(getMainLooper()).idle();
        JSONObject message = message(0);
        assertTrue(message.getBoolean("error"));
        assertEquals(-2, message.getJSONObject("data").getInt("status"));
        assertTrue(message.getJSONObject("data").getString("response").contains("network"));
        assertTrue(gate.isFinishing());
    }

    @Test
    public void pageMessageReachesTheGame() throws Exception {
        showGate();
        // The page's message is itself a JSON object, so message() returns it whole and age is
        // read at the top level.
        android().javascriptToNative("{\"action\":\"AgeVerified\",\"age\":21}");
        assertEquals(21, message(0).getInt("age"));
    }

    @Test
    public void gameToPageRunsExecuteNativeAndReportsScriptErrors() throws Exception {
        showGate();
        adapter.nativeToJavascript("{\"locale\":\"en\"}");
        shadowOf(getMainLooper()).idle();
        // The game's JSON reaches executeNative as a quoted string literal, with its inner quotes
        // escaped.
        assertEquals("javascript:executeNative(\"{\\\"locale\\\":\\\"en\\\"}\")", shadowOf(page).getLastEvaluatedJavascript());
        // The callback receives the evaluation result JSON-encoded; this error value reaches the
        // game as a javascript_exception, with its message unquoted.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Error:  ReferenceError\"");
        JSONObject exception = message(0);
        assertEquals("javascript_exception", exception.getString("action"));
        assertEquals("Error:  ReferenceError", exception.getJSONObject("error_data").getString("message"));
    }

    @Test
    public void gameToPageKeepsQuotesAndBackslashes() throws Exception {
        showGate();
        String payload = "{\"title\":\"Willy's\",\"path\":\"C:\\\\games\"}";
        adapter.nativeToJavascript(payload);
        shadowOf(getMainLooper()).idle();
        String script = shadowOf(page).getLastEvaluatedJavascript();
        // Removing the executeNative wrapper leaves the string literal, and parsing it inside a
        // JSON array undoes the escaping; getting the payload back shows that quotes, apostrophes
        // and backslashes survive.
        String argument = script.substring("javascript:executeNative(".length(), script.length() - 1);
        assertEquals(payload, new JSONArray("[" + argument + "]").getString(0));
    }

    /** Records whether the app turns on remote debugging of its web views. */
    @Implements(WebView.class)
    public static class WebDebugging extends ShadowWebView {
        /**
         * Static so the static shadow method can record into it; it persists between tests, so the
         * test resets it before use.
         */
        static boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            WebDebugging.enabled = enabled;
        }
    }

    @Test
    @Config(shadows = WebDebugging.class)
    public void releaseBuildKeepsWebDebuggingOff() {
        // Clearing the debuggable flag makes the app look like a release build before the gate
        // creates its web view.
        game.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        WebDebugging.enabled = false;
        showGate();
        assertFalse(WebDebugging.enabled);
    }

    @Test
    public void disposeClosesTheGate() {
        showGate();
        // After disposing and idling, the fragment must be gone and the activity finishing.
        adapter.dispose();
        shadowOf(getMainLooper()).idle();
        assertNull(fragment());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void callsBeforeTheGateAnswerWithErrors() throws Exception {
        // With no gate shown, each call still answers with status -1, one message per call, in
        // call order.
        adapter.nativeToJavascript("{}");
        adapter.dispose();
        shadowOf(getMainLooper()).idle();
        assertEquals(-1, message(0).getJSONObject("data").getInt("status"));
        assertEquals(-1, message(1).getJSONObject("data").getInt("status"));
    }

    @Test
    public void googleAgeCheckSendsTheRangeOrTheError() throws Exception {
        // The fake's answer for a supervised user aged 13 to 15 must arrive as status 101,
        // guardian 0, lower 13 and upper 15.
        AgeSignalsManager.setAnswer(1, 13, 15); // supervised, 13 to 15
        onGameThread(() -> adapter.nativeVerifyAge(new int[] {0}, 0));
        assertEquals("101 0 13 15", range(message(0)));

        // An error arrives as status -100 with the error code, the message and retry 1; the size
        // check shows that one check sends exactly one message.
        AgeSignalsManager.setError(-1, "Play Store unavailable");
        onGameThread(() -> adapter.nativeVerifyAge(new int[] {0}, 0));
        JSONObject error = message(1);
        assertEquals(-100, error.getInt("status"));
        assertEquals(-1, error.getInt("error"));
        assertEquals("Play Store unavailable", error.getString("message"));
        assertEquals(1, error.getInt("retry"));
        assertEquals(2, sent.size());

        // With approval pending, the guardian and both age bounds are reported as -1.
        AgeSignalsManager.setAnswer(2, 13, 15); // supervised, the guardian's approval pending
        onGameThread(() -> adapter.nativeVerifyAge(new int[] {0}, 0));
        assertEquals("102 -1 -1 -1", range(message(2)));
    }

    /** The Amazon app store's user-data provider, as a test registers it. */
    public static class AppStore extends ContentProvider {
        /**
         * Static so the test can read the URI of the last query after the provider object has
         * answered.
         */
        static Uri asked;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            asked = uri;
            MatrixCursor cursor = new MatrixCursor(new String[] {"responseStatus", "userStatus", "ageLower",
                    "ageUpper", "userId", "mostRecentApprovalDate"});
            // A single row holding the supervised status and the 13 to 15 range, which the adapter
            // must turn into "101 0 13 15".
            cursor.addRow(new Object[] {"SUCCESS", "SUPERVISED", 13, 15, "user-1", "2025-01-01"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void amazonAgeCheckAsksTheAppStore() throws Exception {
        // Registered under this authority, the provider has to be queried at the getUserAgeData
        // path.
        Robolectric.setupContentProvider(AppStore.class, "amzn_appstore");
        onGameThread(() -> adapter.nativeVerifyAgeAmazon(new int[] {0}, 0));
        assertEquals("101 0 13 15", range(message(0)));
        assertEquals("content://amzn_appstore/getUserAgeData", AppStore.asked.toString());

        // The same provider class now also answers under a second authority; after
        // setAmazonTestOption, the last query must carry that value as its testOption parameter.
        Robolectric.setupContentProvider(AppStore.class, "amzn_test_appstore");
        onGameThread(() -> adapter.nativeVerifyAgeAmazon(new int[] {1}, 0));
        adapter.setAmazonTestOption("4");
        onGameThread(() -> adapter.nativeVerifyAgeAmazon(new int[] {1}, 0));
        // Three checks give three messages, one each.
        assertEquals(3, sent.size());
        assertEquals("4", AppStore.asked.getQueryParameter("testOption"));
    }

    @Test
    public void amazonAgeCheckWithoutTheAppStoreSendsAnError() throws Exception {
        // With no provider registered, the check reports status -100 and error 2 with retry 0,
        // unlike the retry 1 of the Play error.
        onGameThread(() -> adapter.nativeVerifyAgeAmazon(new int[] {0}, 0));
        JSONObject error = message(0);
        assertEquals(-100, error.getInt("status"));
        assertEquals(2, error.getInt("error"));
        assertEquals(0, error.getInt("retry"));
    }
}
