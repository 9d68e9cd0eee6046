/*
 * Receives a notification broadcast that carries an ACTION code. It reports the notification as
 * opened, passing the payload and a call-to-action index taken from the intent's action string. If
 * a PN_ID extra is present, it then dismisses that notification.
 */
package com.meldelix.messaging.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

public class DismissNotificationReceiver extends BroadcastReceiver {
    private final static String LOG_TAG = "ZdkNotif_Receiver";

    public DismissNotificationReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int action = intent.getIntExtra("ACTION", -1);
        // A missing ACTION extra reads as -1, and the receiver returns without reporting or
        // dismissing anything.
        if(action == -1) {
            return;
        }
        int ctaBtnId = -1;
        String actionStr = intent.getAction();

        if(actionStr != null) {
            ctaBtnId = AndroidPushNotifications.getCTAId(actionStr);
        }
        NotificationAction notificationAction = NotificationAction.fromInt(action);
        try {
            AndroidPushNotifications.handleNotificationOpened(context, notificationAction, new NotificationData(intent.getStringExtra("PAYLOAD"),false),ctaBtnId);
        }
        catch (JSONException e)
        {
            // A payload that fails to parse is only logged, and the dismissal below still runs.
            Log.e(LOG_TAG,"Exception in onReceive " + e);
        }

        int pnId = intent.getIntExtra("PN_ID",-1) ;
        if(pnId != -1) AndroidPushNotifications.dismissNotification(context, pnId);
    }
}
