// Stand-in for Chartboost Mediation (Helium) SDK: the SDK entry point. Starts with an app id and signature; loads answer from the placement asked:
// only the placements set up for the app (addPlacement, as on the Chartboost dashboard) fill, at their price.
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

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HeliumSdk {

    public interface HeliumSdkListener {
        void didInitialize(Error error);
    }

    private static final String PARTNER = "chartboost";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<HeliumIlrdObserver> ILRD_OBSERVERS = new CopyOnWriteArrayList<>();
    private static final PartnerConsents PARTNER_CONSENTS = new PartnerConsents();
    private static volatile boolean started;
    private static volatile String sessionId;
    private static volatile String userIdentifier;
    private static volatile boolean subjectToGDPR;
    private static volatile boolean userHasGivenConsent;
    private static volatile boolean ccpaConsent;
    private static final Map<String, Double> PLACEMENTS = new ConcurrentHashMap<>();
    private static final Map<String, String> PLACEMENT_TYPES = new ConcurrentHashMap<>();
    private static volatile Set<String> skippedPartners = Collections.emptySet();

    private HeliumSdk() {}

    public static void start(Context context, String appId, String appSignature,
                             HeliumInitializationOptions options, HeliumSdkListener listener) {
        // This stub fails only when the app id or signature is empty; the real SDK also rejects
        // ones that its backend does not know.
        final Error error = TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSignature)
                ? new Error("missing app id or app signature") : null;
        if (error == null) {
            started = true;
            skippedPartners = options.getSkippedPartnerIds();
            sessionId = UUID.randomUUID().toString();
        }
        MAIN.post(() -> listener.didInitialize(error));
    }

    /** Chartboost's own network is the one partner of this stand-in: it starts unless it is skipped. */
    public static void subscribeInitializationResults(PartnerInitializationResultsObserver observer) {
        // The start and end times here are made up, one millisecond apart, where the real SDK
        // reports how long each partner adapter took to start.
        long now = System.currentTimeMillis();
        MAIN.post(() -> {
            try {
                boolean skipped = skippedPartners.contains(PARTNER);
                JSONArray success = skipped ? new JSONArray()
                        : new JSONArray().put(new JSONObject().put("partner", PARTNER).put("start", now).put("end", now + 1));
                observer.onPartnerInitializationResultsReady(new PartnerInitializationResultsData(new JSONObject()
                        .put("session_id", sessionId).put("success", success).put("failure", new JSONArray())
                        .put("in_progress", new JSONArray()).put("skipped", skipped ? new JSONArray().put(PARTNER) : new JSONArray())));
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
        JSONObject ilrd;
        try {
            ilrd = new JSONObject().put("network_name", winningBidInfo.get("partner_id")).put("network_type", "bidding")
                    .put("precision", "exact").put("line_item_id", winningBidInfo.get("line_item_id"))
                    .put("line_item_name", winningBidInfo.get("line_item_name")).put("network_placement_id", placement)
                    .put("ad_revenue", Double.parseDouble(winningBidInfo.get("price")) / 1000).put("currency_type", "USD")
                    .put("placement_type", PLACEMENT_TYPES.get(placement));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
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

    public static String getUserIdentifier() {
        return userIdentifier;
    }

    public static boolean isSubjectToGDPR() {
        return subjectToGDPR;
    }

    public static boolean getUserHasGivenConsent() {
        return userHasGivenConsent;
    }

    public static PartnerConsents getPartnerConsents(Context context) {
        return PARTNER_CONSENTS;
    }

    /** Sets up a placement of the app: its type ("interstitial", "rewarded", "banner"), filled at this price (CPM, USD). */
    public static void addPlacement(String placement, String type, double price) {
        PLACEMENT_TYPES.put(placement, type);
        PLACEMENTS.put(placement, price);
    }

    public static boolean isRewarded(String placement) {
        return "rewarded".equals(PLACEMENT_TYPES.get(placement));
    }

    /** An ad is filled for a placement of the app once the SDK has started; an unknown placement fails. */
    public static void loadFullscreenAdFromJava(Context context, ChartboostMediationAdLoadRequest request,
                                                ChartboostMediationFullscreenAdListener adListener,
                                                ChartboostMediationFullscreenAdLoadListener loadListener) {
        String loadId = UUID.randomUUID().toString();
        ChartboostMediationError error = loadError(request.getPlacementName());
        ChartboostMediationFullscreenAd ad = error == null
                ? new ChartboostMediationFullscreenAd(request, winningBidInfo(request.getPlacementName(), loadId), adListener) : null;
        // A load here answers from the placement table with no auction, where the real SDK runs
        // one across its partners over the network.
        MAIN.post(() -> loadListener.onAdLoaded(new ChartboostMediationFullscreenAdLoadResult(ad, loadId, error)));
    }

    public static ChartboostMediationError loadError(String placement) {
        if (!started) {
            return ChartboostMediationError.CM_LOAD_FAILURE_CHARTBOOST_MEDIATION_NOT_INITIALIZED;
        }
        return placement == null || !PLACEMENTS.containsKey(placement) ? ChartboostMediationError.CM_LOAD_FAILURE_INVALID_PARTNER_PLACEMENT : null;
    }

    public static Map<String, String> winningBidInfo(String placement, String loadId) {
        return Map.of("auction-id", loadId, "partner_id", PARTNER, "line_item_id", placement,
                "line_item_name", placement, "price", String.valueOf(PLACEMENTS.get(placement)));
    }

    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }
}
