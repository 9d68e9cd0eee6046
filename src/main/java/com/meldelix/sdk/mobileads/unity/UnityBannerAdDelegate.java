/*
 * Relays banner ad callbacks to a Unity scene object through UnityPlayer.UnitySendMessage. Each
 * call uses the object's name, a fixed method name for each event, and the banner's hashCode as
 * the payload. The Unity side can use that number to tell which banner an event belongs to. Each
 * forwarding callback does nothing unless both the banner and the object name were non-null at
 * construction.
 */
package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;
import com.meldelix.sdk.mobileads.BannerAdDelegate;
import com.meldelix.sdk.mobileads.BannerView;

public class UnityBannerAdDelegate implements BannerAdDelegate
{
    private BannerView m_bannerView;
    private String m_unityObjectName;

    public UnityBannerAdDelegate(BannerView bannerView, String unityObjectName)
    {
        m_bannerView = bannerView;
        m_unityObjectName = unityObjectName;
    }
    
    @Override
    public void onClickedAd(String slotName)
    {
        // Skips the send when either constructor argument was null, because both are needed to
        // address and tag the message.
        if(m_bannerView != null && m_unityObjectName != null)
        {
            // The slot name is not forwarded, so only the banner's hash identifies the source.
            int hashcode = m_bannerView.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnBannerAdClicked", String.valueOf(hashcode));
        }
    }

    @Override
    public void onDisplayedAd(String slotName)
    {
        if(m_bannerView != null && m_unityObjectName != null)
        {
            int hashcode = m_bannerView.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnBannerAdDisplayed", String.valueOf(hashcode));
        }
    }

    @Override
    public void onFailedAd(String slotName)
    {
        if(m_bannerView != null && m_unityObjectName != null)
        {
            int hashcode = m_bannerView.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnBannerAdFailedToDisplay", String.valueOf(hashcode));
        }
    }

    @Override
    public float getVolumeForExpandedBannerAd(String adSlotName)
    {
        // Always reports zero volume for expanded banners, whatever the slot.
        return 0.0f;
    }

    @Override
    public void onFailedMemoryThreshold(String stage, String slotName)
    {
        if(m_bannerView != null && m_unityObjectName != null)
        {
            int hashcode = m_bannerView.hashCode();
            String message = String.valueOf(hashcode) + ":" + String.valueOf(hashcode);
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnBannerAdFailedToDisplay", message);
        }
    }

    @Override
    public void onLoadedAd(String slotName)
    {
        // NO OP
    }
}
