/*
 * Checks that a legacy c2dm RECEIVE broadcast reaches a service that posts the notification and
 * then releases its wake lock. The activity is set up first, the broadcast carries payload and
 * collapse_key extras, and PushTestSupport.runStartedService runs the service that was started.
 * With collapse key "x", which has no digits, the notification lands under the default id 1 and
 * opens MeldelixUnityActivity when tapped.
 */
package com.meldelix.GCM;

import static com.meldelix.messaging.notifications.PushTestSupport.app;
import static com.meldelix.messaging.notifications.PushTestSupport.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.messaging.notifications.PushTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MeldelixGcmBroadcastReceiverTest {

    @Test
    public void c2dmMessageIsPostedByTheService() throws Exception {
        Robolectric.buildActivity(MeldelixUnityActivity.class).setup();
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("payload", "{\"android\":{\"alert\":\"Come back\"}}").putExtra("collapse_key", "x"));
        PushTestSupport.runStartedService();
        Notification posted = shadowOf(notifications()).getNotification("com.meldelix.wonkamatch", 1);
        assertEquals("Come back", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MeldelixUnityActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // The most recent wake lock taken during delivery must be released once the service has
        // finished.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
