/*
 * Checks MeldelixUnityActivity as the game's host. It covers becoming UnityPlayer.currentActivity
 * and passing deep links, launch reasons, notification taps, permission results, memory figures
 * and activity results on to the game, plus the MeldelixUnityUtils helpers. A recorder listener,
 * added before and removed after every test, writes each UnitySendMessage as
 * "object.method:message" into messages, so assertions can compare the exact sequence the activity
 * sent.
 */
package com.meldelix.MeldelixUnityActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The game's activity, launched as the host example launches it. */
@RunWith(RobolectricTestRunner.class)
public class MeldelixUnityActivityTest {

    private final List<String> messages = new ArrayList<>();
    /**
     * An empty message leaves nothing after the colon, as in "GameManager.appOnLowMemory:".
     */
    private final UnityPlayer.MessageListener recorder =
            (gameObject, method, message) -> messages.add(gameObject + "." + method + ":" + message);

    @Before
    public void listen() {
        UnityPlayer.addMessageListener(recorder);
    }

    @After
    public void stopListening() {
        UnityPlayer.removeMessageListener(recorder);
    }

    private MeldelixUnityActivity launch(Intent intent) {
        // setup drives the activity through create, start, postCreate, resume and visible, so it
        // is fully running when returned.
        return Robolectric.buildActivity(MeldelixUnityActivity.class, intent).setup().get();
    }

    @Test
    public void launchMakesTheGameTheCurrentActivityAndBackDoesNotLeave() {
        MeldelixUnityActivity game = launch(new Intent(Intent.ACTION_MAIN));
        assertSame(game, UnityPlayer.currentActivity);
        // Back is swallowed: the activity keeps running and sends nothing to the game.
        game.onBackPressed();
        assertFalse(game.isFinishing());
        assertTrue(messages.isEmpty());
    }

    @Test
    public void deepLinkOnLaunchAndOnNewIntent() {
        // The launch URI is both kept for GetDeepLinksURIString and sent as OnDeepLinkingCalled,
        // and each later VIEW intent with a URI is sent the same way.
        MeldelixUnityActivity game = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("wonkamatch://level/3")));
        assertEquals("wonkamatch://level/3", MeldelixUnityActivity.GetDeepLinksURIString());
        game.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wonkamatch://shop")));
        assertEquals(List.of("MeldelixUnityCallbacks.OnDeepLinkingCalled:wonkamatch://level/3",
                "MeldelixUnityCallbacks.OnDeepLinkingCalled:wonkamatch://shop"), messages);

        // A VIEW intent without data and a MAIN intent with data are both ignored, so the count
        // stays at 2.
        game.onNewIntent(new Intent(Intent.ACTION_VIEW));
        game.onNewIntent(new Intent(Intent.ACTION_MAIN).setData(Uri.parse("wonkamatch://ignored")));
        assertEquals(2, messages.size());
    }

    @Test
    public void launchReasonIsGivenOnceThenEmpty() {
        launch(new Intent(Intent.ACTION_MAIN).putExtra("payload", "{\"campaign\":\"spring\"}"));
        // Reading the reason consumes it: the first call gets the payload wrapped under "Remote",
        // and the next gets "{}".
        assertEquals("{\"Remote\":{\"campaign\":\"spring\"}}", MeldelixUnityActivity._GetLaunchReason());
        assertEquals("{}", MeldelixUnityActivity._GetLaunchReason());

        // A payload that does not parse as JSON gives an empty reason.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("payload", "not json"));
        assertEquals("{}", MeldelixUnityActivity._GetLaunchReason());
    }

    @Test
    public void notificationOpenedWhileRunningReachesTheGame() {
        MeldelixUnityActivity game = launch(new Intent(Intent.ACTION_MAIN));
        // The extra "gcm" goes to ReceivePushNotification and "userInfo" to
        // ReceiveLocalNotification, each as the raw string.
        game.onNewIntent(new Intent().putExtra("gcm", "{\"alert\":\"hi\"}"));
        game.onNewIntent(new Intent().putExtra("userInfo", "{\"id\":7}"));
        assertEquals(List.of("MeldelixUnityCallbacks.ReceivePushNotification:{\"alert\":\"hi\"}",
                "MeldelixUnityCallbacks.ReceiveLocalNotification:{\"id\":7}"), messages);
    }

    @Test
    public void notificationPermissionIsAskedAndAnswered() {
        MeldelixUnityActivity game = launch(new Intent(Intent.ACTION_MAIN));
        // The hard prompt requests POST_NOTIFICATIONS with request code 1.
        game.showNotificationHardPrompt();
        assertEquals(1, shadowOf(game).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);

        // Only request code 1 is answered: granted sends PermissionGranted:1, denied sends
        // PermissionDenied:1, and code 0 sends nothing.
        game.onRequestPermissionsResult(1, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        game.onRequestPermissionsResult(1, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        game.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(List.of("MeldelixUnityCallbacks.PermissionGranted:1",
                "MeldelixUnityCallbacks.PermissionDenied:1"), messages);
    }

    @Test
    public void memoryFiguresAndWarnings() throws Exception {
        // activityManager is static, since set(null, ...) works on it. Clearing it reproduces
        // calls made before any activity has set it.
        Field manager = MeldelixUnityActivity.class.getDeclaredField("activityManager");
        manager.setAccessible(true);
        manager.set(null, null);
        // With no manager, both memory figures are -1 and GetLowMemory is false.
        assertEquals(-1, MeldelixUnityActivity.GetAvailableMemory());
        assertEquals(-1, MeldelixUnityActivity.GetThreshold());
        assertFalse(MeldelixUnityActivity.GetLowMemory());

        // Launching sets the manager again, so non-negative figures come back.
        MeldelixUnityActivity game = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(MeldelixUnityActivity.GetAvailableMemory() >= 0);
        assertTrue(MeldelixUnityActivity.GetThreshold() >= 0);
        // onTrimMemory forwards the level, 10 for TRIM_MEMORY_RUNNING_LOW, to
        // GameManager.appOnTrimMemory. onLowMemory sends appOnLowMemory with an empty message.
        game.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        game.onLowMemory();
        assertEquals(List.of("GameManager.appOnTrimMemory:10", "GameManager.appOnLowMemory:"), messages);
    }

    @Test
    public void everyListenerGetsActivityResults() {
        MeldelixUnityActivity game = launch(new Intent(Intent.ACTION_MAIN));
        List<String> results = new ArrayList<>();
        // registerListener is static. Both listeners must get the result, in an order the test
        // does not check.
        MeldelixUnityActivity.registerListener((request, response, intent, activity) ->
                results.add("first " + request + " " + response));
        MeldelixUnityActivity.registerListener((request, response, intent, activity) ->
                results.add("second " + request + " " + response));
        game.onActivityResult(42, -1, new Intent());
        assertTrue(results.containsAll(List.of("first 42 -1", "second 42 -1")));
    }

    @Test
    public void utils() {
        MeldelixUnityActivity game = launch(new Intent(Intent.ACTION_MAIN));
        ShadowBuild.setManufacturer("Amazon");
        // isAmazonBuild follows Build.MANUFACTURER, which ShadowBuild switches here.
        assertTrue(MeldelixUnityUtils.isAmazonBuild(game));
        ShadowBuild.setManufacturer("Google");
        assertFalse(MeldelixUnityUtils.isAmazonBuild(game));

        // isClass takes a fully qualified name and reports whether that class can be found.
        assertTrue(MeldelixUnityUtils.isClass(game, "com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity"));
        assertFalse(MeldelixUnityUtils.isClass(game, "com.meldelix.NoSuchClass"));

        int before = MeldelixUnityUtils.getThreadPriority();
        MeldelixUnityUtils.setThreadPriority(Thread.MAX_PRIORITY);
        assertEquals(Thread.MAX_PRIORITY, MeldelixUnityUtils.getThreadPriority());
        // 99 is outside Thread's range of 1 to 10, so the priority stays at MAX_PRIORITY and
        // nothing is thrown.
        MeldelixUnityUtils.setThreadPriority(99);
        assertEquals(Thread.MAX_PRIORITY, MeldelixUnityUtils.getThreadPriority());
        // Restores the starting priority so later tests on this thread are unaffected.
        MeldelixUnityUtils.setThreadPriority(before);
    }
}
