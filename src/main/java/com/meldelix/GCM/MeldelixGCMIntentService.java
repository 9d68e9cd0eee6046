package com.meldelix.GCM;

import android.app.IntentService;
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
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.meldelix.MeldelixRichNotification.ImageNotification;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code MeldelixGcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class MeldelixGCMIntentService extends IntentService {

	private static final String TAG = "MeldelixGCMIntentService";
	/**
	 * Set by the broadcast receiver before each service start. showPushnotification drops the
	 * message while this is null.
	 */
	public static Context currentContext = null;
	private NotificationManager mNotificationManager = null;
	private JSONObject json = null;
	public static final String BUNDLE_KEY_PAYLOAD = "payload";
	public static final String PAYLOAD_JSON_KEY_ANDROID_PAYLOAD = "android";
	public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE = "alert";
	public static final String ANDROID_COLLAPSE_KEY = "collapse_key";
	public static final String PAYLOAD_JSON_KEY_TITLE = "title";
	public static final String PAYLOAD_JSON_KEY_RICH_IMAGE = "richImageKey";
	
	public MeldelixGCMIntentService() {
		super("MeldelixGCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The message is handled before the wake lock is released, so the device stays awake until
		// the notification is posted or dropped.
		handleNotification(intent);
		Log.v(TAG, "*******onHandleIntent called");
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		MeldelixGcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void handleNotification(Intent intent) {
		Bundle extras = intent.getExtras();
		
		Log.v(TAG, "Bundle keys " + Arrays.toString(extras.keySet().toArray()));
		
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			// Send-error and deleted-message types are only logged. Only regular messages reach
			// showPushnotification.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				Log.d(TAG, "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				Log.d(TAG,
						"Deleted messages on server: " + extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.i(TAG, "Received: " + extras.toString());
				showPushnotification(extras);
			}
		}
	}

	/**
	 * Builds and posts a notification from the "payload" extra. Returns without posting if the
	 * context is null, the payload is absent, or either JSON level fails to parse.
	 */
	private void showPushnotification(Bundle bundle) {
		JSONObject jsonAndroid = null;
		int collapseKeyId = 1;// Setting up default value so if nothing is passed, default ZTPN will replace whatever is visible

		String collapseKeyHolder;
		final String TITLE_RESOURCE_NAME = "pushNotifTitle";
		String title = "You got a new message!";
		
		String richImageKey = "";
		if (currentContext == null) {
			Log.e(TAG, "CurrentContext cannot be null inside the zyngagcmintentservice");
			return;	
		}

		if (bundle.containsKey(BUNDLE_KEY_PAYLOAD) == false) {
			Log.e(TAG, "Bundle does not contain BUNDLE_KEY_PAYLOAD");
			return;
		} 
		else {
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Log.i(TAG, "PN bundle contains payload");

			try {
				json = new JSONObject(bundle.getString(BUNDLE_KEY_PAYLOAD));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (json == null) {
				Log.e(TAG, "Payload JSON was not successfully parsed");
				return;
			} else {
				Log.i(TAG, "Payload JSON successfully parsed");
				// Get the android object
				try {
					jsonAndroid = json
							.getJSONObject(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (jsonAndroid == null) {
					Log.e(TAG, "Android JSON was not successfully parsed");
					return;
				} else {
					Log.i(TAG, "Android JSON successfully parsed");

					try {
						// The title comes from the payload "title" first, then the pushNotifTitle
						// string resource, then the hard-coded default. getIdentifier returns 0
						// when the resource does not exist.
						if (json.has(PAYLOAD_JSON_KEY_TITLE)) {
							title = json.getString(PAYLOAD_JSON_KEY_TITLE);
						} 
						//Adding support for default title in pushNotification
						else{
								Resources res = currentContext.getResources();
								int titleResId = res.getIdentifier(TITLE_RESOURCE_NAME, "string", currentContext.getPackageName());
								if(titleResId!=0){
									title = res.getString(titleResId);
								}
							}
						

					} catch (Exception e) {
						e.printStackTrace();
					}

					// optString gives an empty string when alert is missing, so the notification
					// still posts with no body text.
					String message = jsonAndroid.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE);
					Intent newIntent = new Intent(this,
							MeldelixUnityActivity.class);

					// The raw payload string is forwarded so the activity gets the whole message
					// when the notification is tapped.
					newIntent.putExtra(BUNDLE_KEY_PAYLOAD,
							bundle.getString(BUNDLE_KEY_PAYLOAD));
					

					// Get the richImageKey
					try {
						if (json.has(PAYLOAD_JSON_KEY_RICH_IMAGE)) {
							richImageKey = json.getString(PAYLOAD_JSON_KEY_RICH_IMAGE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				
					// Defaulting collapseKeyId to a static value, so if one is not found then PNs will always replace
					if (bundle.containsKey(ANDROID_COLLAPSE_KEY)) {
						collapseKeyHolder = bundle.getString(ANDROID_COLLAPSE_KEY);
						// Only digits are kept, so "game_42_v7" becomes "427". An empty result or
						// a value above Integer.MAX_VALUE fails to parse and leaves the id at 1.
						collapseKeyHolder = collapseKeyHolder.replaceAll("[^0-9]+", "");
						collapseKeyHolder.trim();
						try {
							collapseKeyId = Integer.parseInt(collapseKeyHolder);
						} catch (NumberFormatException e) {
							// No usable number in the key, keep the default
						}
						Log.i(TAG, " Android Collapse_key id = " + collapseKeyId);
					} else
					{
						Log.w(TAG, " No Android Collapse_key set. PN will default to 1 and replace");
					}
					
					// Build the default notification channel on Android O and above
					String NOTIFICATION_CHANNEL_ID = "miscellaneous";
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

						// Build a notification channel
						NOTIFICATION_CHANNEL_ID = "com.meldelix.wonkamatch.N1";
						CharSequence channelName = "Wonka Notification";
						int importance = NotificationManager.IMPORTANCE_DEFAULT;
						NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
						notificationChannel.enableLights(true);
						notificationChannel.setLightColor(Color.BLUE);
						notificationChannel.setShowBadge(true);
						notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

						// Creating a channel whose id already exists does not reset settings the
						// user changed, so this can run on every message.
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.createNotificationChannel(notificationChannel);
					}

					// If rich media is not supported, the default notification will be used
					if (!(richImageKey == null || richImageKey.isEmpty()) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

						// The rich path needs a non-empty image key and API 16 or later. Otherwise
						// the plain notification below is posted.
						new ImageNotification(NOTIFICATION_CHANNEL_ID, currentContext, newIntent,title,message, richImageKey, collapseKeyId).execute();
					}
					else {

						// Small icon from the notification_icon drawable
						int smallIcon = currentContext.getResources().getIdentifier("notification_icon", "drawable", currentContext.getPackageName());
						Log.i(TAG, "SmallIconId: " + smallIcon);

						// The collapse id doubles as the request code, so different ids keep
						// separate PendingIntents. For a repeated id, FLAG_UPDATE_CURRENT
						// refreshes the extras.
						PendingIntent contentIntent = PendingIntent.getActivity(currentContext, collapseKeyId, newIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
						NotificationCompat.Builder mBuilder;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							// From Android O a notification needs a channel id to be shown.
							mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
						}
						else {
							mBuilder = new NotificationCompat.Builder(this);
						}
						mBuilder.setSmallIcon(smallIcon)
								.setContentTitle(title)
								.setStyle(new NotificationCompat.BigTextStyle()
										.bigText(message))
								.setAutoCancel(true)
								.setContentText(message)
								.setDefaults(NotificationCompat.DEFAULT_SOUND);

						// Large icon from the app_icon drawable, if present
						int largeIcon = currentContext.getResources().getIdentifier("app_icon", "drawable", currentContext.getPackageName());

						// When app_icon is absent, getIdentifier returns 0 and the large icon is
						// left out.
						if (largeIcon != 0)
						{
							// Need bitmaps to set this icon.
							Bitmap customIconBitmap = BitmapFactory.decodeResource(this.getResources(), largeIcon);
							if (customIconBitmap != null) {
								mBuilder.setLargeIcon(customIconBitmap);
							}
						}

						// The same tag and collapse id replace a visible notification instead of
						// adding another.
						mBuilder.setContentIntent(contentIntent);

						// Post the notification
						mNotificationManager.notify("com.meldelix.wonkamatch", collapseKeyId, mBuilder.build());
					}
				}
			}
		}
	}

}
