/*
 * Receives Amazon Device Messaging callbacks. Registration results and errors go to
 * MeldelixADMManager, which reports them to Unity, and to AndroidPushNotifications. A message
 * whose payload AndroidPushNotifications accepts is handed to it. Any other message goes to
 * showPushnotification, which parses the payload JSON, builds a notification that opens
 * MeldelixUnityActivity and posts it. Each notification attempt stores the application context in
 * the public static currentContext.
 */
package com.meldelix.ADM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.messaging.notifications.AndroidPushNotifications;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixADMIntentService extends ADMMessageHandlerBase {

  private static final String TAG = "MeldelixADMIntentService";
  private static final String NOTIFICATION_CHANNEL_ID = "com.meldelix.wonkamatch.N1";

  public static final String BUNDLE_KEY_PAYLOAD =  "payload";
  public static final String ANDROID_COLLAPSE_KEY =  "collapse_key";
  public static final String PAYLOAD_JSON_KEY_ANDROID_PAYLOAD = "android";
  public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE = "alert";
  public static final String PAYLOAD_JSON_KEY_TITLE = "title";
  public static Context currentContext = null;

  private JSONObject json = null;

  private NotificationManager mNotificationManager = null;

  /**
   * Broadcast receiver the ADM library uses to deliver intents; passing the service class to the
   * base constructor makes ADM route messages and registration events to MeldelixADMIntentService.
   */
  public static class MeldelixADMBroadcastReceiver extends ADMMessageReceiver {

    /**
     * Registers the IntentService to handle ADM messages.
     */
    public MeldelixADMBroadcastReceiver() {
      super(MeldelixADMIntentService.class);
      Log.d(TAG, "MeldelixADMBroadcastReceiver called");
    }
  }

  public MeldelixADMIntentService() {
    super(MeldelixADMIntentService.class.getName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * Posts a notification from the bundle's payload string. It returns early with an error log if
   * the context is null, the payload key is absent, the payload is not valid JSON, or the payload
   * has no object under android.
   */
  private void showPushnotification(Bundle bundle) {
    String title = "You got a new message!";

    currentContext = this.getApplicationContext();

    if (currentContext == null) {
      Log.e(TAG, "CurrentContext cannot be null inside the MeldelixADMIntentService");
      return;
    }

    if (!bundle.containsKey(BUNDLE_KEY_PAYLOAD)) {
      Log.e(TAG, "Bundle does not contain BUNDLE_KEY_PAYLOAD");
      return;
    }

    mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    Log.i(TAG, "PN bundle contains payload");
    try {
      String jsonString = bundle.getString(BUNDLE_KEY_PAYLOAD);
      json = new JSONObject(jsonString);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    if (json == null) {
      Log.e(TAG, "Payload JSON was not successfully parsed");
      return;
    }

    Log.i(TAG, "Payload JSON was successfully parsed");

    JSONObject jsonAndroid = null;
    try
    {
      // getJSONObject throws when android is missing or is not an object, which leaves jsonAndroid
      // null so the method stops below.
      jsonAndroid = json.getJSONObject(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    if (jsonAndroid == null) {
      Log.e(TAG, "Android JSON was not successfully parsed");
      return;
    }

    Log.i(TAG, "Android JSON was successfully parsed");

    // try getting the title from the payload first
    try {
      // A top-level title in the payload wins; otherwise the pushNotifTitle string resource is
      // used, and getIdentifier returning 0 means there is no such resource, so the default text
      // stays.
      if (json.has(PAYLOAD_JSON_KEY_TITLE)) {
        title = json.getString(PAYLOAD_JSON_KEY_TITLE);
      } else {
        Resources resources = currentContext.getResources();
        final int titleResId = resources.getIdentifier("pushNotifTitle", "string", currentContext.getPackageName());
        if (titleResId != 0) {
          title = resources.getString(titleResId);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    Log.i(TAG, "Android part of the payload JSON successfully parsed");

    // optString yields an empty string when alert is absent, so the notification then shows a
    // title with no body.
    String responseMessage = jsonAndroid.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE);
    // Icons are looked up by name in the app's own package, and a missing drawable gives id 0.
    int smallIconId  = currentContext.getResources().getIdentifier("notification_icon", "drawable", currentContext.getPackageName());
    Log.i(TAG, "SmallIconId: " + smallIconId);
    Intent intent = new Intent(this, MeldelixUnityActivity.class);
    // The raw payload travels with the tap intent so the activity receives the same JSON string.
    intent.putExtra(BUNDLE_KEY_PAYLOAD, bundle.getString(BUNDLE_KEY_PAYLOAD));

    int largeIconId  = currentContext.getResources().getIdentifier("app_icon", "drawable", currentContext.getPackageName());
    Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), largeIconId);
    // From Android 8.0 a notification needs an existing channel to be shown, so the channel is
    // created before posting; repeating the call with the same id creates no duplicate.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mNotificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Wonka Notification", NotificationManager.IMPORTANCE_DEFAULT));
    }
    NotificationCompat.Builder builder =  new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        .setSmallIcon(smallIconId)
        .setLargeIcon(largeIcon)
        .setDefaults(Notification.DEFAULT_SOUND)
        .setContentTitle(title)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(responseMessage))
        .setAutoCancel(true)
        .setContentText(responseMessage);

    // The collapse key decides which notification is replaced: every non-digit run is stripped and
    // the rest is parsed, so "news_42b" becomes 42. A key with no digits leaves an empty string,
    // parseInt throws and the id stays 1; the same happens for a digit string too long for an int.
    int collapseID = 1;
    if (bundle.containsKey(ANDROID_COLLAPSE_KEY)) {
      try {
        collapseID = Integer.parseInt(bundle.getString(ANDROID_COLLAPSE_KEY).replaceAll("[^0-9]+","").trim());
      } catch (NumberFormatException e) {
        Log.w(TAG, " Android Collapse_key is not a valid number. PN will default to 1 and replace");
      }
      Log.i(TAG, " Android Collapse_key id = " + collapseID);
    } else {
      Log.w(TAG, " No Android Collapse_key set. PN will default to 1 and replace");
    }

    // Using collapseID as the request code keeps one PendingIntent per id, and FLAG_UPDATE_CURRENT
    // swaps in the newest payload extra when an id repeats.
    PendingIntent pendingIntent =
        PendingIntent.getActivity(
            currentContext,
            collapseID,
            intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    builder.setContentIntent(pendingIntent);
    // The same tag and id replace the earlier notification, so messages sharing a collapse key
    // show only the latest one.
    mNotificationManager.notify("com.meldelix.wonkamatch", collapseID, builder.build());
  }

  /**
   * Forwards a new ADM registration id to Unity through MeldelixADMManager, and to
   * AndroidPushNotifications tagged with the ADM transport.
   */
  @Override
  protected void onRegistered(String newRegistrationId) {
    Log.d(TAG, "onRegistered received RegistrationId: " + newRegistrationId);
    MeldelixADMManager.sendRegistrationId(newRegistrationId);
    AndroidPushNotifications.processPushToken("ADM", newRegistrationId);
  }

  @Override
  protected void onMessage(Intent intent) {
    Log.i(TAG, "onMessage received a message");
    Bundle extras = intent.getExtras();
    Log.v(TAG, "Bundle keys " + Arrays.toString(extras.keySet().toArray()));
    if (!extras.isEmpty()) {
      Log.i(TAG, "Received: " + extras.toString());
      // Payloads that AndroidPushNotifications recognises are processed there and skip the local
      // notification.
      if (AndroidPushNotifications.evaluateZDKSupportedPN(extras.getString(BUNDLE_KEY_PAYLOAD))) {
        AndroidPushNotifications.processPushNotification(this, extras.getString(BUNDLE_KEY_PAYLOAD));
        return;
      }
      showPushnotification(extras);
    }
  }

  /**
   * Registration failures reach Unity and AndroidPushNotifications by the same two paths as a
   * successful registration.
   */
  @Override
  protected void onRegistrationError(String error) {
    Log.d(TAG, "onRegistrationError :" + error);
    MeldelixADMManager.sendRegistrationError(error);
    AndroidPushNotifications.processPushRegistrationFailed(error);
  }

  @Override
  protected void onUnregistered(String deviceId) {
    Log.d(TAG, "ADM onUnregistered :" + deviceId);
  }
}
