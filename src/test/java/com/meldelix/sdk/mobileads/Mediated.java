package com.meldelix.sdk.mobileads;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.unity.AdsSession;
import com.meldelix.sdk.mobileads.unity.UnityHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** For the mediation tests: a call from the game's thread that returns what it made, and a view of the SDK inside another. */
public final class Mediated {
    private Mediated() {
    }

    public static <T> T fromGame(Callable<T> call) throws InterruptedException {
        // A one-element array, because the lambda can only capture effectively final locals.
        // Reading it after fromGameThread returns assumes the call has run by then.
        Object[] made = new Object[1];
        AdsSession.fromGameThread(() -> {
            try {
                made[0] = call.call();
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
        });
        @SuppressWarnings("unchecked") T result = (T) made[0];
        return result;
    }

    /**
     * The server's reports once a commerce event of the game has sent the batch (the uploader's own 30 s timer runs on a
     * clock that Robolectric resets between tests; an upload that fails is sent again with the next event).
     */
    public static String serverReports() throws InterruptedException {
        // The unique name makes sure a report left over from an earlier send cannot match.
        String event = "purchase_" + System.nanoTime();
        // Up to 5 sends, each waited on for up to 100 × 10 ms (about 1 s), because a failed upload
        // goes out only with the next event.
        for (int i = 0; i < 5 && !AdsSession.server.reports().toString().contains(event); i++) {
            UnityHelper.reportEvent(event, System.currentTimeMillis(), "{}", true);
            for (int j = 0; j < 100 && !AdsSession.server.reports().toString().contains(event); j++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        return AdsSession.server.reports().toString();
    }

    /**
     * Lets calls in flight land before a test ends: Robolectric clears the main looper between tests, and a server answer
     * lost there would leave the SDK waiting for it (e.g. the event uploader).
     */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor calls = ServiceThreadPoolExecutor.getSharedThreadPool();
        // Always at least 5 rounds, so answers posted just after the pool empties still land; then
        // it waits while the pool has active or queued work, up to 500 rounds (about 5 s).
        for (int i = 0; i < 500 && (i < 5 || calls.getActiveCount() > 0 || !calls.getQueue().isEmpty()); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Depth-first; returns the view itself if it matches, otherwise the first match among its
     * descendants, or null.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
