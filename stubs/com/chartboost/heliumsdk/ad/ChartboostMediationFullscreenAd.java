// Stand-in for Chartboost Mediation (Helium) SDK: a loaded fullscreen ad. Shown once: it is displayed, records its impression and is closed.
package com.chartboost.heliumsdk.ad;

import android.app.Activity;
import android.content.Context;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.domain.ChartboostMediationError;

import java.util.Map;

public class ChartboostMediationFullscreenAd {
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
        HeliumSdk.post(() -> {
            showListener.onAdShown(new ChartboostMediationAdShowResult(error));
            if (error == null) {
                listener.onAdImpressionRecorded(this);
                listener.onAdClosed(this, null);
            }
        });
        if (error == null) {
            HeliumSdk.postIlrd(request.getPlacementName(), winningBidInfo);
        }
    }

    public void invalidate() {
        valid = false;
    }
}
