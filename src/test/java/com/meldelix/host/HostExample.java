package com.meldelix.host;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does Unity's part and no more. Under Robolectric it launches MeldelixUnityActivity as
 * Android launches the game and prints every UnitySendMessage the plug-ins send.
 * -Dhost.launch (optional): a deep-link URI (sent as ACTION_VIEW data) or a notification payload
 * JSON (sent as the extra "payload").
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private static final String LAUNCH_PROPERTY = "host.launch";

    /**
     * Runs this class through JUnit so it can be started as a plain program; each failure's trace
     * goes to stderr.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(HostExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric leaves non-daemon threads behind
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The intent Android starts the game with; the argument decides what it carries. */
    static Intent launchIntent(String argument) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // An argument starting with "{" is a payload and stays on the MAIN intent. Any other
        // non-empty string replaces the intent with a VIEW of that URI. An empty string leaves a
        // bare launcher intent.
        if (argument.startsWith("{")) {
            intent.putExtra(MeldelixUnityActivity.BUNDLE_KEY_PAYLOAD, argument);
        } else if (!argument.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(argument));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
        }
        return intent;
    }

    @Test
    public void launchTheGame() {
        UnityPlayer.MessageListener printer = (gameObject, method, message) ->
                System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
        UnityPlayer.addMessageListener(printer);
        ActivityController<MeldelixUnityActivity> game = Robolectric.buildActivity(
                MeldelixUnityActivity.class, launchIntent(System.getProperty(LAUNCH_PROPERTY, ""))).setup();
        System.out.println("Game started: " + UnityPlayer.currentActivity.getClass().getName());
        System.out.println("Game asks _GetLaunchReason(): " + MeldelixUnityActivity._GetLaunchReason());
        System.out.println("Game asks GetDeepLinksURIString(): " + MeldelixUnityActivity.GetDeepLinksURIString());
        // Lets messages the plug-ins posted during startup reach the printer before teardown.
        shadowOf(getMainLooper()).idle();
        game.pause().stop().destroy();
        // The listener is registered statically on UnityPlayer, so it is removed only after
        // destroy; messages sent during teardown are still printed.
        UnityPlayer.removeMessageListener(printer);
    }
}
