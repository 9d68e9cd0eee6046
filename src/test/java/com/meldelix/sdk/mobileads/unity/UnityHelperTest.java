/*
 * Runs the ads session end to end as the game drives it through UnityHelper, against the server
 * helper from AdsSession, which records requests and can fail chosen endpoints. All tests share
 * one MeldelixAdsManager and the callbacks the game has received, so each test depends on what the
 * earlier ones leave behind. Test a starts the session, b and c use it, and d swaps the stored
 * auth session for an expired one. Test e checks SimpleHttpRequest on its own against a throwaway
 * HTTP server. Renaming a test changes the order in which the tests run.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import static com.meldelix.sdk.mobileads.unity.AdsSession.APP_ID;
import static com.meldelix.sdk.mobileads.unity.AdsSession.HELIUM;
import static com.meldelix.sdk.mobileads.unity.AdsSession.fromGameThread;
import static com.meldelix.sdk.mobileads.unity.AdsSession.launchGame;
import static com.meldelix.sdk.mobileads.unity.AdsSession.received;
import static com.meldelix.sdk.mobileads.unity.AdsSession.receivedAny;
import static com.meldelix.sdk.mobileads.unity.AdsSession.server;
import static com.meldelix.sdk.mobileads.unity.AdsSession.waitFor;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.MediatorContext;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * The ads session as the game drives it through UnityHelper, against the ad-server stand-in.
 * MeldelixAdsManager is a process-wide singleton that starts once, so the tests run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnityHelperTest {
    @Test
    public void a_sessionStartsOnlyOnceTheServerAnswers() throws Exception {
        MeldelixUnityActivity activity = launchGame();
        // Device registration is made to fail with an error code and message, so the start has to
        // wait instead of reporting success.
        server.fail("auth/registerDevice", "core.unavailable", "down for maintenance");
        ZadeContext zadeContext = new ZadeContext.ZadeContextBuilder(new UserContext())
                .setMediatorContext(new MediatorContext("helium", HELIUM)).build();
        fromGameThread(() -> UnityHelper.start(activity, zadeContext,
                ZapAnonymousAuthorization.getSharedInstance(APP_ID), APP_ID, 17, new ClientConfigOptions(), "2022.3", "1.0"));
        // Waiting for the first registration attempt and then advancing the main looper by one
        // second gives any retries time to run while the failure is still in force.
        waitFor(() -> server.requests("auth/registerDevice").size() > 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // While registration fails, the session neither starts nor sends OnSessionStartSuccess to
        // the game.
        assertFalse(UnityHelper.isStarted());
        assertFalse(receivedAny("OnSessionStartSuccess"));

        server.clearFailures();
        // With the failures cleared, a later attempt succeeds without the game calling start
        // again.
        assertTrue(waitFor(() -> receivedAny("OnSessionStartSuccess")));
        assertTrue(UnityHelper.isStarted());
        // Exactly one token is issued across the failed and the successful attempts; test d relies
        // on this count of 1 when it expects 2.
        assertEquals(1, server.requests("auth/issueToken").size());
        assertTrue(server.requests("optimize/v3/assignments").size() > 0);
        assertTrue(waitFor(() -> server.requests("adEngine/selectAds").size() > 0));
        // The first ad selection after start asks for the configuration placement.
        assertTrue(server.requests("adEngine/selectAds").get(0).toString().contains("ZAP_MAD_CONFIGURATION"));
    }

    @Test
    public void b_gameReportsEventsAndReadsItsSession() throws Exception {
        UnityHelper.reportEvent("level_complete", System.currentTimeMillis(), "{\"level\": 3}", true);
        // Only the event name is checked in what the server reports.
        assertTrue(waitFor(() -> server.reports().toString().contains("level_complete")));

        UnityHelper.retrieveAuthSession();
        assertTrue(waitFor(() -> receivedAny("OnAuthSessionFetchSuccess")));

        // The network info is read only after mediator initialization has finished, so the
        // assertions see the mediator name and the experiment assignments.
        assertTrue(waitFor(() -> receivedAny("OnMediatorSdkInitializationFinished")));
        JSONObject networkInfo = new JSONObject(UnityHelper.getAdsNetworkInfo());
        assertEquals("helium", networkInfo.getString("Mediator"));
        assertTrue(networkInfo.getString("EosAssignments").contains("zade_amazon:experiment"));

        JSONObject privacy = new JSONObject(UnityHelper.getPrivacyPolicy());
        // With no consent settings made yet, the policy reports the user as not subject to GDPR
        // and CCPA consent as given.
        assertFalse(privacy.getBoolean("isSubjectToGDPR"));
        assertTrue(privacy.getBoolean("ccpaConsent"));

        // Pause and resume are called on the game thread, and isPaused follows each of them.
        fromGameThread(() -> UnityHelper.pause(UnityPlayer.currentActivity));
        assertTrue(UnityHelper.isPaused());
        fromGameThread(() -> UnityHelper.resume(UnityPlayer.currentActivity));
        assertFalse(UnityHelper.isPaused());
    }

    @Test
    public void c_consentSettingsOfTheGameGoWithTheAdRequests() throws Exception {
        // The vendor name is given in mixed case, but the request must carry it lower-cased under
        // custom.cmpVendor.
        UnityHelper.setConsentManagementConfigAttributes("OneTrust", true, false);
        UnityHelper.setShouldCollectConsent(true);
        // Creating and precaching the interstitial triggers a selectAds request, which has to
        // carry the consent attributes set just before.
        fromGameThread(() -> UnityHelper.precacheInterstitialAd(
                UnityHelper.createInterstitialAd(UnityPlayer.currentActivity, "INTERSTITIAL_IMAGE")));
        assertTrue(waitFor(() -> server.requests("adEngine/selectAds").toString().contains("INTERSTITIAL_IMAGE")));
        String request = server.requests("adEngine/selectAds").toString();
        assertTrue(request.contains("\"custom.cmpVendor\":\"onetrust\""));
        assertTrue(request.contains("\"custom.shouldCollectConsent\":true"));
    }

    @Test
    public void d_anExpiredSessionIsRenewedBeforeTheGameGetsIt() throws Exception {
        // The manager's auth handler is reached by reflection through INSTANCE, mAuthManager and
        // mAuthHandler so that its stored session can be replaced.
        Object authHandler = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(MeldelixAdsManager.class, "INSTANCE"), "mAuthManager"), "mAuthHandler");
        // The last argument is an epoch-seconds time 60 seconds in the past, which makes the
        // stored session already expired.
        ReflectionHelpers.setField(authHandler, "mUserSession",
                new AnonymousSession(APP_ID, "1", "expired", System.currentTimeMillis() / 1000 - 60));
        // Counting the callbacks first lets the wait detect a new one, because
        // OnAuthSessionFetchSuccess already arrived in test b.
        int sessions = received("OnAuthSessionFetchSuccess").size();
        UnityHelper.retrieveAuthSession();
        assertTrue(waitFor(() -> received("OnAuthSessionFetchSuccess").size() > sessions));
        List<String> tokens = received("OnAuthSessionFetchSuccess");
        // The newest token given to the game is not the expired one, and the second issueToken
        // request shows that the renewal went to the server.
        assertNotEquals("expired", tokens.get(tokens.size() - 1));
        assertEquals(2, server.requests("auth/issueToken").size());
    }

    @Test
    public void e_aRequestWithoutBodySendsItsHeaders() throws Exception {
        // Port 0 on the loopback address lets the system pick a free port, which is read back
        // through getAddress.
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", exchange -> {
            // The handler echoes the X-Game header back as the body; String.valueOf turns a
            // missing header into the text null, so the assertion fails instead of the handler
            // throwing.
            byte[] body = String.valueOf(exchange.getRequestHeaders().getFirst("X-Game")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        echo.start();
        try {
            // A GET with null arguments and a single header; getting the header value back shows
            // that headers are sent even when no body is written.
            SimpleHttpRequest request = new SimpleHttpRequest("http://127.0.0.1:" + echo.getAddress().getPort() + "/",
                    SimpleHttpRequest.HttpMethod.GET, null, null, Collections.singletonMap("X-Game", "wonkamatch"));
            assertEquals("wonkamatch", request.executeSynchronously().getBodyAsString());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges, and the finally
            // block runs it even when the assertion fails.
            echo.stop(0);
        }
    }
}
