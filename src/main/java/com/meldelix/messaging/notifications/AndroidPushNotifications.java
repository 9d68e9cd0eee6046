/*
 * Connects a Unity game on Android to push messaging: when ADMHelper reports ADM available it uses
 * ADM, otherwise Firebase Messaging, and it reports tokens, registration failures, consent status,
 * and received and opened notifications to a GameCallback. An incoming payload enters through a
 * processPushNotification overload and becomes a NotificationData. It is posted with either a
 * standard or a RemoteViews layout, then handed to the game at once if the lifecycle listener
 * reports the app active and a callback is set. Otherwise it is cached in NotificationsStore for
 * fetchUpdates to deliver later. All state is static, so initialize must run before the methods
 * that call callbackInstance without checking it.
 */
package com.meldelix.messaging.notifications;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.amazon.device.messaging.ADM;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidPushNotifications {

    private static final String LOG_TAG = "ZdkNotificationsLog";
    /**
     * Set by initialize and cleared by deInitialize; while it is null, received and opened
     * notifications go to notifStore instead of to the game.
     */
    private static GameCallback callbackInstance;
    /**
     * Filled lazily by fetchAndSetDisplayPreferences on the first posted notification;
     * smallIconResId of 0 marks "not loaded yet", because loading always stores a nonzero icon.
     */
    private static final DisplayPrefs userDisplayPrefs = new DisplayPrefs();
    private static final NotificationsStore notifStore = new NotificationsStore();
    /**
     * Its isAppActive result decides, in processPushNotificationInternal and
     * handleNotificationOpened, between direct delivery and caching.
     */
    private static final ActivityLifeCycleListener lifeCycleListener = new ActivityLifeCycleListener();

    /**
     * When false, showNotification posts nothing while the app is active, but the game still
     * receives the data through the callback.
     */
    private static boolean displayNotificationInForeground = true;


    /**
     * Application meta-data keys read from the manifest by fetchAndSetDisplayPreferences; missing
     * keys leave the defaults in place.
     */
    private static final String NOTIFICATION_SMALL_ICON_META_DATA_KEY = "com.meldelix.messaging.notifications.default_notification_icon";
    private static final String NOTIFICATION_LARGE_ICON_META_DATA_KEY = "com.meldelix.messaging.notifications.default_large_notification_icon";
    private static final String NOTIFICATION_SOUND_META_DATA_KEY = "com.meldelix.messaging.notifications.default_notification_sound";

    public static void initialize(GameCallback ucb, boolean displayNotificationInForeground_) {

        Log.i(LOG_TAG, "AndroidNativePlugin initialize " + ucb);
        // The callback must be stored before fetchUpdates runs, because fetchUpdates delivers
        // cached notifications through it.
        callbackInstance = ucb;
        displayNotificationInForeground = displayNotificationInForeground_;
        // Delivers any notification that was tapped or received while no callback was active.
        fetchUpdates();

        // If the activity or its application is missing, the listener gets no lifecycle events for
        // the rest of the session.
        if ((UnityPlayer.currentActivity != null) && (UnityPlayer.currentActivity.getApplication()!=null)) {
            UnityPlayer.currentActivity.getApplication().registerActivityLifecycleCallbacks(lifeCycleListener);
        } else {
            Log.e(LOG_TAG, "ActivityLifeCycle callback not registered");
        }
    }

    public static void deInitialize() {
        // Once this is null, later notifications are cached in notifStore until the next
        // initialize.
        callbackInstance = null;

        if ((UnityPlayer.currentActivity != null)
                && (UnityPlayer.currentActivity.getApplication() != null)
                && lifeCycleListener != null) {
            UnityPlayer.currentActivity.getApplication().unregisterActivityLifecycleCallbacks(lifeCycleListener);
        }
    }

    /**
     * Returns false only when no activity context exists; it returns true even when Play Services
     * is unavailable and nothing was changed.
     */
    public static boolean setPushNotifications(boolean enable) {
        Context context = UnityPlayer.currentActivity != null ? UnityPlayer.currentActivity.getApplicationContext() : null;
        if(context == null) {
            Log.e(LOG_TAG, "No valid context available in setPushNotifications");
            return false;
        }
        // startRegister and startUnregister only begin the process; this method neither waits for
        // nor reports their outcome.
        if (ADMHelper.IS_ADM_AVAILABLE) {
            ADM adm = new ADM(context);
            if (enable) {
                Log.i(LOG_TAG, "enabling ADM push notifications");
                adm.startRegister();
            } else {
                Log.i(LOG_TAG, "disabling ADM push notifications");
                adm.startUnregister();
            }
        } else {
            if (FirebaseHelper.checkPlayServices(context)) {
                // Disabling auto-init before deleteToken stops Firebase from generating a fresh
                // token on its own; enabling it then fetches a token so the game receives it
                // through processPushToken.
                FirebaseMessaging.getInstance().setAutoInitEnabled(enable);
                if (enable) {
                    Log.i(LOG_TAG, "enabling FCM push notifications");
                    fetchFCMToken();
                } else {
                    Log.i(LOG_TAG, "disabling FCM push notifications");
                    FirebaseMessaging.getInstance().deleteToken();
                }
            }
        }
        return true;
    }

    /**
     * The token is never returned; it reaches the game through PushTokenReceived or
     * PushRegistrationFailed, either right away or later from an asynchronous completion.
     */
    public static void fetchPushToken() {

        if (ADMHelper.IS_ADM_AVAILABLE) {

            if (UnityPlayer.currentActivity != null) {
                Log.d(LOG_TAG, "Initializing ADM");
                ADM adm = new ADM(UnityPlayer.currentActivity.getApplicationContext());

                // A non-null id is a registration that already exists, so it is reported at once
                // with type "ADM" and no new registration is started.
                String registrationId = adm.getRegistrationId();

                if (registrationId == null) {

                    // initiate registration
                    Log.d(LOG_TAG, "ADM registration started");
                    adm.startRegister();

                } else {

                    // we have an existing, persisted registration id
                    callbackInstance.PushTokenReceived("ADM", registrationId);

                }
            } else {
                Log.e(LOG_TAG, "UnityPlayer not active in ADM registration");
                callbackInstance.PushRegistrationFailed("UnityPlayer not active in ADM registration");
            }

        } else {
            Context context = UnityPlayer.currentActivity != null ? UnityPlayer.currentActivity.getApplicationContext() : null;
            if(context == null) {
                Log.e(LOG_TAG, "UnityPlayer activity is not available");
                callbackInstance.PushRegistrationFailed("UnityPlayer activity is not available/live");
                return;
            }
                if (FirebaseHelper.checkPlayServices(context)) {

                    // On Android 13 (API 33) and later, posting notifications needs the runtime
                    // POST_NOTIFICATIONS permission; without it this opens
                    // NotificationPermissionActivity and returns before any token is requested.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Log.i(LOG_TAG, "Checking Notifications permission on Andriod13+");
                        int res = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
                        if (res != PackageManager.PERMISSION_GRANTED) {
                            Log.i(LOG_TAG, "Notifications permission on Andriod13+ is NOT granted");
                            Intent intent = new Intent(context, NotificationPermissionActivity.class);
                            UnityPlayer.currentActivity.startActivity(intent);
                            return;
                        }
                    }

                    Log.i(LOG_TAG, "fetchPushToken invoked");
                    // Auto-init is switched on here as well, so a token fetch after
                    // setPushNotifications(false) turns automatic token handling back on.
                    FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                    fetchFCMToken();
                } else {
                    Log.e(LOG_TAG, "PlayServices not available on this device, so no push notifications");
                    callbackInstance.PushRegistrationFailed("No push notifications support on this device");
                }

        }
    }

    /**
     * Used by fetchFCMToken's listener with the type "GCM"; if no callback is set, the token is
     * dropped rather than stored.
     */
    public static void processPushToken(String type, String token) {

        if (callbackInstance != null) {
            callbackInstance.PushTokenReceived(type, token);
        }
    }

    public static void processPushRegistrationFailed(String error) {

        if (callbackInstance != null) {
            callbackInstance.PushRegistrationFailed(error);
        }
    }

    /**
     * Replays two kinds of cached data. The first is a tapped notification, stored as one JSON
     * string; it is parsed once into NotificationData and once more to read ctaId, which defaults
     * to -1. The second is received notifications, stored as JSON strings joined by '|'. The store
     * is expected to return an empty string when nothing is cached.
     */
    public static void fetchUpdates() {

        Log.d(LOG_TAG, "fetchUpdates invoked");
        NotificationData notificationData;
        int ctaId;
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        // fetch clicked pn details
        String clickedPN = notifStore.getClickedPN(context);
        if (!clickedPN.isEmpty()) {
            try {
                notificationData = new NotificationData(clickedPN, false);
                JSONObject notifData = new JSONObject(clickedPN);
                // ctaId is -1 when the stored tap came from the notification body rather than from
                // an action button.
                ctaId = notifData.optInt("ctaId",-1);
                callbackInstance.PushOpened(notificationData, ctaId);
            } catch (JSONException e) {
                // unexpected
                Log.e(LOG_TAG, "Fetching clicked pn failed");
            }
        }

        // fetch received pn details
        //we fecth into list since app can get more than one PN while in background
        String receivedPN = notifStore.getReceivedPN(context, true);
        if (!receivedPN.isEmpty()) {
            NotificationData[] notificationDataArray;
            Log.d(LOG_TAG, "Received PN from store " + receivedPN);
            try {
                // split takes a regular expression, and a bare | there would match the empty
                // string, so it is escaped. For example, "{A}|{B}" yields two entries, delivered
                // in stored order.
                String[] notifDataList = receivedPN.split("\\|");
                notificationDataArray = new NotificationData[notifDataList.length];
                for (int i = 0 ; i < notifDataList.length ; ++i) {
                    Log.d(LOG_TAG, "Processing received pn " + notifDataList[i]);
                    notificationDataArray[i] = new NotificationData(notifDataList[i], false);
                }
                // The whole batch goes out in one call; if any entry fails to parse, the exception
                // skips this line and the whole batch is dropped.
                callbackInstance.PushNotificationReceived(notificationDataArray);
            } catch (JSONException e) {
                // unexpected
                Log.e(LOG_TAG, "JSONException in received pn's data");
            } catch (Exception e) {
                Log.e(LOG_TAG, "Fetching received pn's failed");
            }
        }
    }

    /**
     * The action is only logged. The tap is delivered now if the app is active with a callback;
     * otherwise it is persisted, and fetchUpdates hands it over on the next initialize.
     */
    public static void handleNotificationOpened(Context context, NotificationAction action, NotificationData notificationData, int ctaId) {
        Log.i(LOG_TAG, "processNotificationAction " + action.toString() + " " + callbackInstance);

        if ((lifeCycleListener.isAppActive()) && (callbackInstance != null)) {
            callbackInstance.PushOpened(notificationData, ctaId);
        } else {
            notifStore.setClickedPN(context, notificationData, ctaId);
        }
    }

    public static void processPushNotification(Context context, Map<String, String> notifData ) {
        // An empty map is treated like null, so a message with no data fields is ignored.
        if (notifData == null || notifData.size() == 0) {
            Log.e(LOG_TAG, "Invalid pn payload");
            return;
        }

        // On Android 13+ with notifications turned off, this returns before parsing, so the game
        // is not told of the message either.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if ( !NotificationManagerCompat.from(context).areNotificationsEnabled() ) {
                Log.i(LOG_TAG, "Notifications are not allowed. Skipping.");
                return;
            }
        }

        try {
            NotificationData notificationData = new NotificationData(notifData);
            processPushNotificationInternal(context, notificationData);
        }catch (JSONException e) {
            Log.e(LOG_TAG, "PN parsing exception " + e.toString());
        }
    }

    /**
     * Takes a whole payload as one JSON string; a null body is ignored without logging.
     */
    public static void processPushNotification(Context context, String messageBody) {

        if (messageBody != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                if ( !NotificationManagerCompat.from(context).areNotificationsEnabled() ) {
                    Log.i(LOG_TAG, "Notifications are not allowed. Skipping.");
                    return;
                }
            }

            try {
                NotificationData notificationData = new NotificationData(messageBody, true);
                processPushNotificationInternal(context, notificationData);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "PN parsing exception " + e.toString());
            }
        }
    }

    private static void processPushNotificationInternal(Context context, NotificationData notificationData) {

        // The notification is posted before delivery or caching, so the user sees it even when the
        // game callback is absent.
        showNotification(context, notificationData);

        if ((lifeCycleListener.isAppActive()) && (callbackInstance != null)) {
            callbackInstance.PushNotificationReceived(new NotificationData[] {notificationData});
        } else {
            Log.d(LOG_TAG, "Setting received PN to sharedPrefs");
            // Caching appends: if the store holds "A" and the new body is "B", it becomes "A|B",
            // which keeps arrival order for the split in fetchUpdates.
            String body = notificationData.toJsonString();
            // Cache the pn, appended after any pn's already stored while the app was not active
            String receivedPNs = notifStore.getReceivedPN(context, false);
            if(!receivedPNs.isEmpty()) {
                body = receivedPNs + '|' + body;
            }
            notifStore.setReceivedPN(context, body);
        }
    }

    private static void showNotification(Context context, NotificationData notificationData) {
        // Suppression applies only while the app is active; in the background, notifications are
        // always posted.
        if (!displayNotificationInForeground && lifeCycleListener.isAppActive()) {
            Log.i(LOG_TAG, "discarding PN in foreground");
            return;
        }

        // Preferences must be loaded before both the builder and setNotificationChannel read the
        // icon and sound fields.
        if (userDisplayPrefs.smallIconResId == 0) {
            fetchAndSetDisplayPreferences(context);
        }
        String packageName = context.getPackageName();

        // The package name doubles as the channel id; it must match the id that
        // setNotificationChannel creates, or the notification has no valid channel on Android 8+.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, packageName);

        if (notificationData.notificationType == NotificationType.STANDARD) {
            SetDefaultPNLayout(mBuilder, notificationData, context);
        } else {
            SetCustomPNLayout(mBuilder, notificationData, context);
        }

        if (!userDisplayPrefs.soundFileName.isEmpty()) {
            Uri soundUri = Uri.parse("android.resource://" + packageName + "/raw/" + userDisplayPrefs.soundFileName);
            mBuilder.setSound(soundUri);
        }

        if(!notificationData.subTitle.isEmpty()) {
            mBuilder.setSubText(RichTextUtils.fromHtml(notificationData.subTitle));
        }

        // The id comes from a persisted counter. It is used both as the notify id and as the
        // PendingIntent request code, so intents of different notifications do not overwrite each
        // other under FLAG_UPDATE_CURRENT.
        int notificationId = notifStore.getAndIncrementPNId(context);

        //below serialized PN payload is used to find notification data from PN
        //tapped with an action and fetch the CTA specific actions
        String notificationDataStr = notificationData.toJsonString();
        // The button index i becomes the CTA id carried in the intent action; getCTAId maps only
        // indexes 0 to 2 back, and any higher index yields -1.
        if (notificationData.ctaButtons != null && !notificationData.ctaButtons.isEmpty()) {
            NotificationCTAButton ctaButton;
            for (int i = 0; i < notificationData.ctaButtons.size(); i++) {
                ctaButton = notificationData.ctaButtons.get(i);
                PendingIntent ctaPendingIntent = createNotificationCTAIntent(context, notificationDataStr, notificationId, ctaButton.ClickAction, i);
                mBuilder.addAction(R.drawable.default0, ctaButton.Name, ctaPendingIntent);
            }
        }

        // The body tap intent shares the request code with the buttons, but it has no action, so
        // its Intent differs from each "CTA_ID_i" intent and none of them replace one another.
        PendingIntent clickActionPI = createNotificationClickIntent(context, notificationDataStr, notificationId, notificationData.clickAction);
        mBuilder.setContentIntent(clickActionPI);
        // The channel is ensured before notify, because Android 8+ does not show notifications
        // posted to a channel that does not exist.
        setNotificationChannel(context);
        // notificationId is a unique int for each notification that you must define
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Posts title and text as HTML-derived spans. A non-blank mediaIconURL takes priority for the
     * large icon; if its download fails, no large icon is set, and the manifest icon is used only
     * when the URL is absent. A non-blank mediaURL selects BigPictureStyle; if that download
     * fails, no style is set at all.
     */
    private static void SetDefaultPNLayout(NotificationCompat.Builder mBuilder, NotificationData notificationData, Context context) {
        Bitmap mediaBitmap;

        SpannableString title = RichTextUtils.fromHtml(notificationData.title);
        SpannableString text = RichTextUtils.fromHtml(notificationData.text);

        mBuilder.setSmallIcon(userDisplayPrefs.smallIconResId)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        if(notificationData.mediaIconURL != null && !notificationData.mediaIconURL.trim().isEmpty()) {

            // downloadMedia blocks the calling thread, so a notification can wait on up to two
            // network fetches before it is posted.
            mediaBitmap = downloadMedia(notificationData.mediaIconURL);
            if(mediaBitmap != null) {
                mBuilder.setLargeIcon(mediaBitmap);
            }

        } else if (userDisplayPrefs.largeIconId != 0) {

            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), userDisplayPrefs.largeIconId));

        }

        if(notificationData.mediaURL != null && !notificationData.mediaURL.trim().isEmpty()) {

            mediaBitmap = downloadMedia(notificationData.mediaURL);
            if(mediaBitmap != null) {
                mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(mediaBitmap));
            }


        } else {

            // With no picture, the expanded view shows the full text that the collapsed view may
            // cut off.
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        }

    }

    /**
     * Builds collapsed and expanded custom views; images are set only when their download
     * succeeds. Text is filled only for CUSTOM_IMAGE_TEXT, so other custom types show only the
     * images and the layouts' own content.
     */
    private static void SetCustomPNLayout(NotificationCompat.Builder mBuilder, NotificationData notificationData, Context context) {
        RemoteViews notificationCollapsed = new RemoteViews(context.getPackageName(), R.layout.pn_collapsed);
        RemoteViews notificationExpanded = new RemoteViews(context.getPackageName(), R.layout.pn_expanded_base);
        Bitmap mediaBitmap;

        if(notificationData.mediaIconURL != null && !notificationData.mediaIconURL.trim().isEmpty()) {
            mediaBitmap = downloadMedia(notificationData.mediaIconURL);
            if(mediaBitmap != null) {
                notificationCollapsed.setImageViewBitmap(R.id.pn_collapsed_icon, mediaBitmap);
            }
        }

        if(notificationData.mediaURL != null && !notificationData.mediaURL.trim().isEmpty()) {
            mediaBitmap = downloadMedia(notificationData.mediaURL);
            if(mediaBitmap != null) {
                notificationExpanded.setImageViewBitmap(R.id.pn_expanded_icon, mediaBitmap);
            }

        }

        if(notificationData.notificationType == NotificationType.CUSTOM_IMAGE_TEXT) {
            notificationCollapsed.setTextViewText(R.id.pn_collapsed_title, RichTextUtils.fromHtml(notificationData.customNotificationData.CollapsedTitle));
            notificationCollapsed.setTextViewText(R.id.pn_collapsed_message, RichTextUtils.fromHtml(notificationData.customNotificationData.CollapsedSubTitle));

            notificationCollapsed.setTextViewTextSize(R.id.pn_collapsed_title, TypedValue.COMPLEX_UNIT_SP, notificationData.customNotificationData.CollapsedTitleSize);
            notificationCollapsed.setTextViewTextSize(R.id.pn_collapsed_message, TypedValue.COMPLEX_UNIT_SP, notificationData.customNotificationData.CollapsedSubTitleSize);

            // The expanded text is nested in a canvas whose layout depends on gravity, and the
            // canvas is nested in the base layout's relativeLayout; the views must be added before
            // build() copies them.
            RemoteViews notificationExpandedCanvas = new RemoteViews(context.getPackageName(), GetLayout(notificationData.customNotificationData.gravity));
            RemoteViews notificationExpandedText = new RemoteViews(context.getPackageName(), R.layout.pn_expanded_text);
            notificationExpandedCanvas.addView(R.id.pn_expanded_linear, notificationExpandedText);
            notificationExpanded.addView(R.id.relativeLayout, notificationExpandedCanvas);

            notificationExpandedText.setTextViewText(R.id.pn_expanded_title, RichTextUtils.fromHtml(notificationData.title));
            notificationExpandedText.setTextViewText(R.id.pn_expanded_message, RichTextUtils.fromHtml(notificationData.text));

            notificationExpanded.setTextViewTextSize(R.id.pn_expanded_title, TypedValue.COMPLEX_UNIT_SP, notificationData.customNotificationData.ExpandedTitleSize);
            notificationExpanded.setTextViewTextSize(R.id.pn_expanded_message, TypedValue.COMPLEX_UNIT_SP, notificationData.customNotificationData.ExpandedSubTitleSize);
        }

        // The heads-up view reuses the collapsed layout; DecoratedCustomViewStyle keeps the system
        // header and actions around the custom views.
        mBuilder.setSmallIcon(userDisplayPrefs.smallIconResId)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(notificationCollapsed)
                .setCustomBigContentView(notificationExpanded)
                .setCustomHeadsUpContentView(notificationCollapsed)
                .setAutoCancel(true);
    }

    /**
     * Compares for exact equality, so only Gravity.TOP and Gravity.CENTER pick their layouts;
     * BOTTOM, combined flags such as TOP|START, or any other value all fall to the bottom layout.
     */
    private static int GetLayout(int gravity) {
        switch(gravity) {
            case Gravity.TOP: return R.layout.pn_expanded_linear_top;
            case Gravity.CENTER: return R.layout.pn_expanded_linear_center;
            default: return R.layout.pn_expanded_linear_bottom;
        }
    }

    /**
     * Returns null when the connection fails with an IOException or when the stream cannot be
     * decoded as an image; callers skip the image in that case.
     */
    private static Bitmap downloadMedia(String url) {
        Bitmap bitImg = null;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            conn.connect();

            InputStream in = conn.getInputStream();
            bitImg = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error while downloading the media" + e.toString());
        }

        return bitImg;
    }

    private static void setNotificationChannel(Context context) {
        String packageName = context.getPackageName();

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // The channel is created only when none exists, so its sound comes from the display
            // prefs at first creation, and a later change to the manifest sound does not reach an
            // existing channel.
            NotificationChannel channel = notificationManager.getNotificationChannel(packageName);

            if (channel == null) {
                Log.d(LOG_TAG, "created new notification channel with id " + packageName);
                int importance = NotificationManagerCompat.IMPORTANCE_HIGH;
                CharSequence name = "Meldelix PN Channel";
                channel = new NotificationChannel(packageName, name, importance);


                // Display prefs are already loaded here, because showNotification loads them
                // before it calls this method.
                if (!userDisplayPrefs.soundFileName.isEmpty()) {
                    Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + userDisplayPrefs.soundFileName);
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    channel.setSound(soundUri, audioAttributes);
                }

                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * ACTION carries the enum ordinal, so reordering NotificationAction changes what already
     * posted notifications do when tapped. PAYLOAD is the serialized NotificationData.
     * FLAG_IMMUTABLE is required when targeting Android 12 and later.
     */
    private static PendingIntent createNotificationClickIntent(Context context, String notificationData, int notificationId, NotificationAction clickAction) {
        Intent trampolineActivityIntent = new Intent(context, NotificationTrampolineActivity.class);
        trampolineActivityIntent.putExtra("ACTION", clickAction.ordinal());

        trampolineActivityIntent.putExtra("PAYLOAD", notificationData);

        return PendingIntent.getActivity(context, notificationId, trampolineActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent createNotificationCTAIntent(Context context, String notificationData, int notificationId, NotificationAction clickAction, int ctaId) {
        // A dismiss button goes to a broadcast receiver, so no activity opens; every other action
        // goes through the trampoline activity.
        Intent trampolineActivityIntent = new Intent(context, clickAction == NotificationAction.ACTION_DISMISS ? DismissNotificationReceiver.class :  NotificationTrampolineActivity.class);
        // The distinct action keeps each button's PendingIntent separate even though all of them
        // share the notificationId request code.
        trampolineActivityIntent.setAction("CTA_ID_" + ctaId);
        trampolineActivityIntent.putExtra("ACTION", clickAction.ordinal());

        trampolineActivityIntent.putExtra("PAYLOAD", notificationData);
        // PN_ID is the id that dismissNotification cancels, so a dismiss action can remove the
        // exact notification it came from.
        trampolineActivityIntent.putExtra("PN_ID", notificationId);

        Log.i(LOG_TAG, "createNotificationCTAIntent ctaId " + ctaId + " " + clickAction);
        if (clickAction == NotificationAction.ACTION_DISMISS) {
            return PendingIntent.getBroadcast(context, notificationId, trampolineActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getActivity(context, notificationId, trampolineActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
    }

    private static class DisplayPrefs {
        /**
         * A value of 0 or "" means "not configured"; fetchAndSetDisplayPreferences replaces a zero
         * small icon with a system icon.
         */
        int smallIconResId = 0;
        String soundFileName = "";
        int largeIconId = 0;
        int color_argb = 0;
    }

    /**
     * A missing meta-data bundle becomes an empty Bundle, so absent keys give their defaults; a
     * NameNotFoundException also leaves the defaults. A large icon of 0 means none, and an empty
     * sound name means the platform default sound.
     */
    private static void fetchAndSetDisplayPreferences(Context context) {
        String packageName = context.getPackageName();

        int smallIcon = 0;
        int largeIconId = 0;
        String soundFileName = "";

        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = app.metaData != null ? app.metaData : new Bundle();

            smallIcon = metaData.getInt(NOTIFICATION_SMALL_ICON_META_DATA_KEY, 0);
            largeIconId = metaData.getInt(NOTIFICATION_LARGE_ICON_META_DATA_KEY, 0);
            soundFileName = metaData.getString(NOTIFICATION_SOUND_META_DATA_KEY, "");

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Error while fetching the application metadata " + e.toString());
        }

        if (smallIcon == 0) {
            // fall back on a system icon
            Log.e(LOG_TAG, "Notification small icon resource not found, falling back to default icon");
            Log.d(LOG_TAG, "Please set " + NOTIFICATION_SMALL_ICON_META_DATA_KEY + " meta-data in AndroidManifest.xml");

            // Android rejects a notification that has no small icon, so a system drawable is used
            // when the manifest gives none.
            smallIcon = android.R.drawable.ic_popup_reminder;
        }

        userDisplayPrefs.smallIconResId = smallIcon;
        userDisplayPrefs.largeIconId = largeIconId;
        userDisplayPrefs.soundFileName = soundFileName;

    }

    public static void fetchFCMToken() {
        // Asynchronous: the result comes back through the completion listener, which Task runs on
        // the main thread by default, and it is reported with the type label "GCM".
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    Log.i(LOG_TAG, "fetchPushToken Task completed " + task.isSuccessful());

                    if (task.isSuccessful()) {

                        processPushToken("GCM", task.getResult());

                    } else {

                        // A failed Task carries its exception, whose message becomes the failure
                        // text given to the game.
                        processPushRegistrationFailed(Objects.requireNonNull(task.getException()).getMessage());

                    }
                });
    }
    public static void FetchNotificationsConsentStatus() {

        Log.d(LOG_TAG, "FetchNotificationsConsentStatus invoked");
        boolean allowed;

        // Before Android 13, posting notifications needs no runtime permission, so consent is
        // reported as true. On 13+ the system setting is read, and a missing activity context
        // counts as not allowed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            Context context = UnityPlayer.currentActivity != null ? UnityPlayer.currentActivity.getApplicationContext() : null;
            if(context == null) {
                allowed = false;
                Log.i(LOG_TAG, "FetchNotificationsConsentStatus: UnitPlayer activity is not available");
            } else {
                allowed = NotificationManagerCompat.from(context).areNotificationsEnabled();
            }
        }
        else {
            allowed = true;
        }
        // The reason is always "settings" from this path.
        processPushConsentStatus( allowed, "settings");

    }


    public static void processPushConsentStatus(boolean status, String reason) {

        // Unlike the token methods, a missing callback is logged here as an error.
        if (callbackInstance == null) {
            Log.e(LOG_TAG, "callbackInstance null in processPushConsentStatus");
            return;
        }

        callbackInstance.PushConsentStatus(status, reason);
    }

    /**
     * Parses the payload as the string overload of processPushNotification does, and returns true
     * only when getZdkRichPnFlag gives exactly 1; null, empty or unparsable input returns false.
     */
    public static boolean evaluateZDKSupportedPN(String userDataJson) {

        int flag;

        Log.d(LOG_TAG, "evaluateZDKSupportedPN invoked");
        if (userDataJson != null && !userDataJson.isEmpty()) {
            try {
                NotificationData notificationData = new NotificationData(userDataJson, true);
                flag = notificationData.getZdkRichPnFlag();
            } catch (JSONException e) {
                Log.e(LOG_TAG, "PN parsing exception " + e.toString());
                return false;
            }
        } else {
            Log.e(LOG_TAG, "userDataJsonString is null");
            return false;
        }

        return (flag == 1);
    }

    public static void dismissNotification(Context context, int notificationId) {
        // notificationId is the counter value from showNotification, which the dismiss intent
        // carries as PN_ID.
        NotificationManagerCompat.from(context).cancel(notificationId);
    }

    /**
     * Reverses the "CTA_ID_" + index action set in createNotificationCTAIntent: "CTA_ID_1" gives
     * 1, while "CTA_ID_3" or any other string gives -1.
     */
    public static int getCTAId(String ctaId) {
        switch (ctaId) {
            case "CTA_ID_0": return 0;
            case "CTA_ID_1": return 1;
            case "CTA_ID_2": return 2;
        }
        return -1;
    }

}
