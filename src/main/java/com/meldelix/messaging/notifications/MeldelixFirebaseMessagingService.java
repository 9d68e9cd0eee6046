/*
 * Receives Firebase Cloud Messaging data messages and hands them to AndroidPushNotifications. When
 * the data map has a "payload" entry, that serialized string is passed on; otherwise the whole
 * data map is passed.
 */
package com.meldelix.messaging.notifications;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MeldelixFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String LOG_TAG = "ZdkNotif_Service";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);

        Log.i(LOG_TAG, "Remote message data " + remoteMessage.getData().toString());

        String pnData = remoteMessage.getData().get("payload");
        if (pnData != null)
        {
            // A "payload" entry is processed as the serialized PN
            AndroidPushNotifications.processPushNotification(getApplicationContext(), pnData);
        }
        else
        {
            // Otherwise, we respond to any arbitrary data payload
            AndroidPushNotifications.processPushNotification(getApplicationContext(), remoteMessage.getData());
        }
    }

    /**
     * Only the "payload" entry is checked. When it is absent, null is passed to
     * evaluateZDKSupportedPN, so that method's handling of null decides the result.
     */
    public boolean isZDKSupportedPN(RemoteMessage remoteMessage)
    {
        String pnData = remoteMessage.getData().get("payload");
        return AndroidPushNotifications.evaluateZDKSupportedPN(pnData);
    }
}
