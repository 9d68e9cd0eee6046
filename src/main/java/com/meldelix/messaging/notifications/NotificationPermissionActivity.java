/*
 * Shows the runtime POST_NOTIFICATIONS permission prompt with the title bar hidden and finishes
 * once the user answers. On grant it enables Firebase Messaging auto-init and fetches the FCM
 * token; on refusal it reports a registration failure. In both cases it reports the consent result
 * with the source "prompt".
 */
package com.meldelix.messaging.notifications;

import android.Manifest;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

public class NotificationPermissionActivity extends AppCompatActivity {

    private final String LOG_TAG = "ZdkNotif_PermissionAct";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "NotificationPermissionActivity onCreate");
        super.onCreate(savedInstanceState);

        // Ensure app title bar stays hidden from the prompt
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().hide();
        }

        // Register ActivityResult handler to receive answer from Runtime Permissions prompt
        ActivityResultLauncher<String> registerResult = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                Log.d(LOG_TAG, "Notifications permission granted, fetching fcm token");
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                AndroidPushNotifications.fetchFCMToken();
            } else {
                Log.w(LOG_TAG, "Notifications permission NOT granted");
                AndroidPushNotifications.processPushRegistrationFailed("Notifications permission NOT granted");
            }
            AndroidPushNotifications.processPushConsentStatus(isGranted,"prompt");
            Log.i(LOG_TAG, "Finishing NotificationPermissionActivity");
            // The activity stays open until the answer arrives and closes only here, from the
            // callback.
            finish();
        });

        Log.d(LOG_TAG, "requesting POST_NOTIFICATIONS permission prompt");
        registerResult.launch(Manifest.permission.POST_NOTIFICATIONS);

    }
}
