/*
 * Checks AndroidPushNotifications across the token, message, tap and consent paths. startGame
 * initialises the plug-in with a UnityCallbackImpl holding five callback ids. Answers arrive as
 * JSON sent to PluginCallbackBridge, and answer() picks the last one carrying a given callbackId.
 * Messages go through whichever service the manifest resolves for MESSAGING_EVENT. Taps are
 * replayed by building NotificationTrampolineActivity or NotificationPermissionActivity from the
 * saved intents. deInitialize is called after every test, before the listener is removed.
 */
package com.meldelix.messaging.notifications;

import static android.os.Looper.getMainLooper;
import static com.meldelix.messaging.notifications.PushTestSupport.app;
import static com.meldelix.messaging.notifications.PushTestSupport.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AndroidPushNotificationsTest {

    /**
     * Game object that every callback answer is sent to.
     */
    private static final String BRIDGE = "PluginCallbackBridge";

    private final PushTestSupport game = new PushTestSupport();
    private ActivityController<MeldelixUnityActivity> activity;

    @Before
    public void startGame() {
        UnityPlayer.addMessageListener(game);
        activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup();
        UnityCallbackImpl callback = new UnityCallbackImpl();
        // These strings come back as callbackId in the answers, and the tests look answers up by
        // them.
        callback.setCallbackIds("token", "failed", "received", "clicked", "consent");
        // The second argument is true here. inFrontNothingIsShownAndInBackgroundMessagesAreStored
        // initialises again with false and then sees no notification while the game is in front.
        AndroidPushNotifications.initialize(callback, true);
    }

    @After
    public void stopGame() {
        AndroidPushNotifications.deInitialize();
        UnityPlayer.removeMessageListener(game);
        game.stop();
    }

    /** The game's last answer for callbackId. */
    private JSONObject answer(String callbackId) throws Exception {
        JSONObject found = null;
        // Later matches overwrite earlier ones, so the most recent answer wins, and null means
        // none arrived. m[0] is the game object and m[2] the message JSON.
        for (String[] m : game.messages) {
            JSONObject json = new JSONObject(m[2]);
            if (m[0].equals(BRIDGE) && json.getString("callbackId").equals(callbackId)) {
                found = json;
            }
        }
        return found;
    }

    /** A remote message (payload JSON) delivered to the service that owns MESSAGING_EVENT. */
    private void deliver(String... extras) throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName());
        // Resolving through the package manager checks that the manifest routes MESSAGING_EVENT to
        // MeldelixFirebaseMessagingService.
        String service = app().getPackageManager().resolveService(event, 0).serviceInfo.name;
        assertEquals(MeldelixFirebaseMessagingService.class.getName(), service);
        // extras alternate key and value, so deliver("payload", p) adds one extra and deliver()
        // adds none.
        for (int i = 0; i < extras.length; i += 2) {
            event.putExtra(extras[i], extras[i + 1]);
        }
        Robolectric.buildService(MeldelixFirebaseMessagingService.class, event).create().startCommand(0, 1);
        // Idling lets answers posted to the main looper reach the game before the test reads them.
        shadowOf(getMainLooper()).idle();
    }

    private static String payload(String extra) {
        // subject carries HTML, and the title is expected as "Hi there" with the tags removed.
        // level sits outside the android object and comes back under userdata.
        return "{\"android\":{\"subject\":\"Hi <b>there</b>\",\"alert\":\"Bonus\"},\"level\":\"3\"" + extra + "}";
    }

    @Test
    public void fcmTokenReachesTheGameAndIsRenewedAfterDisabling() throws Exception {
        // The permission is granted first so fetching the token skips the prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AndroidPushNotifications.fetchPushToken();
        shadowOf(getMainLooper()).idle();
        JSONObject token = answer("token").getJSONObject("data");
        assertEquals("GCM", token.getString("provider"));

        // Turning notifications off and then on yields a new token, which is compared with the
        // first.
        assertTrue(AndroidPushNotifications.setPushNotifications(false));
        assertTrue(AndroidPushNotifications.setPushNotifications(true));
        shadowOf(getMainLooper()).idle();
        assertNotEquals(token.getString("token"), answer("token").getJSONObject("data").getString("token"));
    }

    @Test
    public void withoutPermissionThePromptAsksFirst() throws Exception {
        AndroidPushNotifications.fetchPushToken();
        // Without the permission, fetchPushToken starts NotificationPermissionActivity instead of
        // answering.
        Intent prompt = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(NotificationPermissionActivity.class.getName(), prompt.getComponent().getClassName());
        NotificationPermissionActivity asking = Robolectric.buildActivity(NotificationPermissionActivity.class, prompt).setup().get();
        int requestCode = shadowOf(asking).getLastRequestedPermission().requestCode;

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        asking.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idle();
        assertEquals("GCM", answer("token").getJSONObject("data").getString("provider"));
        // After the dialog, consent reports mode "prompt", unlike the "settings" mode from
        // FetchNotificationsConsentStatus.
        assertEquals("{\"status\":\"true\",\"mode\":\"prompt\"}", answer("consent").getJSONObject("data").toString());
        assertTrue(asking.isFinishing());
    }

    @Test
    public void deniedPermissionFailsTheRegistration() throws Exception {
        AndroidPushNotifications.fetchPushToken();
        Intent prompt = shadowOf(activity.get()).getNextStartedActivity();
        NotificationPermissionActivity asking = Robolectric.buildActivity(NotificationPermissionActivity.class, prompt).setup().get();
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
        // A denial sends a failed answer and false consent, and no token.
        assertEquals("Notifications permission NOT granted", answer("failed").getString("error"));
        assertEquals("false", answer("consent").getJSONObject("data").getString("status"));
        assertEquals(null, answer("token"));
    }

    @Test
    public void admRegistrationIdReachesTheGameOnAmazonDevices() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        // IS_ADM_AVAILABLE is a static flag, so it is reset in finally even when an assertion
        // fails.
        ADMHelper.IS_ADM_AVAILABLE = true;
        try {
            AndroidPushNotifications.fetchPushToken();
            // ADM registration runs in a started service, which is run here by hand.
            PushTestSupport.runStartedService();
            JSONObject token = answer("token").getJSONObject("data");
            assertEquals("ADM", token.getString("provider"));

            game.messages.clear();
            // The second fetch answers with the same token without the service being run again.
            AndroidPushNotifications.fetchPushToken();
            assertEquals(token.toString(), answer("token").getJSONObject("data").toString());

            // A payload with mer-rn counts as this plug-in's own. The ADM message arrives as a
            // broadcast that starts a service, which posts it and sends it to the game.
            String zdkPayload = payload(",\"mer-rn\":1");
            app().sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("payload", zdkPayload));
            PushTestSupport.runStartedService();
            assertEquals("Bonus", answer("received").getJSONArray("data").getJSONObject(0).getString("text"));
            assertEquals(1, shadowOf(notifications()).size());
        } finally {
            ADMHelper.IS_ADM_AVAILABLE = false;
        }
    }

    @Test
    public void standardNotificationIsPostedWithMediaAndButtons() throws Exception {
        String media = game.serveImage();
        // mer-rn-url gives the big picture and mer-subtitle the sub text. Each mer-cta-N, with its
        // -click kind and an optional -url, adds an action button.
        deliver("payload", payload(",\"mer-rn-url\":\"" + media + "\",\"mer-subtitle\":\"Daily\""
                + ",\"mer-cta-1\":\"Play\",\"mer-cta-1-click\":\"default\""
                + ",\"mer-cta-2\":\"Shop\",\"mer-cta-2-click\":\"redirect\",\"mer-cta-2-url\":\"https://shop.example/\""));

        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Hi there", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Daily", posted.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertTrue(posted.extras.containsKey(Notification.EXTRA_PICTURE));
        assertEquals(1, game.imageRequests.get());
        assertEquals("Shop", posted.actions[1].title.toString());
        // The channel id is the package name, and that channel exists once a notification has been
        // posted.
        assertEquals(app().getPackageName(), posted.getChannelId());
        assertTrue(notifications().getNotificationChannel(app().getPackageName()) != null);

        JSONArray received = answer("received").getJSONArray("data");
        assertEquals("3", received.getJSONObject(0).getJSONObject("userdata").getString("level"));
        assertEquals(2, received.getJSONObject(0).getJSONArray("cta-btns").length());
    }

    @Test
    public void customLayoutPlacesTheTextsAtTheGravity() throws Exception {
        String media = game.serveImage();
        deliver("payload", payload(",\"mer-pn-type\":\"custom_image_text\",\"mer-rn-url\":\"" + media + "\""
                + ",\"mer-rn-ic-url\":\"" + media + "\",\"mer-cl-title\":\"Small\",\"mer-gravity\":\"top\""));

        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        // mer-pn-type custom_image_text switches to RemoteViews, with pn_collapsed as the small
        // view. Both image URLs are fetched, so the one served URL is requested twice.
        assertEquals(R.layout.pn_collapsed, posted.contentView.getLayoutId());
        assertEquals(2, game.imageRequests.get());
        FrameLayout parent = new FrameLayout(app());
        // The RemoteViews are inflated into a spare parent so their texts can be read.
        TextView collapsedTitle = posted.contentView.apply(app(), parent).findViewById(R.id.pn_collapsed_title);
        assertEquals("Small", collapsedTitle.getText().toString());
        android.view.View expanded = posted.bigContentView.apply(app(), parent);
        assertEquals("Bonus", ((TextView) expanded.findViewById(R.id.pn_expanded_message)).getText().toString());
        // mer-gravity "top" sets the vertical gravity of the expanded linear layout, and the mask
        // drops the horizontal bits.
        assertEquals(Gravity.TOP, ((LinearLayout) expanded.findViewById(R.id.pn_expanded_linear)).getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
    }

    @Test
    public void inFrontNothingIsShownAndInBackgroundMessagesAreStored() throws Exception {
        // With false, while the game is in front, the message only goes to the game and nothing is
        // posted.
        AndroidPushNotifications.initialize(new UnityCallbackImpl(), false);
        deliver("payload", payload(""));
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(1, game.messages.size());

        // While paused, messages are posted but not sent to the game. fetchUpdates after resume
        // sends both together in one data array.
        activity.pause();
        deliver("payload", payload(""));
        deliver("payload", payload(",\"mer-subtitle\":\"2nd\""));
        assertEquals(2, shadowOf(notifications()).size());
        assertEquals(1, game.messages.size());
        activity.resume();
        AndroidPushNotifications.fetchUpdates();
        // Index 1 is the second message overall, after the one sent while the game was in front.
        assertEquals(2, new JSONObject(game.messages.get(1)[2]).getJSONArray("data").length());
    }

    private Notification deliverWithButtons() throws Exception {
        deliver("payload", payload(",\"mer-cta-1\":\"Later\",\"mer-cta-1-click\":\"dismiss\""
                + ",\"mer-cta-2\":\"Shop\",\"mer-cta-2-click\":\"redirect\",\"mer-cta-2-url\":\"https://shop.example/\""));
        return shadowOf(notifications()).getAllNotifications().get(0);
    }

    @Test
    public void ctaOpensItsUrlAndTheRunningGameHearsAtOnce() throws Exception {
        Notification posted = deliverWithButtons();
        // actions[1] is the redirect button, and its intent opens the trampoline.
        Intent tap = shadowOf(posted.actions[1].actionIntent).getSavedIntent();
        NotificationTrampolineActivity trampoline = Robolectric.buildActivity(NotificationTrampolineActivity.class, tap).setup().get();

        // While the game runs, the click is answered at once and the notification is cancelled.
        // ctaId is zero-based, so mer-cta-2 gives 1.
        JSONObject clicked = answer("clicked").getJSONObject("data");
        assertEquals(1, clicked.getInt("ctaId"));
        assertEquals("Bonus", clicked.getString("text"));
        assertEquals(0, shadowOf(notifications()).size());
        Intent browser = shadowOf(trampoline).getNextStartedActivityForResult().intent;
        assertEquals("https://shop.example/", browser.getDataString());
        // Once the browser returns, the trampoline starts the game and finishes.
        shadowOf(trampoline).receiveResult(browser, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(MeldelixUnityActivity.class.getName(), shadowOf(trampoline).getNextStartedActivity().getComponent().getClassName());
        assertTrue(trampoline.isFinishing());
    }

    @Test
    public void unknownClickActionOrAnUnopenableUrlOpensTheGame() throws Exception {
        deliver("payload", payload(",\"mer-click\":\"open_store\""));
        deliver("payload", payload(",\"mer-click\":\"redirect\",\"mer-click-url\":\"market://details\""));
        assertEquals(2, shadowOf(notifications()).size());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app here opens market:// links
        for (Notification posted : shadowOf(notifications()).getAllNotifications()) {
            NotificationTrampolineActivity trampoline = Robolectric.buildActivity(NotificationTrampolineActivity.class,
                    shadowOf(posted.contentIntent).getSavedIntent()).setup().get();
            assertEquals(MeldelixUnityActivity.class.getName(), shadowOf(trampoline).getNextStartedActivity().getComponent().getClassName());
            assertTrue(trampoline.isFinishing());
        }
    }

    @Test
    public void tapInBackgroundIsStoredUntilTheGameFetches() throws Exception {
        Notification posted = deliverWithButtons();
        activity.pause();
        // With the game paused, the tap is stored rather than answered, and a plain content tap
        // carries no ctaId.
        Robolectric.buildActivity(NotificationTrampolineActivity.class, shadowOf(posted.contentIntent).getSavedIntent()).setup();
        assertEquals(null, answer("clicked"));
        activity.resume();
        AndroidPushNotifications.fetchUpdates();
        JSONObject clicked = answer("clicked").getJSONObject("data");
        assertEquals("Bonus", clicked.getString("text"));
        assertFalse(clicked.has("ctaId"));
    }

    @Test
    public void dismissButtonClosesTheNotification() throws Exception {
        Notification posted = deliverWithButtons();
        PendingIntent dismiss = posted.actions[0].actionIntent;
        // The dismiss button sends a broadcast rather than opening an activity. Its answer has
        // ctaId 0, the zero-based index of mer-cta-1.
        assertTrue(shadowOf(dismiss).isBroadcast());
        dismiss.send();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(0, answer("clicked").getJSONObject("data").getInt("ctaId"));
    }

    @Test
    public void consentStatusAndOwnPayloads() throws Exception {
        AndroidPushNotifications.FetchNotificationsConsentStatus();
        // Without a prompt, consent follows the system setting and reports mode "settings".
        assertEquals("{\"status\":\"true\",\"mode\":\"settings\"}", answer("consent").getJSONObject("data").toString());
        shadowOf(notifications()).setNotificationsEnabled(false);
        AndroidPushNotifications.FetchNotificationsConsentStatus();
        assertEquals("false", answer("consent").getJSONObject("data").getString("status"));

        // True for the payload carrying mer-rn 1, false for the same payload without mer-rn.
        assertTrue(AndroidPushNotifications.evaluateZDKSupportedPN(payload(",\"mer-rn\":1")));
        assertFalse(AndroidPushNotifications.evaluateZDKSupportedPN(payload("")));
    }

    @Test
    public void badPayloadsPostNothing() throws Exception {
        // An empty payload, non-JSON, an empty object, an empty subject, no extras, and an extra
        // other than payload must each post nothing and send no received answer.
        deliver("payload", "");
        deliver("payload", "not json");
        deliver("payload", "{}");
        deliver("payload", "{\"android\":{\"subject\":\"\"}}");
        deliver();
        deliver("level", "3");
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(null, answer("received"));
        // Neither a payload holding only mer-rn as a string nor non-JSON text counts as supported.
        assertFalse(AndroidPushNotifications.evaluateZDKSupportedPN("{\"mer-rn\":\"1\"}"));
        assertFalse(AndroidPushNotifications.evaluateZDKSupportedPN("not json"));
    }
}
