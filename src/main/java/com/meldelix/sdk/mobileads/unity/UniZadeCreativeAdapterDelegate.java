/*
 * Relays callbacks from a single CreativeAdapter to Unity by turning each event into a named
 * message sent through UniZadeUnityHelper.sendMessageInBackground, with a JSON payload tagged with
 * the adapter's hashCode. SetHandle picks the adapter, and load, load-failure, close-request and
 * click events from any other adapter are dropped. Resize, collapse, credit and close-delay events
 * carry no adapter argument, so they are always forwarded with the stored handle. It also opens
 * URLs in a browser through the given context, reports full volume, and keeps a close-allowed flag
 * that isCloseAllowedUpdate sets.
 */
package com.meldelix.sdk.mobileads.unity;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.util.IntentHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UniZadeCreativeAdapterDelegate implements CreativeAdapterDelegate, UniZadeUnityNativeInterface {
    private static final String TAG = "UniZadeCreativeAdapterDelegate";

    /**
     * Given at construction and used only to launch the browser in openURL.
     */
    private Context mActivityContext;

    /**
     * Starts false; only isCloseAllowedUpdate changes it and isCloseAllowed reads it, while
     * setCloseAllowed leaves it alone and just sends a message.
     */
    private boolean mCloseAllowed;

    // right now only allows one creative adapter
    private CreativeAdapter mCreativeAdapter;

    public UniZadeCreativeAdapterDelegate(Context context) {
        mActivityContext = context;
        mCloseAllowed = false;
    }

    /**
     * Replaces any earlier adapter, so the identity checks below then ignore events from the
     * previous one; passing null makes buildJsonWithHashCode return null for the unfiltered
     * events.
     */
    public void SetHandle(CreativeAdapter creativeAdapter) {
        mCreativeAdapter = creativeAdapter;
    }

    @Override
    public void onDisplayedDirectAd(CreativeAdapter creativeAdapter) {

    }

    @Override
    public void onFailedToDisplayDirectAd(CreativeAdapter creativeAdapter) {

    }

    @Override
    public void onDirectAdClosed(CreativeAdapter creativeAdapter) {

    }

    @Override
    public void onCreatedView(View view, CreativeAdapter creativeAdapter) {

    }

    /**
     * only one creative adapter at the same time, should replace with creative
     * adapter mapping
     */
    @Override
    public void onLoadedAd(CreativeAdapter creativeAdapter) {
        // Compares references, not equals, so only the exact instance passed to SetHandle gets
        // through; before SetHandle the field is null and every non-null adapter is filtered out.
        if (mCreativeAdapter != creativeAdapter) {
            return;
        }

        UniZadeUnityHelper.sendMessageInBackground("OnCreativeAdapterAdLoaded", buildJsonWithHashCode());
    }

    @Override
    public void onFailedToLoadAd(CreativeAdapter creativeAdapter, String message) {
        if (mCreativeAdapter != creativeAdapter) {
            return;
        }

        // Built here instead of through buildJsonWithHashCode because it adds the failure text;
        // with org.json a null message leaves no failedMessage key.
        JSONObject jsonOut = new JSONObject();
        try {
            jsonOut.put("hashCode", mCreativeAdapter.hashCode());
            jsonOut.put("failedMessage", message);

        } catch (JSONException e) {
            // On a JSON error the partly filled object is still sent below.
            Log.w(TAG,
                    "Failure creating JSON for onAdContainterWrapper callback",
                    e);
        }

        UniZadeUnityHelper.sendMessageInBackground("OnCreativeAdapterAdFailedToLoad", jsonOut);
    }

    @Override
    public boolean openURL(String url) {
        // Returns whatever IntentHelper.launchBrowser reports for this url.
        return IntentHelper.launchBrowser(mActivityContext, url);
    }

    @Override
    public float getVolumeForAd() {
        // Fixed at full volume for every ad.
        return 1.0f;
    }

    @Override
    public void onReceivedIlrd() {

    }

    @Override
    public void onIncentivizedAdCredit() {
        // No adapter argument, so no filtering; the stored handle's hashCode is sent.
        UniZadeUnityHelper.sendMessageInBackground("OnCreativeAdapterIncentivizedAdCredit", buildJsonWithHashCode());
    }

    @Override
    public void onCreativeAdapterRequestClose(CreativeAdapter creativeAdapter) {
        if (mCreativeAdapter != creativeAdapter) {
            return;
        }

        UniZadeUnityHelper.sendMessageInBackground("OnCreativeAdapterRequestClose", buildJsonWithHashCode());
    }

    @Override
    public void onClickedAd(CreativeAdapter creativeAdapter) {
        if (mCreativeAdapter != creativeAdapter) {
            return;
        }

        UniZadeUnityHelper.sendMessageInBackground("OnCreativeAdapterAdClicked", buildJsonWithHashCode());
    }

    @Override
    public void onAdResized() {
        UniZadeUnityHelper.sendMessageInBackground("OnCreativeAdapterAdResized", buildJsonWithHashCode());
    }

    @Override
    public void onAdCollapsed() {
        UniZadeUnityHelper.sendMessageInBackground("OnCreativeAdapterAdCollapsed", buildJsonWithHashCode());
    }

    public void isCloseAllowedUpdate(boolean closeAllowed) {
        mCloseAllowed = closeAllowed;
    }

    @Override
    public boolean isCloseAllowed() {
        return mCloseAllowed;
    }

    @Override
    public boolean openFullscreenAd() {
        return false;
    }

    @Override
    public void setCloseAllowed() {
        UniZadeUnityHelper.sendMessageInBackground("OnCreativeAdapterSetCloseAllowed", buildJsonWithHashCode());
    }

    @Override
    public void restartCloseDelay() {
        UniZadeUnityHelper.sendMessageInBackground("OnCreativeAdapterRestartCloseDelay", buildJsonWithHashCode());
    }

    @Override
    public void pauseCloseDelayTimer() {
        UniZadeUnityHelper.sendMessageInBackground("OnCreativeAdapterPauseCloseDelay", buildJsonWithHashCode());
    }

    @Override
    public void resumeCloseDelayTimer() {
        UniZadeUnityHelper.sendMessageInBackground("OnCreativeAdapterResumeCloseDelay", buildJsonWithHashCode());
    }

    @Override
    public void handleSerialW2EProceed() {

    }

    /**
     * Returns null when no handle is set, so messages sent before SetHandle carry a null payload;
     * otherwise the object holds only the hashCode key, and it is still returned if the put fails.
     */
    private JSONObject buildJsonWithHashCode() {
        if (mCreativeAdapter == null) {
            return null;
        }

        JSONObject jsonOut = new JSONObject();
        try {
            jsonOut.put("hashCode", mCreativeAdapter.hashCode());

        } catch (JSONException e) {
            Log.w(TAG,
                    "Failure creating JSON for onAdContainterWrapper callback",
                    e);
        }
        return jsonOut;
    }
}
