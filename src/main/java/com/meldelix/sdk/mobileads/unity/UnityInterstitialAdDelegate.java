/*
 * Relays interstitial ad lifecycle callbacks to a named Unity object through
 * UnityPlayer.UnitySendMessage, with one Unity method for each event. Every message carries the
 * interstitial's hashCode as text, so the Unity side can match it to the ad it created. Each
 * callback sends nothing if the ad or the object name is null. Slot and surface names are dropped,
 * and volume queries are answered here with zero.
 */
package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.InterstitialAdDelegate;

public class UnityInterstitialAdDelegate implements InterstitialAdDelegate
{   
    private InterstitialAd m_interstitialAd;
    private String m_unityObjectName;
    
    public UnityInterstitialAdDelegate(InterstitialAd interstitialAd, String unityObjectName)
    {
        m_interstitialAd = interstitialAd;
        m_unityObjectName = unityObjectName;
    }
    
    @Override
    public void onClickedAd(String slotName, String surfaceName)
    {
        // Both references come from the constructor and are never reassigned, so this guard gives
        // the same answer for every callback on this instance.
        if(m_interstitialAd != null && m_unityObjectName != null)
        {
            int hashcode = m_interstitialAd.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdClicked", String.valueOf(hashcode));
        }
    }

    @Override
    public void onDisplayedAd(String slotName, String surfaceName)
    {
        if(m_interstitialAd != null && m_unityObjectName != null)
        {
            int hashcode = m_interstitialAd.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdDisplayed", String.valueOf(hashcode));
        }
    }

    @Override
    public void onDismissedAd(String slotName, boolean creditGranted, String surfaceName)
    {
        if(m_interstitialAd != null && m_unityObjectName != null)
        {
            int hashcode = m_interstitialAd.hashCode();
            // The creditGranted flag is not forwarded, so Unity only learns that the ad was
            // dismissed.
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdDismissed", String.valueOf(hashcode));
        }
    }

    @Override
    public void onFailedMemoryThreshold(String stage, String slotName, String surfaceName)
    {
        if(m_interstitialAd != null && m_unityObjectName != null)
        {
            int hashcode = m_interstitialAd.hashCode();
            // The payload joins the hash and the stage with a colon, so hash 123 and stage S give
            // "123:S".
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdFailedMemoryThreshold", String.valueOf(hashcode) + ":" + stage);
        }
    }

    @Override
    public void onFailedToDisplayAd(String slotName, boolean isPresenting, String surfaceName)
    {
        if(m_interstitialAd != null && m_unityObjectName != null)
        {
            int hashcode = m_interstitialAd.hashCode();
            // isPresenting is not forwarded, so both failure cases reach Unity as the same
            // message.
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdFailedToDisplay", String.valueOf(hashcode));
        }
    }

    @Override
    public void onFailedToLoadAd(String slotName)
    {
        if(m_interstitialAd != null && m_unityObjectName != null)
        {
            int hashcode = m_interstitialAd.hashCode();
            // Load and display failures use distinct method names, so Unity can tell them apart.
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdFailedToLoad", String.valueOf(hashcode));
        }
    }

    @Override
    public float getVolumeForAd(String adSlotName)
    {
        // Always returns zero, regardless of slot.
        return 0.0f;
    }

    @Override
    public void onLoadedAd(String slotName)
    {
        if(m_interstitialAd != null && m_unityObjectName != null)
        {
            int hashcode = m_interstitialAd.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdLoaded", String.valueOf(hashcode));
        }
    }

    @Override
    public void onSkippedAd(String slotName)
    {
        if(m_interstitialAd != null && m_unityObjectName != null)
        {
            int hashcode = m_interstitialAd.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdSkipped", String.valueOf(hashcode));
        }
    }
}
