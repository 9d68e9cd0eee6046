// Stand-in for AppLovin MAX SDK: what the interstitial and rewarded ads share. A load answers for the ad unit asked; a show displays the ad
// and pays its revenue; it stays on screen until the viewer (a test) clicks or closes it, having watched it.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

public abstract class FullscreenAd {
    private static FullscreenAd showing;

    final String adUnitId;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;
    private MaxAd shownAd;

    FullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    /** Extra parameters tune the real SDK's loading; the stand-in has nothing they change. */
    public void setExtraParameter(String key, String value) {
    }

    public void setLocalExtraParameter(String key, Object value) {
    }

    public void loadAd() {
        String error = AppLovinSdk.loadError(adUnitId);
        AppLovinSdk.post(() -> {
            if (listener == null) {
                return;
            }
            if (error != null) {
                listener.onAdLoadFailed(adUnitId, new MaxError(error));
            } else {
                loadedAd = new MaxAd(adUnitId, null);
                listener.onAdLoaded(loadedAd);
            }
        });
    }

    void show(Activity activity) {
        final MaxAd ad = loadedAd;
        loadedAd = null;
        AppLovinSdk.post(() -> {
            if (listener == null) {
                return;
            }
            if (ad == null || activity == null) {
                listener.onAdDisplayFailed(ad, new MaxError("ad not ready"));
                return;
            }
            showing = this;
            shownAd = ad;
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
        });
    }

    /** The ad on screen, or null. */
    public static FullscreenAd showing() {
        return showing;
    }

    /** The viewer taps the ad. */
    public void click() {
        AppLovinSdk.post(() -> {
            if (listener != null) {
                listener.onAdClicked(shownAd);
            }
        });
    }

    /** The viewer closes the ad, having watched it. */
    public void close() {
        showing = null;
        AppLovinSdk.post(() -> {
            if (listener != null) {
                onWatched(shownAd);
                listener.onAdHidden(shownAd);
            }
        });
    }

    void onWatched(MaxAd ad) {
    }

    public void destroy() {
        listener = null;
        revenueListener = null;
        loadedAd = null;
    }
}
