package com.meldelix.sdk.mobileads.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

/** The device's part in the ad tests: the pages the creatives load, the activities the ads start. */
final class Ads {
    private Ads() {
    }

    /** The view of the creative that the ad's controller loads (null until it has one), the queued one first. */
    static View content(Object ad) {
        // An ad with a controller keeps its creative there. The recursion reads the same fields
        // from the controller.
        Object controller = field(ad, "mController");
        if (controller != null) {
            return content(controller);
        }
        Object adapter = field(ad, "mQueuedCreativeAdapter");
        adapter = adapter != null ? adapter : field(ad, "mCreativeAdapter");
        return adapter == null ? null : ((CreativeAdapter) adapter).getContent();
    }

    /** The interstitial controller that the SDK keeps for the slot (shared by its surfacing points). */
    static Object fullScreenAd(String slot) {
        // Reached by reflection through class and method names given as strings. A rename in the
        // SDK breaks this only at run time.
        return ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(Ads.class.getClassLoader(),
                "com.meldelix.sdk.mobileads.InterstitialController"), "getFullScreenAd", ReflectionHelpers.ClassParameter.from(String.class, slot));
    }

    /**
     * Looks in the object's class, then in each superclass, and takes the nearest one that
     * declares the name. Returns null when none does, and content() reads that as no creative.
     */
    private static Object field(Object object, String name) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // up to the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /** Plays the browser: the page in the web view finished loading (Robolectric loads no page). */
    static WebView pageLoads(View view) {
        WebView page = (WebView) view;
        // Fails with a NullPointerException if the code has not set a web view client yet, which
        // is why callers wait for content first.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        return page;
    }

    /** The page follows a link, as a tap on it would. */
    static boolean tap(WebView page, String url) {
        // True means the client took over the link instead of letting the web view load it.
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /** The next activity that the code started from the game's activity (whose test environment may be an earlier one). */
    static Intent nextStarted() {
        // Each call removes the intent it returns from the queue. A second call gives the next
        // started activity, or null.
        ShadowInstrumentation instrumentation = Shadow.extract(ReflectionHelpers.getField(UnityPlayer.currentActivity, "mInstrumentation"));
        return ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivity");
    }

    /** Launches the activity that the code started, as Android would. */
    static ActivityController<? extends Activity> started() throws ClassNotFoundException {
        Intent intent = nextStarted();
        // Throws if nothing was started, because getComponent is read off a null intent.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, as a launch would.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Robolectric plays no video: the one at url lasts a second. */
    static void video(String url) {
        // A MediaInfo of 1000 ms duration with a 0 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The display gives the shown video view its surface (Robolectric's surface holder has none). */
    static void surfaceAppears(View view) {
        Surface surface = new Surface(new SurfaceTexture(0));
        // Answers getSurface with the surface and every other call with false, 0 or null by return
        // type. A method returning another primitive type would fail on unboxing null.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface") ? surface
                        : method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null);
        // Only the callbacks the video view registered on its fake holder are told.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The activity closed itself: Android ends it. */
    static void ends(ActivityController<? extends Activity> container) {
        // Only an activity that is finishing is torn down. One that did not finish stays resumed.
        if (container.get().isFinishing()) {
            container.pause().stop().destroy();
        }
    }
}
