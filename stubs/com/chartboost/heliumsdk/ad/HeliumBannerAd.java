// Stand-in for Chartboost Mediation (Helium) SDK: a banner ad view. A load for a placement caches a banner of the requested size and adds its view;
// a tap on that view is a click.
package com.chartboost.heliumsdk.ad;

import android.content.Context;
import android.util.Size;
import android.view.View;
import android.widget.FrameLayout;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;
import com.chartboost.heliumsdk.domain.ChartboostMediationError;
import com.chartboost.heliumsdk.domain.Keywords;

import java.util.Map;
import java.util.UUID;

public class HeliumBannerAd extends FrameLayout {

    public static final class HeliumBannerSize {
        public static final HeliumBannerSize STANDARD = new HeliumBannerSize(320, 50, false);
        public static final HeliumBannerSize MEDIUM = new HeliumBannerSize(300, 250, false);
        public static final HeliumBannerSize LEADERBOARD = new HeliumBannerSize(728, 90, false);

        private final int width;
        private final int height;
        private final boolean adaptive;

        private HeliumBannerSize(int width, int height, boolean adaptive) {
            this.width = width;
            this.height = height;
            this.adaptive = adaptive;
        }

        public static HeliumBannerSize bannerSize(int width, int height) {
            return new HeliumBannerSize(width, height, true);
        }

        public boolean isAdaptive() {
            return adaptive;
        }
    }

    private final Keywords keywords = new Keywords();
    private HeliumBannerAdListener listener;
    private Size creativeSize;

    public HeliumBannerAd(Context context) {
        super(context);
    }

    public void setHeliumBannerAdListener(HeliumBannerAdListener listener) {
        this.listener = listener;
    }

    public Keywords getKeywords() {
        return keywords;
    }

    public void load(String placementName, HeliumBannerSize size) {
        String loadId = UUID.randomUUID().toString();
        ChartboostMediationError error = HeliumSdk.loadError(placementName);
        Map<String, String> bid = error == null ? HeliumSdk.winningBidInfo(placementName, loadId) : null;
        HeliumSdk.post(() -> {
            if (listener == null) {
                return;
            }
            if (error != null) {
                listener.onAdCached(placementName, loadId, null, new ChartboostMediationAdException(error), null);
                return;
            }
            // Here the creative is an empty View, and the load at once reports the cache, the
            // added view, the impression and the revenue data, where the SDK fetches an ad from
            // its partners.
            creativeSize = new Size(size.width, size.height);
            View creative = new View(getContext());
            creative.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAdClicked(placementName);
                }
            });
            addView(creative, new LayoutParams(size.width, size.height));
            listener.onAdCached(placementName, loadId, bid, null, creativeSize);
            listener.onAdViewAdded(placementName, creative);
            listener.onAdImpressionRecorded(placementName);
            HeliumSdk.postIlrd(placementName, bid);
        });
    }

    public Size getCreativeSizeDips() {
        return creativeSize;
    }

    public void clearAd() {
        removeAllViews();
        creativeSize = null;
    }

    public void destroy() {
        clearAd();
        listener = null;
    }
}
