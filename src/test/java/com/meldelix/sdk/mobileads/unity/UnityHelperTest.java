package com.meldelix.sdk.mobileads.unity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The ads session as the game drives it through UnityHelper, against the ad-server stand-in.
 * MeldelixAdsManager is a process-wide singleton that starts once, so the tests run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnityHelperTest {
    private static final String APP_ID = "5003";
    private static AdServer server;
    private static final List<String> messages = new CopyOnWriteArrayList<>();

    /** Calls like the game's own thread: UnityHelper blocks it until the UI thread ran the work. */
    private static void fromGameThread(Runnable call) throws InterruptedException {
        Thread game = new Thread(call);
        game.start();
        while (game.isAlive()) {
            shadowOf(getMainLooper()).idle();
            game.join(10);
        }
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    private static boolean received(String method) {
        for (String message : messages) {
            if (message.startsWith("MeldelixMobileAdsObject/" + method + "/")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_sessionStartsOnlyOnceTheServerAnswers() throws Exception {
        server = new AdServer();
        ApiCall.setDefaultURL(server.start());
        UnityPlayer.addMessageListener((object, method, message) -> messages.add(object + "/" + method + "/" + message));
        server.fail("auth/registerDevice", "core.unavailable", "down for maintenance");
        MeldelixUnityActivity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();

        ZadeContext zadeContext = new ZadeContext.ZadeContextBuilder(new UserContext()).setMediatorContext(new MediatorContext(
                "helium", "{\"helium\": \"{\\\"app_id\\\": \\\"wonka\\\", \\\"app_signature\\\": \\\"sig\\\"}\"}")).build();
        fromGameThread(() -> UnityHelper.start(activity, zadeContext,
                ZapAnonymousAuthorization.getSharedInstance(APP_ID), APP_ID, 17, new ClientConfigOptions(), "2022.3", "1.0"));
        waitFor(() -> server.requests("auth/registerDevice").size() > 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(UnityHelper.isStarted());
        assertFalse(received("OnSessionStartSuccess"));

        server.clearFailures();
        assertTrue(waitFor(() -> received("OnSessionStartSuccess")));
        assertTrue(UnityHelper.isStarted());
        assertEquals(1, server.requests("auth/issueToken").size());
        assertTrue(server.requests("optimize/v3/assignments").size() > 0);
        assertTrue(waitFor(() -> server.requests("adEngine/selectAds").size() > 0));
        assertTrue(server.requests("adEngine/selectAds").get(0).toString().contains("ZAP_MAD_CONFIGURATION"));
    }

    @Test
    public void b_gameReportsEventsAndReadsItsSession() throws Exception {
        UnityHelper.reportEvent("level_complete", System.currentTimeMillis(), "{\"level\": 3}", true);
        assertTrue(waitFor(() -> server.reports().toString().contains("level_complete")));

        UnityHelper.retrieveAuthSession();
        assertTrue(waitFor(() -> received("OnAuthSessionFetchSuccess")));

        assertTrue(waitFor(() -> received("OnMediatorSdkInitializationFinished")));
        JSONObject networkInfo = new JSONObject(UnityHelper.getAdsNetworkInfo());
        assertEquals("helium", networkInfo.getString("Mediator"));
        assertTrue(networkInfo.getString("EosAssignments").contains("zade_amazon:experiment"));

        JSONObject privacy = new JSONObject(UnityHelper.getPrivacyPolicy());
        assertFalse(privacy.getBoolean("isSubjectToGDPR"));
        assertTrue(privacy.getBoolean("ccpaConsent"));

        fromGameThread(() -> UnityHelper.pause(UnityPlayer.currentActivity));
        assertTrue(UnityHelper.isPaused());
        fromGameThread(() -> UnityHelper.resume(UnityPlayer.currentActivity));
        assertFalse(UnityHelper.isPaused());
    }

    @Test
    public void c_consentSettingsOfTheGameGoWithTheAdRequests() throws Exception {
        UnityHelper.setConsentManagementConfigAttributes("OneTrust", true, false);
        UnityHelper.setShouldCollectConsent(true);
        fromGameThread(() -> UnityHelper.precacheInterstitialAd(
                UnityHelper.createInterstitialAd(UnityPlayer.currentActivity, "INTERSTITIAL_IMAGE")));
        assertTrue(waitFor(() -> server.requests("adEngine/selectAds").toString().contains("INTERSTITIAL_IMAGE")));
        String request = server.requests("adEngine/selectAds").toString();
        assertTrue(request.contains("\"custom.cmpVendor\":\"onetrust\""));
        assertTrue(request.contains("\"custom.shouldCollectConsent\":true"));
    }
}
