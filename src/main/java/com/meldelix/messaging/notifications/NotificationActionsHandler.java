/*
 * Background worker for notification action intents. When an intent has an ACTION extra, the
 * notification is reported as opened with no call-to-action index (-1). A dismiss action stops
 * there. Any other action, or an intent with no ACTION extra, then brings the app to the
 * foreground. Any exception, including a payload parse failure, is logged and ends handling
 * without launching.
 */
package com.meldelix.messaging.notifications;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NotificationActionsHandler extends IntentService {

    private static final String LOG_TAG = "ZdkNotif_ActionHandler";

    public NotificationActionsHandler() {
        super("MeldelixNotificationsHandler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)  return;
        Log.i(LOG_TAG,"Notification action intent triggered");
        try {
            if (intent.hasExtra("ACTION")) {
                int action = intent.getIntExtra("ACTION", -1);
                // ACTION present but set to -1 returns before both the report and the launch,
                // unlike an intent that lacks the extra entirely, which goes straight to
                // launching.
                if(action == -1){
                    return;
                }
                NotificationAction notificationAction = NotificationAction.fromInt(action);
                AndroidPushNotifications.handleNotificationOpened(getApplicationContext(), notificationAction, new NotificationData(intent.getStringExtra("PAYLOAD"), false), -1);
                if(notificationAction == NotificationAction.ACTION_DISMISS) return;
            }
            launchApplication();
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG,"Exception in onHandleIntent " + e);
        }
    }

    /**
     * Prefers the running Unity activity, reordering it to the front. Starting an activity from a
     * non-activity context without FLAG_ACTIVITY_NEW_TASK throws AndroidRuntimeException, so the
     * start is retried with that flag. With no current activity, it starts the package's launcher
     * intent in a new task.
     */
    private void launchApplication() {
        Activity activity = UnityPlayer.currentActivity;
        if(activity !=null) {
            final Intent launchIntent = new Intent(activity, activity.getClass());
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            try {
                startActivity(launchIntent);
            }
            catch (AndroidRuntimeException e){
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
            }
        }
        else {
            Context appContext = getApplicationContext();
            Intent launcherIntent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
            launcherIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(launcherIntent);
        }
    }
}
