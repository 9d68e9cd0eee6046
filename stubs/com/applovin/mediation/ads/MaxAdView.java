// Stand-in for AppLovin MAX SDK: a banner ad view for an ad unit: a load adds the banner's view and displays it; a tap on it is a click.
package com.applovin.mediation.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdView extends FrameLayout {
    private static final int BANNER_WIDTH = 320;
    private static final int BANNER_HEIGHT = 50;

    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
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

    /** The stand-in loads only when asked: there is no refresh to stop. */
    public void stopAutoRefresh() {
    }

    public void loadAd() {
        String error = AppLovinSdk.loadError(adUnitId);
        AppLovinSdk.post(() -> {
            if (listener == null) {
                return;
            }
            if (error != null) {
                listener.onAdLoadFailed(adUnitId, new MaxError(error));
                return;
            }
            MaxAd ad = new MaxAd(adUnitId, new AppLovinSdkUtils.Size(BANNER_WIDTH, BANNER_HEIGHT));
            removeAllViews();
            View creative = new View(getContext());
            creative.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAdClicked(ad);
                }
            });
            addView(creative, new LayoutParams(BANNER_WIDTH, BANNER_HEIGHT));
            listener.onAdLoaded(ad);
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
        });
    }

    public void destroy() {
        removeAllViews();
        listener = null;
        revenueListener = null;
    }
}
