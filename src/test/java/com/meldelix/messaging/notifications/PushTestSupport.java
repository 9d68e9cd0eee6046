/*
 * Records what the code sends to the game, runs started services as Android would, and serves a
 * PNG over local HTTP for the notification tests. onMessage stores each call in arrival order, and
 * last scans that record backwards to parse the newest JSON sent to one game object.
 * runStartedService takes the next started service's intent, builds and starts that service, then
 * uses waitFor until the service stops itself. waitFor polls a condition while draining the main
 * looper, which is where work from other threads gets delivered. serveImage must come before stop,
 * which otherwise does nothing, and imageRequests counts the requests the server answers.
 */
package com.meldelix.messaging.notifications;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** What the push tests share: the game's messages, the started services, a local image server. */
public class PushTestSupport implements UnityPlayer.MessageListener {

    /**
     * Each entry is {gameObject, method, message}; the copy-on-write list allows appends and
     * iteration on different threads without locking.
     */
    public final List<String[]> messages = new CopyOnWriteArrayList<>();
    /**
     * Incremented by the server's handler for a request to any path, so tests can check whether
     * the image was fetched.
     */
    public final AtomicInteger imageRequests = new AtomicInteger();
    private HttpServer server;

    @Override
    public void onMessage(String gameObject, String method, String message) {
        messages.add(new String[] {gameObject, method, message});
    }

    /** The last message sent to gameObject (JSON), or null. */
    public JSONObject last(String gameObject) throws Exception {
        // Newest first, so the latest message wins; the third element must be a JSON object or the
        // parse throws.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i)[0].equals(gameObject)) {
                return new JSONObject(messages.get(i)[2]);
            }
        }
        return null;
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the service that the code last started, as Android would, until it has stopped itself. */
    @SuppressWarnings("unchecked")
    public static void runStartedService() throws Exception {
        // Runs pending main-looper work first, so that a service start issued from it is recorded
        // before the lookup.
        shadowOf(getMainLooper()).idle();
        // If nothing was started, the intent is null and the next line throws a
        // NullPointerException.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Creates the service, then delivers one start command with flags 0 and start id 1.
        ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // Passes once the service has called stopSelf; otherwise waitFor fails the test after
        // about five seconds.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    /** Idles the main looper until the condition holds (work of other threads posts to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep plus an idle, about five seconds in all.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
        // One more idle delivers whatever the step that satisfied the condition has posted.
        shadowOf(getMainLooper()).idle();
    }

    /** Serves a small PNG at the returned URL from 127.0.0.1. */
    public String serveImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 4x4 ARGB image, encoded once, so every request gets the same bytes.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            imageRequests.incrementAndGet();
            // Sends the exact body length, so the client knows where the image ends.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        // The root context answers every path, so /media.png is only the name the client asks for.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/media.png";
    }

    public void stop() {
        // Nothing to stop when serveImage was never called.
        if (server != null) {
            // A delay of 0 closes the server without waiting for exchanges in progress.
            server.stop(0);
        }
    }
}
