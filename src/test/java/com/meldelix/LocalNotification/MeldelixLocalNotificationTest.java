/*
 * Checks local notifications from start to finish. Queueing through MeldelixLocalNotification
 * schedules an alarm and records the id in shared preferences. A fired alarm reaches
 * NotificationBroadcastReceiver, which starts NotificationService to post the notification, and
 * tapping that notification sends its userInfo to the game. Every test launches the activity
 * first, and each static call is followed by idling the main looper so its work has run before
 * alarms or preferences are inspected. Ids are kept as strings in a set under localNotifID, in the
 * preferences file named after the package.
 */
package com.meldelix.LocalNotification;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class MeldelixLocalNotificationTest {

    /**
     * Kept as a controller so fireOpenAndClear can hand a new intent to the activity while it is
     * running.
     */
    private ActivityController<MeldelixUnityActivity> game;
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void launchGame() {
        game = Robolectric.buildActivity(MeldelixUnityActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        app = game.get().getApplication();
        // Shadow of the real AlarmManager, used to read, peek at and fire the scheduled alarms.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void queue(String json) {
        MeldelixLocalNotification._QueueLocalNotification(game.get(), json);
        shadowOf(getMainLooper()).idle();
    }

    private Set<String> recordedIds() {
        // Mode 0 is MODE_PRIVATE. The default null comes back when no id was ever recorded, which
        // badInputSchedulesNothing relies on.
        return app.getSharedPreferences(app.getPackageName(), 0).getStringSet(MeldelixLocalNotification.localNotifID, null);
    }

    @Test
    public void scheduleTwo() {
        long before = System.currentTimeMillis();
        // firedateunixts is in seconds, so 2000000000 becomes a trigger time of 2000000000000 ms.
        queue("{\"id\":\"7\",\"alertTitle\":\"T\",\"alertBody\":\"B\",\"firedateunixts\":\"2000000000\"}");
        // With no fire date, the alarm is expected about ten minutes out: 600000 ms, with 10 s of
        // slack for the test run.
        queue("{\"id\":\"8\",\"alertTitle\":\"T\",\"alertBody\":\"B\"}");
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The order of alarms from the shadow is not relied on; the later trigger time identifies
        // the dated alarm.
        ScheduledAlarm later = scheduled.get(0).triggerAtTime > scheduled.get(1).triggerAtTime ? scheduled.get(0) : scheduled.get(1);
        ScheduledAlarm soon = later == scheduled.get(0) ? scheduled.get(1) : scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, later.type);
        assertEquals(2000000000000L, later.triggerAtTime);
        assertTrue(soon.triggerAtTime - before >= 600000 && soon.triggerAtTime - before < 610000);
        assertEquals(NotificationBroadcastReceiver.class.getName(),
                shadowOf(soon.operation).getSavedIntent().getComponent().getClassName());
        // Both alarm PendingIntents must be created immutable.
        assertTrue(soon.operation.isImmutable() && later.operation.isImmutable());
        assertEquals(Set.of("7", "8"), recordedIds());
    }

    @Test
    public void notificationWithoutIdTakesOneNotInUse() {
        queue("{\"id\":\"1\",\"alertTitle\":\"T\",\"alertBody\":\"B\"}");
        // A notification without an id gets one not yet recorded; with only "1" in use, the test
        // expects "2".
        queue("{\"alertTitle\":\"T\",\"alertBody\":\"B\"}");
        assertEquals(Set.of("1", "2"), recordedIds());
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void fireOpenAndClear() throws Exception {
        queue("{\"id\":\"5\",\"alertTitle\":\"Lives\",\"alertBody\":\"Full\",\"ticker\":\"Tk\","
                + "\"alertLaunchImage\":\"no_such_icon\",\"userInfo\":\"{\\\"k\\\":1}\"}");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();
        // The receiver does not post the notification itself; it starts NotificationService, which
        // the test then runs by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        ServiceController<NotificationService> service =
                Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        // The service stops itself after posting, and its manifest entry declares the
        // short-service foreground type.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE, app.getPackageManager().getServiceInfo(
                started.getComponent(), 0).getForegroundServiceType());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the queued id, 5.
        Notification posted = shadowOf(manager).getNotification(5);
        assertEquals("Lives", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Tk", posted.tickerText);
        assertEquals(app.getResources().getIdentifier("local_notification_icon", "drawable", app.getPackageName()),
                posted.getSmallIcon().getResId());
        assertTrue(posted.contentIntent.isImmutable());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MeldelixUnityActivity.class.getName(), open.getComponent().getClassName());

        List<String> received = new ArrayList<>();
        UnityPlayer.MessageListener listener = (object, method, message) -> received.add(method + " " + message);
        UnityPlayer.addMessageListener(listener);
        // Handing the notification's intent to onNewIntent delivers userInfo as
        // ReceiveLocalNotification. The listener is removed right afterwards so it records nothing
        // more.
        game.newIntent(open);
        UnityPlayer.removeMessageListener(listener);
        assertEquals(List.of("ReceiveLocalNotification {\"k\":1}"), received);

        // Clearing is expected to remove every posted notification from the manager.
        MeldelixLocalNotification._ClearNotifications(game.get());
        shadowOf(getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void cancelSomeThenAll() {
        for (int id = 1; id <= 3; id++) {
            queue("{\"id\":\"" + id + "\",\"alertTitle\":\"T\",\"alertBody\":\"B\"}");
        }
        // Ids are passed as one comma-separated string. Alarms 1 and 2 go away and only the one
        // with request code 3 remains, which shows the request code is the notification id.
        MeldelixLocalNotification._CancelLocalNotifications(game.get(), "1,2");
        shadowOf(getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(3, shadowOf(alarms.getScheduledAlarms().get(0).operation).getRequestCode());

        MeldelixLocalNotification._CancelAllLocalNotifications(game.get());
        shadowOf(getMainLooper()).idle();
        assertEquals(0, alarms.getScheduledAlarms().size());
        // Cancelling everything leaves an empty set in preferences, not null.
        assertTrue(recordedIds().isEmpty());
    }

    @Test
    public void badInputSchedulesNothing() {
        // A non-numeric id and text that is not JSON are both rejected before anything is
        // scheduled or recorded.
        queue("{\"id\":\"abc\",\"alertTitle\":\"T\",\"alertBody\":\"B\"}");
        queue("not json");
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(null, recordedIds());
    }
}
