/*
 * Schedules, cancels and clears local notifications described by JSON. _QueueLocalNotification
 * copies the known JSON fields into an Intent aimed at NotificationBroadcastReceiver and arms an
 * RTC_WAKEUP alarm whose PendingIntent request code is the notification ID. Each queued ID is also
 * stored as a string in a SharedPreferences set named after the package.
 * _CancelAllLocalNotifications reads that set, rebuilds the matching PendingIntents, cancels them
 * and empties the set. _CancelLocalNotifications instead cancels a caller-given comma list, and
 * _ClearNotifications removes notifications already on screen.
 */
package com.meldelix.LocalNotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixLocalNotification {

    /**
     * JSON field names read from the scheduling string; the same strings are used as Intent extra
     * names, so the receiving side must use these constants.
     */
    public static final class Keys {
        // Scheduling Keys
        public static final String TITLE = "alertTitle";    // Notification Title
        public static final String CONTENT = "alertBody";   // Notification Content
        public static final String TICKER = "ticker";       // Notification ticker when Notification shows up in notification bar
        public static final String ID = "id";         // Notification ID
        public static final String SOUND = "soundName";     // [OPTIONAL] Notification Sound
        public static final String ICON_NAME = "alertLaunchImage"; // [OPTIONAL] Notification Icon Name
        public static final String ICON_ID = "iconId"; // Resource id resolved from the icon name
        public static final String USER_INFO = "userInfo"; // [OPTIONAL] Extra Data to be returned from a local/remote notification
        public static final String FIREDATEUNIXTS = "firedateunixts"; // When to trigger local notification
        public static final String RICHIMAGE = "richImageKey";

    }
    /**
     * SharedPreferences key of the string set that holds every queued ID, used both for auto-ID
     * selection and for cancel-all.
     */
    public static final String localNotifID = "localNotifID";
    /**
     * Next candidate for an auto-assigned ID; it is static, so it lasts only for the process and
     * restarts at 1.
     */
    private static int notificationID = 1;

    /**
     * Parses the JSON, builds the broadcast Intent and arms the alarm on the UI thread; any parse
     * or number error is printed and nothing is scheduled.
     */
    public static void _QueueLocalNotification(final Activity activity, final String localNotificationString)
    {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Log.d(TAG, localNotificationString);
                    Context context = activity.getApplicationContext();
                    JSONObject localNotificationJson = new JSONObject(localNotificationString);

                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
                    if (localNotificationJson.has(Keys.TITLE)) {
                        intent.putExtra(Keys.TITLE, localNotificationJson.getString(Keys.TITLE));
                    } else {
                        Log.e(TAG, Keys.TITLE + " is not set in local notification");
                    }

                    if (localNotificationJson.has(Keys.CONTENT)) {
                        intent.putExtra(Keys.CONTENT, localNotificationJson.getString(Keys.CONTENT));
                    } else {
                        Log.e(TAG, Keys.CONTENT + " is not set in local notification");
                    }
                    if (localNotificationJson.has(Keys.TICKER)) {
                        intent.putExtra(Keys.TICKER, localNotificationJson.getString(Keys.TICKER));
                    } else {
                        Log.d(TAG, Keys.TICKER + " is not set in local notification");
                    }
                    if (localNotificationJson.has(Keys.USER_INFO)) {
                        intent.putExtra(Keys.USER_INFO, localNotificationJson.getString(Keys.USER_INFO));
                    } else {
                        Log.d(TAG, Keys.USER_INFO + " is not set in local notification");
                    }

                    if (localNotificationJson.has(Keys.ICON_NAME)) {
                        String iconName = localNotificationJson.getString(Keys.ICON_NAME);
                        // getIdentifier returns 0 when no drawable has that name, and 0 is still
                        // put as the extra.
                        int iconId = context.getResources().getIdentifier( iconName, "drawable",
                            context.getPackageName());
                        if (iconId == 0) {
                            Log.d(TAG, Keys.ICON_NAME + " icon id is 0");
                        }
                        intent.putExtra(Keys.ICON_ID, iconId);
                    } else {
                        Log.e(TAG, Keys.ICON_NAME + " is not set in local notification, NotificationManager will ignore this notification");
                    }

                    // Default trigger time is now plus 600000 ms, which is 10 minutes.
                    long triggerAtMs = System.currentTimeMillis() + 10*60* 1000;
                    if (localNotificationJson.has(Keys.FIREDATEUNIXTS)) {
                        intent.putExtra(Keys.FIREDATEUNIXTS, localNotificationJson.getString(Keys.FIREDATEUNIXTS));
                        // The value is read as whole seconds and scaled to milliseconds, e.g.
                        // "120" gives 120000; a non-numeric value throws and is caught below, so
                        // no alarm is set.
                        triggerAtMs = Long.parseLong(localNotificationJson.getString(Keys.FIREDATEUNIXTS)) * 1000;
                    } else {
                        Log.d(TAG, Keys.FIREDATEUNIXTS + " is not set in local notification, will set default 10 mins");
                    }

                    if (localNotificationJson.has(Keys.SOUND)) {
                        intent.putExtra(Keys.SOUND, localNotificationJson.getString(Keys.SOUND));
                    } else {
                        Log.d(TAG, "sound is not set in local notification, will set the default sound");
                    }

                    // An explicit ID is used as given and leaves the counter alone; otherwise the
                    // counter skips every ID already in the stored set, e.g. counter 1 with stored
                    // {"1","2"} yields ID 3 and leaves the counter at 4.
                    int id = notificationID;
                    if (localNotificationJson.has(Keys.ID)) {
                        id = Integer.parseInt(localNotificationJson.getString(Keys.ID));
                    } else {
                        Set<String> usedIdSet = activity.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS)
                                .getStringSet(localNotifID, new HashSet<String>());
                        while (usedIdSet.contains(String.valueOf(notificationID))) {
                            notificationID++;
                        }
                        id = notificationID;
                        notificationID++;
                        Log.d(TAG, Keys.ID + " is not set in local notification, will set auto-increased id : " + id);
                    }
                    intent.putExtra(Keys.ID, id);

                    if (localNotificationJson.has(Keys.RICHIMAGE)) {
                        intent.putExtra(Keys.RICHIMAGE, localNotificationJson.getString(Keys.RICHIMAGE));
                    } else {
                        Log.e(TAG, "RICHIMAGE is not set in local notification");
                    }


                    // Records the ID so cancel-all can find this alarm later; commit writes
                    // synchronously before the alarm is armed.
                    SharedPreferences prefs = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS);
                    if (prefs != null) {
                        // Copy: the set returned by getStringSet must not be modified
                        Set<String> localNotifIDSet = new HashSet<String>(prefs.getStringSet(localNotifID, new HashSet<String>()));
                        localNotifIDSet.add(String.valueOf(id));
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putStringSet(localNotifID, localNotifIDSet);
                        editor.commit();

                    }

                    // The request code is the ID, so queuing the same ID again cancels the earlier
                    // PendingIntent and its alarm can no longer deliver; FLAG_IMMUTABLE is
                    // required for PendingIntents on newer Android versions.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // From API 19 set() may be delivered late, so setExact is used there
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent);
                    } else {
                        am.set(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Removes notifications already posted by this app; alarms that have not fired yet stay armed.
     */
    public static void _ClearNotifications(final Activity activity)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NotificationManager notifyMgr =
                        (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notifyMgr.cancelAll();
            }
        });
    }

    /**
     * Cancels every alarm whose ID is in the stored set, then saves the set empty.
     */
    public static void _CancelAllLocalNotifications(final Activity activity)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Context context = activity.getApplicationContext();
                // PendingIntent matching ignores extras, so an Intent with the same target class
                // plus the same request code finds the PendingIntent created at queue time.
                Intent intent = new Intent(context, NotificationBroadcastReceiver.class); //same intent as _QueueLocalNotification
                SharedPreferences prefs = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS);
                if (prefs != null) {
                    // Copy: the set returned by getStringSet must not be modified
                    Set<String> localNotifIDSet = new HashSet<String>(prefs.getStringSet(localNotifID, new HashSet<String>()));
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // Only all-digit entries are parsed, so any other string in the set is skipped
                    // instead of throwing.
                    Pattern idPattern = Pattern.compile("[0-9]+");
                    for (String cancelableId : localNotifIDSet) {
                        Matcher idCheckMatcher = idPattern.matcher(cancelableId);
                        if (idCheckMatcher.matches()) {
                            PendingIntent pendingintent = PendingIntent.getBroadcast(context, Integer.parseInt(cancelableId), intent,
                                    PendingIntent.FLAG_IMMUTABLE);
                            am.cancel(pendingintent);
                        }
                    }

                    // The set is a copy, so clearing it and committing it is what empties the
                    // stored IDs.
                    localNotifIDSet.clear();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putStringSet(localNotifID, localNotifIDSet);
                    editor.commit();
                }
            }
        });

    }
    /**
     * Cancels the alarms for a comma-separated ID list such as "3,7".
     */
    public static void _CancelLocalNotifications(final Activity activity, final String ids)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = activity.getApplicationContext();
                try {
                    Intent intent = new Intent(context, NotificationBroadcastReceiver.class); //same intent as _QueueLocalNotification
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // Entries must be plain integers without spaces: with "3, 7", ID 3 is
                    // cancelled, then parsing " 7" throws and the loop stops.
                    String[] idArray = ids.split(",");
                    for(String cancelableId : idArray) {
                        PendingIntent pendingintent = PendingIntent.getBroadcast(context, Integer.parseInt(cancelableId), intent,
                                PendingIntent.FLAG_IMMUTABLE);
                        am.cancel(pendingintent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static final String TAG = "MeldelixLocalNotification";

    public static void _DonotDisturb(final Activity activity, final String fromHour, final String toHour)
    {
    }


    public static void _ScheduleNotifications(final Activity activity)
    {
    }


}
