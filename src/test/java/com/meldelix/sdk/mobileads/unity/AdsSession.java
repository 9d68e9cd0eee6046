package com.meldelix.sdk.mobileads.unity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.adserver.AdServer;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.MediatorContext;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The game's side of an ads session in tests: the ad-server stand-in, the game's thread, and what the
 * game received through UnitySendMessage ("GameObject/method/message"). Each test class runs in a JVM of
 * its own (MeldelixAdsManager starts once per process).
 */
public final class AdsSession {
    public static final String APP_ID = "5003";
    /**
     * The mediator config as the game passes it: a JSON object whose value is itself a JSON
     * string, hence the double escaping.
     */
    public static final String HELIUM = "{\"helium\": \"{\\\"app_id\\\": \\\"wonka\\\", \\\"app_signature\\\": \\\"sig\\\"}\"}";
    /**
     * Copy-on-write, so tests can iterate while messages are still being added.
     */
    public static final List<String> messages = new CopyOnWriteArrayList<>();
    public static AdServer server;
    public static MeldelixUnityActivity activity;

    private AdsSession() {
    }

    /** Starts the ad server, launches the game and listens to what it receives. */
    public static MeldelixUnityActivity launchGame() throws java.io.IOException {
        // Only the first call in a JVM builds the server, the listener and the activity. Later
        // calls return that same activity, and messages from earlier tests stay in the list.
        if (server == null) {
            server = new AdServer();
            // Set before the activity launches, so every API call goes to this server.
            ApiCall.setDefaultURL(server.start());
            UnityPlayer.addMessageListener((object, method, message) -> messages.add(object + "/" + method + "/" + message));
            activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        }
        return activity;
    }

    /** Launches the game and starts the ads session as the game does, with the given mediator. */
    public static void start(String mediatorType, String mediatorJson) throws Exception {
        launchGame();
        ZadeContext zadeContext = new ZadeContext.ZadeContextBuilder(new UserContext())
                .setMediatorContext(new MediatorContext(mediatorType, mediatorJson)).build();
        fromGameThread(() -> UnityHelper.start(activity, zadeContext,
                ZapAnonymousAuthorization.getSharedInstance(APP_ID), APP_ID, 17, new ClientConfigOptions(), "2022.3", "1.0"));
        // Looks through every message so far. A second start in the same JVM would pass on the
        // first one's message.
        assertTrue(waitFor(() -> receivedAny("OnSessionStartSuccess")));
    }

    /** Calls like the game's own thread: UnityHelper blocks it until the UI thread ran the work. */
    public static void fromGameThread(Runnable call) throws InterruptedException {
        // The game thread waits on the UI thread, so the main looper is idled from here between
        // join(10) rounds. A call that never returns hangs the test.
        Thread game = new Thread(call);
        game.start();
        while (game.isAlive()) {
            shadowOf(getMainLooper()).idle();
            game.join(10);
        }
    }

    /** UnityHelper gives the UI thread 300 ms to make a banner or DAP view, else answers null (a first one under Robolectric may take longer): asks again. */
    public static <T> T made(Supplier<T> call) {
        T made = null;
        // At most 5 attempts. A call still null after that returns null.
        for (int i = 0; made == null && i < 5; i++) {
            made = call.get();
        }
        return made;
    }

    /** Lets the main looper and the clock run until the condition holds (about 50 s of fake time at most). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round idles 100 ms of fake time and sleeps 10 ms of real time. 500 rounds give 50 s
        // of fake time and at least 5 s of real time. The condition is checked once more after the
        // loop.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** The messages the game's ads object received through the method, oldest first. */
    public static List<String> received(String method) {
        List<String> found = new ArrayList<>();
        // The trailing slash keeps "OnDidTrackImpression" from also matching
        // "OnDidTrackImpressionData".
        String prefix = "MeldelixMobileAdsObject/" + method + "/";
        for (String message : messages) {
            if (message.startsWith(prefix)) {
                found.add(message.substring(prefix.length()));
            }
        }
        return found;
    }

    public static boolean receivedAny(String method) {
        return !received(method).isEmpty();
    }
}
