/*
 * Floods the Unity game object "ANRTest" with UnitySendMessage calls on the main thread.
 * setUpActivity runs a callable on the UI thread through UnityHelper, stores a new instance as the
 * shared helper and starts a repeating spam chain ten seconds later. spamOnMainThread posts to a
 * main-looper Handler every 500 ms, sends 80 messages per run and reposts itself. A chain
 * therefore never stops, and every call adds another concurrent chain.
 */
package com.meldelix.sdk.mobileads.unity.test;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.meldelix.sdk.mobileads.unity.UnityHelper;

import java.util.concurrent.Callable;

public class ANRTestActivity extends UnityPlayerActivity {

  public static final String TAG = "[ZADE] ANRTest";
  private static String UnityGameObjectName = "ANRTest";

  private static ANRTestActivity sSharedHelper;
  /**
   * Bound to the main looper, so every posted runnable runs on the main thread whichever thread
   * posts it.
   */
  private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());



  /**
   * Returns null until setUpActivity's callable has run, only logging a debug hint in that case.
   */
  public static Activity getSharedHelper() {
    if (sSharedHelper == null) {
      Log.d(TAG, "You need to call setUpActivity first else this activity will have the " +
          "wrong UI thread " + Thread.currentThread());
    }
    return sSharedHelper;
  }

  public static void setUpActivity(Activity activity) {
    UnityHelper.waitForRunOnUiThread(activity, new Callable<Object>() {
      @Override public Object call() {
        Log.d(TAG, "Setting up ANRTestActivity activity on thread=" + Thread.currentThread());
        sSharedHelper = new ANRTestActivity();

        // delay and spam
        mainThreadHandler.postDelayed(new Runnable() {
          @Override public void run() {
            spamOnMainThread("continuous");
          }
        }, 10 * 1000);

        return null;
      }
    });
  }



  public static void spamOnMainThread(final String id) {
    mainThreadHandler.postDelayed(new Runnable() {
      @Override public void run() {
        int count = 80;
        for (int i = 0; i < count; i++) {
          UnityPlayer.UnitySendMessage(UnityGameObjectName, "ReceiveMessageFromNative",
              "Spammer " + id);
        }
        spamOnMainThread(id);
      }
    }, 500);
  }

  /**
   * The first message is sent directly on the calling thread; then a new chain tagged with
   * callCount starts on the main thread.
   */
  public static void startSendUnityMessage(final int callCount) {
    Log.d(TAG, "Doing send message without waiting on ui thread currentThread=" + Thread
        .currentThread() + " callCount=" + callCount);
    UnityPlayer.UnitySendMessage(UnityGameObjectName, "ReceiveMessageFromNative", "No wait " + callCount);

    spamOnMainThread("startSendUnityMessage" + callCount);
  }

}
