/*
 * Receives the alarm broadcast armed by MeldelixLocalNotification and starts NotificationService
 * with the same Intent, keeping all its extras, by retargeting its component.
 */
package com.meldelix.LocalNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class NotificationBroadcastReceiver extends android.content.BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            intent.setClass(context, NotificationService.class);
            Log.v(TAG, "onReceive (Context = " + context + ", intent = " + intent + ")");
            // From API 26 a background app cannot call startService, so a foreground service start
            // is used there.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } else {
            Log.e(TAG, "local notificatoin error : context/intent is null");
        }
    }

    private static final String TAG = "NotifBroadcastReceiver";
}
