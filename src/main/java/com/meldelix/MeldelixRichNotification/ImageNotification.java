/*
 * Downloads an image off the main thread, then posts a notification on the main thread in
 * onPostExecute. Any download or decode failure yields null, which switches the layout to big
 * text.
 */
package com.meldelix.MeldelixRichNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a big-picture notification: the rich image is fetched from its URL off the main thread,
 * then the notification (tag com.meldelix.wonkamatch, the given id) opens the given intent.
 * Without the image it is posted as a plain text notification.
 */
public class ImageNotification extends AsyncTask<Void, Void, Bitmap> {
    private static final String TAG = "ImageNotification";

    private final String channelId;
    private final Context context;
    private final Intent intent;
    private final String title;
    private final String message;
    private final String imageUrl;
    private final int notificationId;

    public ImageNotification(String channelId, Context context, Intent intent, String title, String message, String imageUrl, int notificationId) {
        this.channelId = channelId;
        this.context = context;
        this.intent = intent;
        this.title = title;
        this.message = message;
        this.imageUrl = imageUrl;
        this.notificationId = notificationId;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            // Any exception (bad URL, network error) is caught below and yields null, as does a
            // stream that does not decode.
            HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            Log.e(TAG, "Rich image download failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap image) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        // The notification id doubles as the request code, so notifications with distinct ids keep
        // distinct tap intents.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(resources.getIdentifier("notification_icon", "drawable", packageName))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(contentIntent);
        // The downloaded image is used both as the large icon and as the expanded picture.
        if (image != null) {
            builder.setLargeIcon(image)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag and id together identify the notification; posting again with the same pair replaces
        // it.
        notificationManager.notify("com.meldelix.wonkamatch", notificationId, builder.build());
    }
}
