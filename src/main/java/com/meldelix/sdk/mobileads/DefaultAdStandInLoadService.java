package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDBridge;
import com.meldelix.sdk.mobileads.mraid.MRAIDContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;
import com.meldelix.sdk.mobileads.mraid.MRAIDSupportedFeatures;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultAdStandInLoadService implements AdStandInLoadService {

    private static final String LOG_TAG = "DefaultAdStandInLoadService";

    /**
     * Set only by start. onLoaded and onFailedToLoad log against it, so it stays null if loadAd is
     * called without start.
     */
    private Context mContext;

    private AdConfiguration mConfiguration;

    private MRAIDWebView mMRAIDWebView;

    private MRAIDContent mMRAIDContent;

    public DefaultAdStandInLoadService(final AdConfiguration configuration) {
        mConfiguration = configuration;
    }

    @Override
    public void start(final Context context, final AdsDelegate delegate, final ClientConfigOptions clientConfigOptions) {
        mContext = context;
        // Logging and the memory log are switched on unconditionally, so the AdLog.m calls in this
        // class are recorded.
        AdLog.setEnabled(true);
        AdLog.setMemoryLogEnabled(true);
        AdLog.m(LOG_TAG, "Before loading in MRAID Stand-In Ad", context);
        // The delegate and client options are not used; the load needs only the context.
        loadAd(context);
    }

    @Override
    public void pause() {
        // Nothing to do for a MRAIDWebView
    }

    @Override
    public void resume() {
        // Nothing to do for a MRAIDWebView
    }

    @Override
    public void destroy() {
        // The null check covers destroy before any load, or after a load that stopped while
        // building the JSON.
        if (mMRAIDWebView != null) {
            mMRAIDWebView.destroy();
        }
        mMRAIDWebView = null;
        mConfiguration = null;
    }

    @Override
    public void setAdsDelegate(final AdsDelegate delegate) {
        // No-Op
    }

    @Override
    public void loadAd(final Context context) {
        AdLog.d(LOG_TAG, "Starting loadAd of Stand-In Ad");

        String mraidData = mConfiguration.getStandInPayload();
        String payloadType = mConfiguration.getStandInPayloadType();

        // AdContent is built from a JSON object, so the payload and its type are put under the
        // keys payload and payloadType before construction.
        JSONObject adJson = new JSONObject();
        AdContent adContent;

        try {
            adJson.put("payload", mraidData);
            adJson.put("payloadType", payloadType);

            adContent = new AdContent(adJson);
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Unable to create development mode ad content, "
                    + e.getLocalizedMessage());
            return;
        }

        mMRAIDContent = MRAIDContent.createFromAdContent(adContent, context);

        // The delegate is given the service itself so its load callbacks can reach onLoaded and
        // onFailedToLoad.
        MRAIDDelegate mraidDelegate = new StandInMRAIDDelegate(context, this);

        mMRAIDWebView = new MRAIDWebView(context, mraidDelegate, false);
        mMRAIDWebView.setPlacementType(MRAIDWebView.PlacementType.Interstitial);
        // The outcome of the load is reported through the delegate's onLoaded or onFailedToLoad.
        mMRAIDWebView.loadMRAIDContent(mMRAIDContent);
    }

    public void onLoaded() {
        AdLog.m(LOG_TAG, "Loaded MRAIDWebView successfully", mContext);
    }

    public void onFailedToLoad() {
        AdLog.m(LOG_TAG, "Failed to load MRAIDWebView.", mContext);
    }

    private class StandInMRAIDDelegate implements MRAIDDelegate {

        /**
         * This is the context passed to loadAd, separate from the outer service's context field,
         * and it is used to build supported features.
         */
        private Context mContext;
        private DefaultAdStandInLoadService mService;

        StandInMRAIDDelegate(final Context context, final DefaultAdStandInLoadService service) {
            mContext = context;
            mService = service;
        }

        @Override
        public void onFailedToLoad(final MRAIDWebView mraidWebView) {
            AdLog.e(LOG_TAG, "Failed to load Stand-In MRAIDWebView.");
            mService.onFailedToLoad();
        }

        @Override
        public MRAIDSupportedFeatures getSupportedFeatures(final MRAIDWebView mraidWebView) {

            // A new feature set is created on each call from the context given to loadAd.
            return new MRAIDSupportedFeatures(mContext);
        }

        /**
         * This and the other MRAID actions below are declined: methods with no result do nothing,
         * and those returning boolean return false.
         */
        @Override
        public void close(final MRAIDWebView mraidWebView) {

        }

        @Override
        public void collapse(final MRAIDWebView mraidWebView) {

        }

        @Override
        public void credit(final MRAIDWebView mraidWebView,
                           final String payload, final String signature) {

        }

        @Override
        public boolean expand(final MRAIDWebView mraidWebView) {
            return false;
        }

        @Override
        public void hideView(final MRAIDWebView mraidWebView, final View view) {

        }

        @Override
        public void onLoaded(final MRAIDWebView mraidWebView) {
            AdLog.d(LOG_TAG, "Loaded Stand-In MRAIDWebView succesfully.");
            mService.onLoaded();
        }

        @Override
        public void openMRAID(final MRAIDWebView mraidWebView, final String url) {

        }

        @Override
        public void openURL(final MRAIDWebView mraidWebView, final String url) {

        }

        @Override
        public boolean playVideo(final MRAIDWebView mraidWebView, final String videoUrl,
                                 final PlayVideoCallback playVideoCallback) {
            return false;
        }

        @Override
        public void proceed(final MRAIDWebView mraidWebView) {

        }

        @Override
        public void report(final MRAIDWebView mraidWebView,
                           final String reportType, final JSONObject jsonObject) {

        }

        @Override
        public void reportAdConsent(final JSONObject jsonObject) {

        }

        @Override
        public boolean resize(final MRAIDWebView mraidWebView,
                              final JSONObject jsonObject, final MRAIDBridge mraidBridge) {
            return false;
        }

        @Override
        public boolean showFacebookRequestDialog(final Map<String, String> map,
                                                 final FacebookRequestDialogCallback facebookRequestDialogCallback) {
            return false;
        }

        @Override
        public boolean showFullscreenAd(final MRAIDWebView mraidWebView) {
            return false;
        }

        @Override
        public boolean showView(final MRAIDWebView mraidWebView, final View view) {
            return false;
        }

        @Override
        public void toast(final MRAIDWebView mraidWebView, final String message, final int duration) {

        }

        @Override
        public void useCustomClose(final MRAIDWebView mraidWebView, final boolean useCustomClose) {

        }
    }
}
