package com.meldelix.messaging.notifications;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether one of the app's activities is in front. It is registered by
 * AndroidPushNotifications.initialize, which the running game calls, so it starts as active.
 */
public class ActivityLifeCycleListener implements Application.ActivityLifecycleCallbacks {

    private boolean appActive = true;

    public boolean isAppActive() {
        return appActive;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        appActive = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        appActive = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
