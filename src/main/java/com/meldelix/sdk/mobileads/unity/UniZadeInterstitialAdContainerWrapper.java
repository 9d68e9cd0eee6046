/*
 * Shows an interstitial in an InterstitialTranslucentDialog and relays its container events to
 * Unity as named messages tagged with this wrapper's own hashCode. On construction the wrapper
 * registers itself with InterstitialAdContainerDelegateProvider and then opens the dialog with the
 * returned id. The AdContainer arrives later through onAdContainerCreated, and destroyed, visible
 * and close-request events are forwarded only when they come from that container; destroy
 * unregisters the id.
 */
package com.meldelix.sdk.mobileads.unity;

import android.content.Context;
import android.util.Log;

import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.InterstitialAdContainerDelegate;
import com.meldelix.sdk.mobileads.InterstitialAdContainerDelegateProvider;
import com.meldelix.sdk.mobileads.InterstitialTranslucentDialog;

import org.json.JSONException;
import org.json.JSONObject;

class UniZadeInterstitialAdContainerWrapper
        implements InterstitialAdContainerDelegate, UniZadeUnityNativeInterface
{
    private static final String TAG =
            "UniZadeInterstitialAdContainerWrapper";

    /**
     * Registered in a field initializer, which runs before the constructor body, so the id already
     * exists when createContainer hands it to the dialog.
     */
    private final InterstitialAdContainerDelegateProvider.InterstitialAdContainerDelegateId mInterstitialContainerDelegateId = InterstitialAdContainerDelegateProvider
            .onDelegateCreated(this);

    /**
     * Null until onAdContainerCreated; before then getContainer returns null and closeAd does
     * nothing.
     */
    private AdContainer mAdContainer;

    public UniZadeInterstitialAdContainerWrapper(Context context)
    {
        createContainer(context);
    }

    private void createContainer(Context context)
    {
        // The dialog gets the provider id rather than a reference to this wrapper.
        InterstitialTranslucentDialog dialog =
                new InterstitialTranslucentDialog(
                        context,
                        mInterstitialContainerDelegateId.getId()
                );
        dialog.show();
    }

    public AdContainer getContainer()
    {
        return mAdContainer;
    }

    public int getId()
    {
        return mInterstitialContainerDelegateId.getId();
    }

    public void closeAd()
    {
        if (mAdContainer != null)
        {
            mAdContainer.closeAd();
        }
    }

    @Override
    public void onAdContainerCreated(AdContainer adContainer)
    {
        // Stored before messaging so later events compare against it; this event is not filtered,
        // so a second container replaces the first.
        mAdContainer = adContainer;
        UniZadeUnityHelper.sendMessageInBackground(
                "OnAdContainerCreated",
                buildJsonWithHashCode()
        );
    }

    @Override
    public void onAdContainerDestroyed(AdContainer adContainer)
    {
        // Reference comparison, so events from any container other than the stored one are
        // dropped, including all of them before onAdContainerCreated.
        if (mAdContainer != adContainer)
        {
            return;
        }

        UniZadeUnityHelper.sendMessageInBackground(
                "OnAdContainerDestroyed",
                buildJsonWithHashCode()
        );
    }

    @Override
    public void onAdContainerVisible(AdContainer adContainer)
    {
        if (mAdContainer != adContainer)
        {
            return;
        }

        UniZadeUnityHelper.sendMessageInBackground(
                "OnAdContainerVisible",
                buildJsonWithHashCode()
        );
    }

    /**
     * Hidden events are not forwarded to Unity.
     */
    @Override
    public void onAdContainerHidden(AdContainer adContainer)
    {
    }

    @Override
    public void onUserRequestedClose(AdContainer adContainer)
    {
        if (mAdContainer != adContainer)
        {
            return;
        }

        UniZadeUnityHelper.sendMessageInBackground(
                "OnUserRequestedClose",
                buildJsonWithHashCode()
        );
    }

    public void destroy()
    {
        // Unregisters the id only; mAdContainer is kept, so closeAd still reaches the container
        // afterwards.
        InterstitialAdContainerDelegateProvider.onDelegateDestroyed(mInterstitialContainerDelegateId);
    }

    private JSONObject buildJsonWithHashCode() {
        JSONObject jsonOut = new JSONObject();
        try {
            // Uses this wrapper's hashCode, not the container's, so every message from one wrapper
            // carries the same value, even before a container exists.
            jsonOut.put("hashCode", hashCode());

        } catch (JSONException e) {
            Log.w(TAG,
                    "Failure creating JSON for onAdContainterWrapper callback",
                    e);
        }
        return jsonOut;
    }
}
