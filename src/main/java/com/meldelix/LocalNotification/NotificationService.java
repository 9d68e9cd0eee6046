/*
 * Turns the extras of a fired local notification into a posted notification. The sound and icon
 * are looked up as app resources by name, and the rich image drawable is too. On Android O and
 * above a channel is created first. Its id carries the sound name, because a channel's sound is
 * fixed once the channel exists. The same id serves as the notification id and as the request code
 * of the tap intent, so a second notification with that id replaces the first.
 */
package com.meldelix.LocalNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.meldelix.LocalNotification.MeldelixLocalNotification.Keys;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

/**
 * Posts the local notification whose alarm went off. {@code NotificationBroadcastReceiver} starts
 * this service (in the foreground on API 26+) with the extras {@code _QueueLocalNotification} put;
 * the service stops itself once the notification is posted.
 */
public class NotificationService extends Service {

    private static final String TAG = "NotificationService";
    /**
     * Drawable looked up by name when the intent carries no icon resource id (ICON_ID absent or
     * 0).
     */
    private static final String DEFAULT_ICON_NAME = "local_notification_icon";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            showLocalNotification(intent);
        } else {
            Log.e(TAG, "local notification error : intent is null");
        }
        // Stopping by startId only stops the service if no newer start request has arrived, so a
        // second alarm delivered meanwhile is still handled.
        stopSelf(startId);
        // Not restarted after being killed, so a null intent is not expected from a restart; it is
        // still guarded above.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showLocalNotification(Intent intent) {
        // Falls back to 1 when the extra is missing.
        int id = intent.getIntExtra(Keys.ID, 1);
        String title = intent.getStringExtra(Keys.TITLE);
        String message = intent.getStringExtra(Keys.CONTENT);
        String soundName = intent.getStringExtra(Keys.SOUND);
        String richImageKey = intent.getStringExtra(Keys.RICHIMAGE);
        String packageName = getPackageName();

        // Small icon from the drawable named by alertLaunchImage, else the stand-in
        int smallIcon = intent.getIntExtra(Keys.ICON_ID, 0);
        // getIdentifier returns 0 when no drawable of that name exists, so the icon id can still
        // be 0 here.
        if (smallIcon == 0) {
            smallIcon = getResources().getIdentifier(DEFAULT_ICON_NAME, "drawable", packageName);
        }
        Log.i(TAG, "SmallIconId: " + smallIcon);

        // Named sound from res/raw, if it is there
        Uri soundUri = null;
        if (soundName != null) {
            int soundId = getResources().getIdentifier(soundName, "raw", packageName);
            if (soundId != 0) {
                soundUri = Uri.parse("android.resource://" + packageName + "/" + soundId);
            } else {
                Log.d(TAG, "sound " + soundName + " is not in res/raw, will use the default sound");
            }
        }

        // Build the notification channel on Android O and above; a named sound needs a channel of its own
        String NOTIFICATION_CHANNEL_ID = "miscellaneous";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Example: sound "chime" found gives "com.meldelix.wonkamatch.N1.chime". No sound, or
            // one missing from res/raw, gives plain "com.meldelix.wonkamatch.N1". Recreating an
            // existing channel id does not change its sound.
            NOTIFICATION_CHANNEL_ID = "com.meldelix.wonkamatch.N1" + (soundUri != null ? "." + soundName : "");
            CharSequence channelName = "Wonka Notification";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (soundUri != null) {
                notificationChannel.setSound(soundUri, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Opens the game, which gets userInfo through ReceiveLocalNotification
        Intent newIntent = new Intent(this, MeldelixUnityActivity.class);
        if (intent.hasExtra(Keys.USER_INFO)) {
            newIntent.putExtra(Keys.USER_INFO, intent.getStringExtra(Keys.USER_INFO));
        }
        // FLAG_UPDATE_CURRENT swaps in the new userInfo extra when a PendingIntent with this
        // request code already exists; Android 12 and above require a mutability flag.
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, newIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(intent.getStringExtra(Keys.TICKER))
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // On O and above the channel's sound governs playback; these calls matter on older
        // versions.
        if (soundUri != null) {
            builder.setSound(soundUri);
        } else {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }

        // Big picture from the drawable named by richImageKey
        int richImageId = richImageKey == null ? 0 : getResources().getIdentifier(richImageKey, "drawable", packageName);
        Bitmap richImage = richImageId == 0 ? null : BitmapFactory.decodeResource(getResources(), richImageId);
        if (richImage != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(richImage).setSummaryText(message));
        }

        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Started with startForegroundService: go foreground with the notification, then leave it posted
            startForeground(id, notification);
            // A service started with startForegroundService must call startForeground; DETACH
            // keeps the notification shown after the service leaves the foreground and stops.
            stopForeground(STOP_FOREGROUND_DETACH);
        } else {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, notification);
        }
    }
}
