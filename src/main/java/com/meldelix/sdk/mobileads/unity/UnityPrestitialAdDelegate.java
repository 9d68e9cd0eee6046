/*
 * Relays prestitial ad lifecycle callbacks to a named Unity object through
 * UnityPlayer.UnitySendMessage, mapping each event to a fixed Unity method name. The payload
 * identifies the ad by its hashCode, which is the only link between a message and the ad object
 * the Unity side holds. Callbacks send nothing when the ad or the object name passed to the
 * constructor is null. Slot names are not forwarded.
 */
package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;
import com.meldelix.sdk.mobileads.PrestitialAd;
import com.meldelix.sdk.mobileads.PrestitialAdDelegate;

public class UnityPrestitialAdDelegate implements PrestitialAdDelegate
{
    private PrestitialAd m_prestitialAd;
    private String m_unityObjectName;

    public UnityPrestitialAdDelegate(PrestitialAd prestitialAd, String unityObjectName)
    {
        m_prestitialAd = prestitialAd;
        m_unityObjectName = unityObjectName;
    }
    
    @Override
    public void onClickedAd(String slotName) {
        // The guard reads fields set once in the constructor, so an instance built with a null
        // argument stays silent for its whole life.
        if(m_prestitialAd != null && m_unityObjectName != null)
        {
            int hashcode = m_prestitialAd.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnPrestitialAdClicked", String.valueOf(hashcode));
        }
    }

    @Override
    public void onDisplayedAd(String slotName) {
        if(m_prestitialAd != null && m_unityObjectName != null)
        {
            int hashcode = m_prestitialAd.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnPrestitialAdDisplayed", String.valueOf(hashcode));
        }
    }

    @Override
    public void onDismissedAd(String slotName, boolean creditGranted) {
        if(m_prestitialAd != null && m_unityObjectName != null)
        {
            int hashcode = m_prestitialAd.hashCode();
            // creditGranted is dropped, so Unity receives the same dismissal message whether or
            // not credit was given.
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnPrestitialAdDismissed", String.valueOf(hashcode));
        }
    }

    @Override
    public void onFailedMemoryThreshold(String stage, String slotName) {
        if(m_prestitialAd != null && m_unityObjectName != null)
        {
            int hashcode = m_prestitialAd.hashCode();
            // The payload joins the hash and the stage with a colon, so hash 123 and stage S give
            // "123:S".
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnPrestitialAdFailedMemoryThreshold", String.valueOf(hashcode) + ":" + stage);
        }
    }

    @Override
    public void onFailedToDisplayAd(String slotName) {
        if(m_prestitialAd != null && m_unityObjectName != null)
        {
            int hashcode = m_prestitialAd.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnPrestitialAdFailedToDisplay", String.valueOf(hashcode));
        }
    }

    @Override
    public void onFailedToLoadAd(String slotName) {
        if(m_prestitialAd != null && m_unityObjectName != null)
        {
            int hashcode = m_prestitialAd.hashCode();
            // Kept separate from the display failure, so Unity can react differently to a load
            // that never completed.
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnPrestitialAdFailedToLoad", String.valueOf(hashcode));
        }
    }

    @Override
    public float getVolumeForAd(String adSlotName) {
        // Volume is not delegated to Unity, and every slot gets zero.
        return 0.0f;
    }

    @Override
    public void onLoadedAd(String slotName) {
        if(m_prestitialAd != null && m_unityObjectName != null)
        {
            int hashcode = m_prestitialAd.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnPrestitialAdLoaded", String.valueOf(hashcode));
        }
    }

    @Override
    public void onSkippedAd(String adSlotName) {
        if(m_prestitialAd != null && m_unityObjectName != null)
        {
            int hashcode = m_prestitialAd.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnPrestitialAdSkipped", String.valueOf(hashcode));
        }
    }

    @Override
    public void onSkippedAdLoad(String adSlotName) {
        if(m_prestitialAd != null && m_unityObjectName != null)
        {
            int hashcode = m_prestitialAd.hashCode();
            // Sends the same OnPrestitialAdSkipped method as onSkippedAd, so on the Unity side a
            // skipped load and a skipped ad arrive as one event.
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnPrestitialAdSkipped", String.valueOf(hashcode));
        }
    }
}
