/*
 * Checks the FCM path under Robolectric, from registration through to a tapped notification. Each
 * test first adds a PushTestSupport listener to UnityPlayer and launches MeldelixUnityActivity, so
 * answers sent with UnitySendMessage land in game and there is a running activity to use as
 * context. stopGame removes the listener and stops the support object. Messages go straight into
 * MeldelixFCMManager as a MESSAGING_EVENT intent carrying payload and collapse_key extras. The
 * tests then read the posted notifications, their content intents and the launch reason the
 * activity builds from a tapped intent.
 */
package com.meldelix.FCM;

import static android.os.Looper.getMainLooper;
import static com.meldelix.messaging.notifications.PushTestSupport.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.messaging.notifications.PushTestSupport;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MeldelixFCMManagerTest {

    /**
     * Records the messages sent to the game and serves test images. JUnit makes a new test
     * instance for each method, so counts such as imageRequests start at zero in every test.
     */
    private final PushTestSupport game = new PushTestSupport();
    private MeldelixUnityActivity activity;

    @Before
    public void startGame() {
        UnityPlayer.addMessageListener(game);
        activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
    }

    @After
    public void stopGame() {
        UnityPlayer.removeMessageListener(game);
        game.stop();
    }

    private void receive(String payload) {
        // The default collapse key is "wm7", and the tests expect the resulting notification under
        // id 7.
        receive(payload, "wm7");
    }

    private void receive(String payload, String collapseKey) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("payload", payload).putExtra("collapse_key", collapseKey);
        // Each call builds a new service and runs create, then one start command with no start
        // flags and start id 1, as for a single delivered message.
        Robolectric.buildService(MeldelixFCMManager.class, message).create().startCommand(0, 1);
    }

    @Test
    public void registrationAnswersWithTheDeviceToken() throws Exception {
        MeldelixFCMManager._RegisterForFCM(activity, "k1");
        // Runs what was posted to the main looper, so the registration answer has reached the
        // listener before last() reads it.
        shadowOf(getMainLooper()).idle();
        JSONObject answer = game.last("MeldelixUnityCallbacks");
        assertEquals("k1", answer.getString("callbackKey"));
        assertTrue(answer.getJSONObject("response").getString("deviceToken").length() > 0);

        // With the manufacturer set to "Amazon", registration is expected to fail with the
        // GooglePlayServices error, answered under the second key.
        ShadowBuild.setManufacturer("Amazon");
        MeldelixFCMManager._RegisterForFCM(activity, "k2");
        shadowOf(getMainLooper()).idle();
        assertEquals("Failed to make GooglePlayServices available", game.last("MeldelixUnityCallbacks").getString("responseError"));
    }

    @Test
    public void messageIsPostedAndItsTapLaunchesTheGameWithThePayload() throws Exception {
        receive("{\"title\":\"Wonka\",\"android\":{\"alert\":\"Come back\"}}");
        // Notifications are looked up by the package name as tag and the id from the collapse key,
        // 7 for "wm7".
        Notification posted = shadowOf(notifications()).getNotification("com.meldelix.wonkamatch", 7);
        assertEquals("Come back", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("com.meldelix.wonkamatch.N1", posted.getChannelId());

        // getSavedIntent returns the intent the PendingIntent wraps, and launching the activity
        // with it reproduces the user's tap.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MeldelixUnityActivity.class, tap).setup();
        // The launch reason wraps the unchanged payload JSON in a "Remote" object.
        assertEquals("{\"Remote\":{\"title\":\"Wonka\",\"android\":{\"alert\":\"Come back\"}}}", MeldelixUnityActivity._GetLaunchReason());
    }

    @Test
    public void eachCollapseKeyKeepsItsOwnNotificationAndPayload() throws Exception {
        receive("{\"android\":{\"alert\":\"First\"}}");
        receive("{\"android\":{\"alert\":\"Second\"}}", "daily"); // no digits: the default id 1
        Notification first = shadowOf(notifications()).getNotification("com.meldelix.wonkamatch", 7);
        Notification second = shadowOf(notifications()).getNotification("com.meldelix.wonkamatch", 1);
        // Because the two messages get different ids, the second does not replace the first, and
        // each content intent keeps its own payload.
        assertEquals("{\"android\":{\"alert\":\"First\"}}", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("payload"));
        assertEquals("{\"android\":{\"alert\":\"Second\"}}", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("payload"));
    }

    @Test
    public void richImageGivesABigPictureNotification() throws Exception {
        receive("{\"richImageKey\":\"" + game.serveImage() + "\",\"android\":{\"alert\":\"New level\"}}");
        // Posting waits on the image download, so the test polls until the notification appears
        // instead of reading it at once.
        PushTestSupport.waitFor(() -> shadowOf(notifications()).getNotification("com.meldelix.wonkamatch", 7) != null);
        Notification posted = shadowOf(notifications()).getNotification("com.meldelix.wonkamatch", 7);
        assertTrue(posted.extras.containsKey(Notification.EXTRA_PICTURE));
        // Exactly one request reached the served image.
        assertEquals(1, game.imageRequests.get());
    }

    @Test
    public void payloadWithoutAndroidPartPostsNothing() {
        // A payload without the "android" object and text that is not JSON must both be dropped
        // without posting anything.
        receive("{\"title\":\"Wonka\"}");
        receive("not json");
        assertEquals(0, shadowOf(notifications()).size());
    }
}
