// Stand-in for Chartboost Mediation (Helium) SDK: a loaded fullscreen ad. Shown once: it is displayed and records its impression,
// then stays on screen until the viewer (a test) clicks or closes it; a rewarded placement rewards the viewer on close.
package com.chartboost.heliumsdk.ad;

import android.app.Activity;
import android.content.Context;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.domain.ChartboostMediationError;

import java.util.Map;

public class ChartboostMediationFullscreenAd {
    private static ChartboostMediationFullscreenAd showing;

    private final ChartboostMediationAdLoadRequest request;
    private final Map<String, String> winningBidInfo;
    private final ChartboostMediationFullscreenAdListener listener;
    private String customData;
    private boolean valid = true;

    public ChartboostMediationFullscreenAd(ChartboostMediationAdLoadRequest request, Map<String, String> winningBidInfo,
                                           ChartboostMediationFullscreenAdListener listener) {
        this.request = request;
        this.winningBidInfo = winningBidInfo;
        this.listener = listener;
    }

    /** The ad on screen, or null. */
    public static ChartboostMediationFullscreenAd showing() {
        return showing;
    }

    public Map<String, String> getWinningBidInfo() {
        return winningBidInfo;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public void showFullscreenAdFromJava(Context context, ChartboostMediationFullscreenAdShowListener showListener) {
        final ChartboostMediationError error = !valid ? ChartboostMediationError.CM_SHOW_FAILURE_AD_NOT_READY
                : !(context instanceof Activity) ? ChartboostMediationError.CM_SHOW_FAILURE_ACTIVITY_NOT_FOUND : null;
        valid = false;
        if (error == null) {
            showing = this;
        }
        HeliumSdk.post(() -> {
            showListener.onAdShown(new ChartboostMediationAdShowResult(error));
            if (error == null) {
                listener.onAdImpressionRecorded(this);
                HeliumSdk.postIlrd(request.getPlacementName(), winningBidInfo);
            }
        });
    }

    /** The viewer taps the ad. */
    public void click() {
        HeliumSdk.post(() -> listener.onAdClicked(this));
    }

    /** The viewer closes the ad (having watched it). */
    public void close() {
        showing = null;
        HeliumSdk.post(() -> {
            if (HeliumSdk.isRewarded(request.getPlacementName())) {
                listener.onAdRewarded(this);
            }
            listener.onAdClosed(this, null);
        });
    }

    public void invalidate() {
        valid = false;
    }
}
