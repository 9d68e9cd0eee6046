/*
 * Bridges Firebase Cloud Messaging and a Unity game in both directions. _RegisterForFCM runs on
 * the UI thread. It first asks Google Play services to become available, then fetches the Firebase
 * instance ID token and sends it to Unity as JSON tagged with the caller's callbackKey; a failure
 * at either step goes through sendFailure instead. As a messaging service, onMessageReceived
 * parses the JSON in the "payload" data field and builds a notification whose tap reopens
 * MeldelixUnityActivity with that raw payload as an extra. It posts the notification directly, or
 * hands it to ImageNotification when a rich image key is present, and the collapse_key digits pick
 * the notification id so that later messages can replace earlier ones.
 */
package com.meldelix.FCM;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;
import com.meldelix.MeldelixRichNotification.ImageNotification;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as a FirebaseMessagingService, so the system creates it and calls onMessageReceived;
 * the static registration methods are called directly from Unity.
 */
public class MeldelixFCMManager
extends FirebaseMessagingService
{
    /**
     * Name of the data field holding the JSON payload, and also of the Intent extra that carries
     * the same raw string to the activity.
     */
    public static final String BUNDLE_KEY_PAYLOAD = "payload";
    /**
     * Object inside the payload that is required; a payload without it produces no notification.
     */
    public static final String PAYLOAD_JSON_KEY_ANDROID_PAYLOAD = "android";
    /**
     * Field of the "android" object used as the notification body text.
     */
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE = "alert";
    /**
     * Top-level payload field with the image path; a non-empty value routes the message to
     * ImageNotification.
     */
    public static final String PAYLOAD_JSON_KEY_RICH_IMAGE = "richImageKey";
    public static final String PAYLOAD_JSON_KEY_TITLE = "title";
    /**
     * Data field whose digits become the notification id and PendingIntent request code.
     */
    public static final String ANDROID_COLLAPSE_KEY = "collapse_key";
    private static final String TAG = "MeldelixFCMManager";
    /**
     * Unity GameObject and method that receive every registration reply, success or failure;
     * callbackKey inside the JSON lets Unity match a reply to its request.
     */
    private static final String mUnityObject = "MeldelixUnityCallbacks";
    private static final String mUnityMethod = "HandleCallbacks";

    /**
     * Each stage reports through its own listener, and every exception path ends in sendFailure
     * with the same callbackKey. A successful reply looks like
     * {"callbackKey":"k1","response":{"deviceToken":"<token>"}}.
     */
    public static void _RegisterForFCM(final Activity activity, final String callbackKey) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Runs on the UI thread because this call can prompt the user to install or
                    // update Play services before the task completes.
                    Task<Void> servicesTask = GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(activity);
                    // Listener scoped to the activity, so the Task API drops it if the activity
                    // stops before completion.
                    servicesTask.addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                        public void onComplete(Task<Void> task) {
                            if (!task.isSuccessful())
                            {
                                MeldelixFCMManager.sendFailure(callbackKey, "Failed to make GooglePlayServices available");
                                return;
                            }
                            else
                            {
                                try
                                {
                                    Log.d(TAG, "******successfully updated GooglePlayServices");
                                    // The token is requested only after Play services is
                                    // available; the catch below turns an IllegalStateException
                                    // from Firebase setup into a failure reply.
                                    FirebaseInstanceId.getInstance().getInstanceId()
                                            .addOnCompleteListener(activity, new OnCompleteListener<InstanceIdResult>() {
                                                @Override
                                                public void onComplete(Task<InstanceIdResult> task) {
                                                    try
                                                    {
                                                        if (!task.isSuccessful())
                                                        {
                                                            MeldelixFCMManager.sendFailure(callbackKey, "Failed to register for Firebase ID");
                                                            return;
                                                        }
                                                        else
                                                        {
                                                            String instanceIdToken = task.getResult().getToken();
                                                            Map<String, Object> map = new HashMap<>();
                                                            map.put("callbackKey", callbackKey);
                                                            Map<String, Object> response = new HashMap<>();
                                                            response.put("deviceToken", instanceIdToken);
                                                            map.put("response", response);
                                                            // The explicit map type makes Gson serialize the
                                                            // nested HashMap as a plain JSON object.
                                                            Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
                                                            String jsonString = new Gson().toJson(map, type);
                                                            Log.d(TAG, "******sending back the registrationId after registering with GCM");
                                                            UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, jsonString);
                                                        }
                                                    } catch (Exception e) {
                                                        MeldelixFCMManager.sendFailure(callbackKey, e.getMessage());
                                                        return;
                                                    }
                                                }
                                            });
                                } catch (IllegalStateException e) {
                                    MeldelixFCMManager.sendFailure(callbackKey, e.getMessage());
                                    return;
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    MeldelixFCMManager.sendFailure(callbackKey, e.getMessage());
                    return;
                }
            }
        });
    }

    /**
     * Builds {"callbackKey": key, "responseError": message} and sends it to the same Unity target
     * as a success, so Unity tells them apart by "responseError" versus "response".
     */
    public static void sendFailure(String callbackKey, String message)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("callbackKey", callbackKey);
        map.put("responseError", message);
        Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
        String jsonString = new Gson().toJson(map, type);
        Log.d(TAG, "******reporting registration error: " + jsonString);
        UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, jsonString);
    }

    /**
     * Returns early without notifying when the payload is missing, is not valid JSON, or lacks the
     * "android" object. The title comes from the payload "title", else the pushNotifTitle string
     * resource, else the default text.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        String MESSAGE_DEFAULT = "You got a new message!";
        Log.e(TAG,"onMessageReceived");
        String title = MESSAGE_DEFAULT;
        Map<String, String> data = remoteMessage.getData();
        String packageName = getPackageName();
        Resources resources = getResources();

        // Logs every data entry, using the key as the log tag.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            Log.e(entry.getKey(), entry.getValue());
        }

        // Messages without a payload field are only logged.
        if(data.containsKey( BUNDLE_KEY_PAYLOAD)) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Log.i(TAG, "PN bundle contains payload");
            JSONObject jsonObject = null;
            JSONObject jsonAndroidObject = null;
            try {
                jsonObject =  new JSONObject(data.get(BUNDLE_KEY_PAYLOAD));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(jsonObject == null) {
                Log.e(TAG, "Payload JSON was not successfully parsed");
                return;
            }
            Log.i(TAG, "Payload JSON successfully parsed");

            try {
                // getJSONObject throws when the key is absent or is not an object, leaving
                // jsonAndroidObject null and ending the method below.
                jsonAndroidObject = jsonObject.getJSONObject(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(jsonAndroidObject == null) {
                Log.e(TAG, "Android JSON was not successfully parsed");
                return;
            }
            Log.i(TAG, "Android JSON successfully parsed");


            try {
                if (jsonObject.has(PAYLOAD_JSON_KEY_TITLE)) {
                    title = jsonObject.getString(PAYLOAD_JSON_KEY_TITLE);
                } else {
                    // getIdentifier returns 0 when the resource does not exist, so the default
                    // title stays.
                    int titleResId = resources.getIdentifier("pushNotifTitle", "string", packageName);
                    if (titleResId != 0) {
                        title = resources.getString(titleResId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // optString yields an empty string when "alert" is missing, so the notification shows
            // no body rather than failing.
            String message = jsonAndroidObject.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE);
            Intent intent = new Intent(this, com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity.class);
            // The raw payload string travels in the tap Intent; the activity later parses it into
            // its launch reason.
            intent.putExtra(BUNDLE_KEY_PAYLOAD, data.get(BUNDLE_KEY_PAYLOAD));

            String rich_image_path = "";
            try {
                if (jsonObject.has(PAYLOAD_JSON_KEY_RICH_IMAGE)) {
                    rich_image_path = jsonObject.getString(PAYLOAD_JSON_KEY_RICH_IMAGE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Defaults to 1, so messages without a usable collapse key all share one slot and
            // replace each other. For example, "promo-42" strips to "42" and gives id 42; "promo"
            // strips to "" and fails to parse; digits beyond the int range also fail, leaving 1.
            int collapseKeyId = 1;
            if (data.containsKey(ANDROID_COLLAPSE_KEY)) {
                String collapseKeyString = data.get(ANDROID_COLLAPSE_KEY);
                collapseKeyString = collapseKeyString.replaceAll("[^0-9]+", "").trim();

                try {
                    collapseKeyId = Integer.parseInt(collapseKeyString);
                } catch (NumberFormatException e) {
                    Log.w(TAG, " Android Collapse_key not numeric, defaulting to " + collapseKeyId);
                }

                Log.i(TAG, " Android Collapse_key id = " + collapseKeyId);
            } else {
                Log.w(TAG, " No Android Collapse_key set. PN will default to " + collapseKeyId + " and replace");
            }

            String CHANNEL_ID;

            // Android 8+ requires a channel. Creating it on every message is harmless because
            // re-creating an existing channel ID keeps the user's settings for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CHANNEL_ID = "com.meldelix.wonkamatch.N1";
                String CHANNEL_NAME = "Wonka Notification";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setShowBadge(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                NotificationManager notificationManager1 = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
                notificationManager1.createNotificationChannel(notificationChannel);
            } else {
                // Older builders ignore channels; this value is still passed on to
                // ImageNotification.
                CHANNEL_ID = "miscellaneous";
            }

            // An empty or missing rich image path takes the plain notification path; anything else
            // is built by ImageNotification.
            if(null == rich_image_path || rich_image_path.isEmpty()) {
                int smallIconId = resources.getIdentifier("notification_icon", "drawable", packageName);
                Log.i(TAG, "SmallIconId: "+ smallIconId);

                // Using collapseKeyId as the request code gives each id its own PendingIntent.
                // FLAG_UPDATE_CURRENT then swaps in the newest extras, so tapping opens the latest
                // payload for that id.
                PendingIntent contentIntent = PendingIntent.getActivity(this, collapseKeyId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new NotificationCompat.Builder(this, CHANNEL_ID);
                }
                else
                {
                    builder = new NotificationCompat.Builder(this);
                }

                // BigTextStyle lets a long message expand beyond one line; the sound default plays
                // on pre-channel devices.
                builder.setSmallIcon(smallIconId)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setAutoCancel(true)
                        .setContentText(message)
                        .setDefaults(Notification.DEFAULT_SOUND);
                // The large icon is optional; it is skipped when the resource is absent or cannot
                // be decoded.
                int appIconId = resources.getIdentifier("app_icon", "drawable", packageName);
                if(0 != appIconId) {
                    Bitmap bitmap = BitmapFactory.decodeResource(resources, appIconId);
                    if(null != bitmap)
                        builder.setLargeIcon(bitmap);
                }
                builder.setContentIntent(contentIntent);
                Notification notification = builder.build();
                // The tag plus collapseKeyId identify the notification, so a later message with
                // the same id replaces this one.
                notificationManager.notify("com.meldelix.wonkamatch", collapseKeyId, notification);
            }
            else {
                // The rich path gets the same channel, tap Intent, title, body and id as the plain
                // path.
                new ImageNotification(CHANNEL_ID,
                                    this,
                                    intent,
                                    title,
                                    message,
                                    rich_image_path,
                                    collapseKeyId).execute();
            }
        } else {
            Log.e(TAG, "Bundle does not contain BUNDLE_KEY_PAYLOAD");
        }
    }
}
