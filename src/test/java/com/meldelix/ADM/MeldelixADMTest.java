/*
 * Robolectric tests that drive the ADM plug-in through a real MeldelixUnityActivity. Game messages
 * are captured by a UnityPlayer listener and read back as JSON. Posted notifications are checked
 * on the shadow notification manager.
 */
package com.meldelix.ADM;

import static com.meldelix.messaging.notifications.PushTestSupport.app;
import static com.meldelix.messaging.notifications.PushTestSupport.notifications;
import static org.junit.Assert.assertEquals;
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
public class MeldelixADMTest {

    private final PushTestSupport game = new PushTestSupport();
    private MeldelixUnityActivity activity;

    @Before
    public void startGame() {
        // Registered before the activity starts so no early message is missed, and removed after
        // each test.
        UnityPlayer.addMessageListener(game);
        activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
    }

    @After
    public void stopGame() {
        UnityPlayer.removeMessageListener(game);
    }

    @Test
    public void registrationOnAmazonDevicesAnswersWithTheId() throws Exception {
        // The default Robolectric manufacturer is not Amazon, so the plug-in is expected to refuse
        // with an error.
        MeldelixADMManager._RegisterForADM(activity, "k1");
        assertEquals("You cannot register for ADM since the device is not supported",
                game.last("MeldelixUnityCallbacks").getString("responseError"));

        ShadowBuild.setManufacturer("Amazon");
        // Clearing here lets the size check below count only the answer to the k2 registration.
        game.messages.clear();
        MeldelixADMManager._RegisterForADM(activity, "k2");
        // The answer is only expected once the started service has run.
        PushTestSupport.runStartedService();
        JSONObject answer = game.last("MeldelixUnityCallbacks");
        assertEquals("k2", answer.getString("callbackKey"));
        assertEquals("ADM", answer.getJSONObject("response").getString("transport"));
        assertEquals(1, game.messages.size());
    }

    @Test
    public void messageIsPosted() throws Exception {
        // Collapse key "4" is expected to become notification id 4 under the
        // com.meldelix.wonkamatch tag.
        app().sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .putExtra("payload", "{\"title\":\"Wonka\",\"android\":{\"alert\":\"Come back\"}}").putExtra("collapse_key", "4"));
        PushTestSupport.runStartedService();
        Notification posted = shadowOf(notifications()).getNotification("com.meldelix.wonkamatch", 4);
        assertEquals("Wonka", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        app().sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .putExtra("payload", "{\"android\":{\"alert\":\"Daily\"}}").putExtra("collapse_key", "daily"));
        PushTestSupport.runStartedService();
        // The lookup expects the collapse key "daily", which has no digits, to map to id 1.
        Notification daily = shadowOf(notifications()).getNotification("com.meldelix.wonkamatch", 1); // no digits: id 1
        assertEquals("Daily", daily.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The payload names no sound, so the base channel without a sound suffix is expected.
        assertEquals("com.meldelix.wonkamatch.N1", daily.getChannelId());
    }
}
