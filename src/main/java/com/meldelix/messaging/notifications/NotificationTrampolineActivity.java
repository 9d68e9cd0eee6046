/*
 * Transparent hop between a notification tap and its target. It rebuilds the stored payload,
 * reports the open with any call-to-action index, and then either opens a URL or brings the app
 * forward. The URL case waits for the viewer to return before relaunching the app and finishing.
 * If a PN_ID extra is present, the notification is dismissed after handling.
 */
package com.meldelix.messaging.notifications;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NotificationTrampolineActivity extends AppCompatActivity {

    private static final String LOG_TAG = "ZdkNotif_Trampoline";

    /**
     * Registered in a field initializer so that it exists before the activity starts. The callback
     * runs when the URL viewer returns, and only then is the app brought forward and this activity
     * finished.
     */
    ActivityResultLauncher<Intent> urlActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        Log.i(LOG_TAG, "onActivityResult result : " + result);
        launchApplication();
        NotificationTrampolineActivity.this.finish();
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().hide();
        }

        final Intent intent = getIntent();
        int action = intent.getIntExtra("ACTION", -1);
        Log.i(LOG_TAG,"NotificationTrampolineActivity onCreate ACTION " + action );
        // With no ACTION extra, nothing is reported, launched or dismissed.
        if (action == -1) {
            return;
        }
        String actionStr = intent.getAction();
        int ctaButtonId = -1;
        if (actionStr != null) {
            // The result is used below as a position in ctaButtons; -1 means the notification body
            // was tapped rather than a button.
            ctaButtonId = AndroidPushNotifications.getCTAId(actionStr);
        }
        NotificationAction notificationAction = NotificationAction.fromInt(action);
        Log.i(LOG_TAG,"NotificationTrampolineActivity onCreate " + ctaButtonId + " " + notificationAction);
        try {
            NotificationData notificationData = new NotificationData(intent.getStringExtra("PAYLOAD"),false);
            AndroidPushNotifications.handleNotificationOpened(getApplicationContext(), notificationAction, notificationData, ctaButtonId);
            if (notificationAction == NotificationAction.ACTION_OPEN_URL) {
                String clickURL;
                // A body tap uses the notification's own URL. A button tap reads that button's URL
                // by its list position, so index 1 is the second stored button.
                if(ctaButtonId == -1){
                    clickURL = notificationData.clickURL;
                }
                else {
                    clickURL = notificationData.ctaButtons.get(ctaButtonId).ClickURL;
                }
                // This branch does not finish the activity here; the result callback or the
                // ActivityNotFoundException fallback does.
                launchURL(clickURL);
            }
            else {
                launchApplication();
                finish();
            }
        }
        catch (JSONException e) {
            Log.e(LOG_TAG,"Exception in onCreate " + e);
        }
        // Runs even when the payload failed to parse.
        int pnId = intent.getIntExtra("PN_ID",-1) ;
        if(pnId != -1) AndroidPushNotifications.dismissNotification(getApplicationContext(), pnId);
        Log.i(LOG_TAG,"Done launching the launcher application");
    }

    /**
     * Works the same way as the copy in NotificationActionsHandler: it reorders the Unity activity
     * to the front, retries with NEW_TASK on AndroidRuntimeException, and otherwise starts the
     * launcher intent.
     */
    private void launchApplication() {
        Activity activity = UnityPlayer.currentActivity;
        if(activity !=null) {
            final Intent launchIntent = new Intent(activity, activity.getClass());
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            try {
                startActivity(launchIntent);
            }
            catch (AndroidRuntimeException e){
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
            }
        }
        else {
            Context appContext = getApplicationContext();
            Intent launcherIntent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
            launcherIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(launcherIntent);
        }
    }

    private void launchURL(String clickURL) {
        Log.i(LOG_TAG, "launching URL :" + clickURL);
        Intent urlIntent = new Intent(android.content.Intent.ACTION_VIEW);
        try {
            urlIntent.setData(Uri.parse(clickURL));
            urlActivityResultLauncher.launch(urlIntent);
        }
        catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "Exception in launchURL " + e);
            launchApplication();
            finish();
        }
    }
}
