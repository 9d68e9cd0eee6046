/*
 * Unity player activity that forwards system events to Unity GameObjects by name. Launch data
 * flows in two ways. Deep links are pushed immediately, while a push payload from the tapped
 * notification is stored in the static launchReason under "Remote" for Unity to pull once through
 * _GetLaunchReason. onStart resets launchReason, checks the intent, then clears it so a later
 * onStart does not report the same payload again. onNewIntent covers intents arriving while
 * running, forwarding deep links, push and local notification extras. The static memory getters
 * use the ActivityManager captured in onCreate, and activity results fan out to registered
 * Listeners.
 */
package com.meldelix.MeldelixUnityActivity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game-specific Unity activity.
 */
public class MeldelixUnityActivity
        extends UnityPlayerActivity {

    private static final String GAME_OBJECT = "MeldelixUnityCallbacks";
    private static final String GAME_METHOD_PUSHNOTIFICATION = "ReceivePushNotification";
    private static final String GAME_METHOD_LOCALNOTIFICATION = "ReceiveLocalNotification";
    private static final String GAME_METHOD_DEEPLINKING = "OnDeepLinkingCalled";
    /**
     * Extra whose string value is forwarded to Unity as a push notification.
     */
    public static final String GCM_KEY_FOR_IDENTIFICATION = "gcm";
    /**
     * Extra whose string value is forwarded to Unity as a local notification.
     */
    private static final String USER_INFO = "userInfo";
    public static final String BUNDLE_KEY_PAYLOAD = "payload";
    private static final String TAG = "MeldelixUnityActivity";

    private static final String GAME_METHOD_PERMISSION_GRANTED = "PermissionGranted";
    private static final String GAME_METHOD_PERMISSION_DENIED = "PermissionDenied";

    /**
     * Static so Unity can read it without an instance; it is null until the first onStart, in
     * which case _GetLaunchReason returns "{}".
     */
    private static JSONObject launchReason;

    /**
     * Holds the last VIEW intent's data string. It is overwritten even when that string is null,
     * so the getter can then return null.
     */
    private static String deepLinkingURIString = "";
	
    /**
     * Captured in onCreate; until then the memory getters return their "unknown" values.
     */
    private static ActivityManager activityManager = null;

	/**
	 * Kept in registration order; each listener is called once per registration for every activity
	 * result.
	 */
	private static List<Listener> listeners = new ArrayList<>();
	
    public static void registerListener(Listener listener) {
		listeners.add(listener);
	}

    /**
     * Overriding without calling super stops the back button from finishing the activity.
     */
    @Override
    public void onBackPressed() {
        // Do nothing. This will make sure the player doesn't exit out of the game.
    }

    private void notifyOnActivityResult(int requestCode, int responseCode, Intent intent){
        for(Listener listener : listeners ) {
            listener.onNotify(requestCode, responseCode, intent, this);
        }
    }

    /**
     * Hide Sys UI for Full Screen
     */
    private void hideSystemUi() {
        // Reapplies the immersive fullscreen flags every time system UI visibility changes, for
        // example after a swipe reveals the bars.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideSystemUi();

        //Read the intent for any possible deep links and retrieve param string
        sendDeepLinkingData(getIntent());

        activityManager = (ActivityManager)getSystemService( ACTIVITY_SERVICE );
        Log.d(TAG, "onCreate called!");
    }

    /**
     * Only ACTION_VIEW intents count as deep links. The data URI string is both cached for
     * GetDeepLinksURIString and pushed to Unity right away.
     */
    public void sendDeepLinkingData(Intent intent)
    {
        if (intent == null) {
            Log.d(TAG, "*******Intent NULL when calling deepLinking*******");
            return;
        }
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
            Log.d(TAG, "*******Failed to call deeplink*******");
            return;
        }
        if ((deepLinkingURIString = intent.getDataString()) != null) {
            Log.d(TAG, "*******MeldelixUnityActivity got a DeepLink");
            UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD_DEEPLINKING, deepLinkingURIString);
        }
        else
        {
            Log.d(TAG, "*******MeldelixUnityActivity Deep-Linking string is null");
        }
    }

    public static String GetDeepLinksURIString()
    {
        Log.d(TAG, "*******Retrieving deep link URI: " + deepLinkingURIString);
        return deepLinkingURIString;
    }

    /**
     * Resetting launchReason first means Unity only ever sees the payload of the intent that
     * started or restarted this visit.
     */
    @Override
    public void onStart() {
        super.onStart();
        //Reset the launch reason before checking the intent
        launchReason = new JSONObject();
        Log.i(TAG, "Checking intent from onStart");
        CheckIntent(getIntent());
        // Clearing the intent makes the next onStart find no intent, so the same notification
        // payload is not reported twice.
        this.setIntent(null);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int responseCode,
                                    Intent intent) {
        // Exceptions from the base class or any listener are logged rather than allowed to crash
        // the activity.
        try {
            super.onActivityResult(requestCode, responseCode, intent);
            notifyOnActivityResult(requestCode, responseCode, intent);
        }
        catch(Exception e){
            if ( e.getMessage() != null ) {
                Log.e(TAG, e.getMessage());
            } else {
                Log.e(TAG, "onCreate onActivityResult failed");
            }
        }
    }

    /**
     * Checks if an intent has a payload extra indicating that it's the source of a remote notification.
     * @param intent
     */
    private void CheckIntent(Intent intent)
    {
        // Check how the game was started
        // Note: case sensitive!
        Log.i(TAG, "Checking intent");
        // On success launchReason becomes, for example, {"Remote":{...payload...}}. A payload that
        // is not valid JSON leaves launchReason unchanged.
        if (intent == null) {
            Log.e(TAG, "***** Intent was null");
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.e(TAG, "***** Intent had no extras");
            return;
        }

        if (extras.containsKey(BUNDLE_KEY_PAYLOAD)) {
            String payloadString = extras.getString(BUNDLE_KEY_PAYLOAD);
            Log.d(TAG, "******* Intent had a push notif: " + payloadString);
            try {
                JSONObject payloadJSON = new JSONObject(payloadString);
                // put replaces any earlier "Remote" entry, so only the latest payload is kept.
                launchReason.put("Remote", payloadJSON);
            }
            catch (JSONException e)
            {
                return;
            }
        }
    }

    /**
     * Read-once: each call returns the current JSON and then empties it, so a second call returns
     * "{}".
     */
    public static String _GetLaunchReason() {
        if (launchReason == null) {
            return "{}";
        }

        String json = launchReason.toString();

        // reset launchReason
        launchReason = new JSONObject(); //create a new obj

        return json;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only positive request codes are forwarded, as decimal strings. Only the first result is
        // checked, and an empty result array, as when the request is cancelled, counts as denied.
        if (requestCode > 0) {
             if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD_PERMISSION_GRANTED, requestCode + "");
             } else {
                UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD_PERMISSION_DENIED, requestCode + "");
             }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        try {
            Log.d(TAG, "***** MeldelixUnityActivity onNewIntent");
            // Stored so later getIntent calls, including CheckIntent from onStart, see the newest
            // intent.
            this.setIntent(intent);
            super.setIntent(intent);
            if (intent == null) {
                Log.d(TAG, "***** onNewIntent - intent was null");
                return;
            }

            sendDeepLinkingData(intent);
            
            Bundle extras = intent.getExtras();

            if (extras == null) {
                Log.d(TAG, "***** onNewIntent - extras was null");
                return;
            }

            Log.d(TAG, "***** Received extras in MeldelixUnityActivity: " + extras.toString());

            // A non-string "gcm" value makes the cast throw; the outer catch only logs it.
            if (extras.containsKey(GCM_KEY_FOR_IDENTIFICATION)) {
                Log.d(TAG, "******* MeldelixUnityActivity got a GCM");
                UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD_PUSHNOTIFICATION, (String) extras.get(GCM_KEY_FOR_IDENTIFICATION));
            }
            if (extras.containsKey(USER_INFO)) {
                Log.d(TAG, "******* MeldelixUnityActivity got a localnotification");
                UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD_LOCALNOTIFICATION, extras.getString(USER_INFO));
            }

            Log.i(TAG, "Checking intent from onNewIntent");
            // A notification payload in the new intent is added to launchReason for Unity to pull.
            CheckIntent(intent);

        }
        catch (Exception e) {
          Log.d(TAG, e.toString() + e.getMessage());
        }
    }

    /**
     * Both memory callbacks go to a "GameManager" object instead of the callbacks object; the trim
     * level is sent as a decimal string.
     */
    @Override
    public void onTrimMemory (int level) {
        sendTrimMemoryToUnity(level);
    }

    @Override
    public void onLowMemory () {
        sendLowMemoryToUnity();
    }

    public void sendLowMemoryToUnity()
    {
        UnityPlayer.UnitySendMessage("GameManager", "appOnLowMemory", "");
    }

    public void sendTrimMemoryToUnity(int level)
    {
        UnityPlayer.UnitySendMessage("GameManager", "appOnTrimMemory", Integer.toString(level));
    }

    /**
     * Returns a fresh snapshot on each call, or null before onCreate has stored the manager.
     */
    private static MemoryInfo GetMemoryInfo() {
        if (activityManager == null) {
            return null;
        }

        MemoryInfo memInfo = new MemoryInfo();
        activityManager.getMemoryInfo( memInfo );

        return memInfo;
    }

    /**
     * Available memory in bytes, or -1 when the manager is not yet set.
     */
    public static long GetAvailableMemory() {
        MemoryInfo memInfo = GetMemoryInfo();

        if (memInfo == null) {
            return -1;
        }

        return memInfo.availMem;
    }

    /**
     * Reports false when unknown, so callers cannot tell "not low" from "not yet available".
     */
    public static boolean GetLowMemory() {
        MemoryInfo memInfo = GetMemoryInfo();

        if (memInfo == null) {
            return false;
        }

        return memInfo.lowMemory;
    }

    /**
     * System low-memory threshold in bytes, or -1 when unknown.
     */
    public static long GetThreshold() {
        MemoryInfo memInfo = GetMemoryInfo();

        if (memInfo == null) {
            return -1;
        }

        return memInfo.threshold;
    }

    /**
     * Implemented by plugins that need activity results; each receives this activity so it can act
     * on it.
     */
    public interface Listener {
        public void onNotify(int requestCode, int responseCode, Intent intent, MeldelixUnityActivity activity);
    };

    /**
     * Does nothing below Android 13. On 13+, it requests POST_NOTIFICATIONS with request code 1
     * when not already granted, and the answer reaches Unity through onRequestPermissionsResult as
     * "1".
     */
    public void showNotificationHardPrompt()
    {
        Log.d(TAG, "showNotificationHardPrompt - is called  with build version "+ Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d(TAG, "showNotificationHardPrompt - called version 13 with post notif permisssion ???");
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Request the missing permission.
                requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
            }
        }
    }
}
