// Stand-in for Chartboost Mediation (Helium) SDK: the SDK entry point. Starts with an app id and signature; loads answer from the placement asked.
package com.chartboost.heliumsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.chartboost.heliumsdk.ad.ChartboostMediationAdLoadRequest;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAd;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAdListener;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAdLoadListener;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAdLoadResult;
import com.chartboost.heliumsdk.domain.ChartboostMediationError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HeliumSdk {

    public interface HeliumSdkListener {
        void didInitialize(Error error);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<HeliumIlrdObserver> ILRD_OBSERVERS = new CopyOnWriteArrayList<>();
    private static final PartnerConsents PARTNER_CONSENTS = new PartnerConsents();
    private static volatile boolean started;
    private static volatile String sessionId;
    private static volatile String userIdentifier;
    private static volatile boolean subjectToGDPR;
    private static volatile boolean userHasGivenConsent;
    private static volatile boolean ccpaConsent;

    private HeliumSdk() {}

    public static void start(Context context, String appId, String appSignature,
                             HeliumInitializationOptions options, HeliumSdkListener listener) {
        final Error error = TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSignature)
                ? new Error("missing app id or app signature") : null;
        if (error == null) {
            started = true;
            sessionId = UUID.randomUUID().toString();
        }
        MAIN.post(() -> listener.didInitialize(error));
    }

    /** No partner SDK is part of this stand-in: every partner is skipped. */
    public static void subscribeInitializationResults(PartnerInitializationResultsObserver observer) {
        MAIN.post(() -> {
            try {
                observer.onPartnerInitializationResultsReady(new PartnerInitializationResultsData(new JSONObject()
                        .put("session_id", sessionId).put("success", new JSONArray()).put("failure", new JSONArray())
                        .put("in_progress", new JSONArray()).put("skipped", new JSONArray())));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static void subscribeIlrd(HeliumIlrdObserver observer) {
        ILRD_OBSERVERS.add(observer);
    }

    /** Sends the impression-level revenue data of an ad shown for a placement to the ILRD observers. */
    public static void postIlrd(String placement, Map<String, String> winningBidInfo) {
        JSONObject ilrd = new JSONObject(winningBidInfo);
        MAIN.post(() -> {
            for (HeliumIlrdObserver observer : ILRD_OBSERVERS) {
                observer.onImpression(new HeliumImpressionData(placement, ilrd));
            }
        });
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setSubjectToGDPR(boolean value) {
        subjectToGDPR = value;
    }

    public static void setUserHasGivenConsent(boolean value) {
        userHasGivenConsent = value;
    }

    public static void setCCPAConsent(boolean value) {
        ccpaConsent = value;
    }

    public static PartnerConsents getPartnerConsents(Context context) {
        return PARTNER_CONSENTS;
    }

    /** An ad is filled for any placement once the SDK has started; an empty placement is unknown and fails. */
    public static void loadFullscreenAdFromJava(Context context, ChartboostMediationAdLoadRequest request,
                                                ChartboostMediationFullscreenAdListener adListener,
                                                ChartboostMediationFullscreenAdLoadListener loadListener) {
        String loadId = UUID.randomUUID().toString();
        ChartboostMediationError error = loadError(request.getPlacementName());
        ChartboostMediationFullscreenAd ad = error == null
                ? new ChartboostMediationFullscreenAd(request, winningBidInfo(request.getPlacementName(), loadId), adListener) : null;
        MAIN.post(() -> loadListener.onAdLoaded(new ChartboostMediationFullscreenAdLoadResult(ad, loadId, error)));
    }

    public static ChartboostMediationError loadError(String placement) {
        if (!started) {
            return ChartboostMediationError.CM_LOAD_FAILURE_CHARTBOOST_MEDIATION_NOT_INITIALIZED;
        }
        return TextUtils.isEmpty(placement) ? ChartboostMediationError.CM_LOAD_FAILURE_INVALID_PARTNER_PLACEMENT : null;
    }

    public static Map<String, String> winningBidInfo(String placement, String loadId) {
        return Map.of("auction-id", loadId, "partner_id", "chartboost", "line_item_id", placement,
                "line_item_name", placement, "price", "0.0");
    }

    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }
}
