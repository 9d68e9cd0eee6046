/*
 * Relays each DAP icon and full-screen ad callback to the Unity object named at construction
 * through UnityPlayer.UnitySendMessage, using a method name per callback. Every message carries
 * the DAPView's hash code as a decimal string. Two callbacks, the memory threshold failure and the
 * dismissal, also append a colon and extra data.
 */
package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;
import com.meldelix.sdk.mobileads.DAPController;
import com.meldelix.sdk.mobileads.DAPDelegate;
import com.meldelix.sdk.mobileads.DAPView;

public class UnityDAPDelegate implements DAPDelegate
{
    private DAPView m_dapView;
    private String m_unityObjectName;

    public UnityDAPDelegate(DAPView dapView, String unityObjectName)
    {
        m_dapView = dapView;
        m_unityObjectName = unityObjectName;
    }

    private void send(String method, String suffix)
    {
        // With no view or no object name, the callback is dropped without a message.
        if(m_dapView != null && m_unityObjectName != null)
        {
            int hashcode = m_dapView.hashCode();
            // A hash of 12345 sends "12345" for a plain callback and "12345:true" for a dismissal
            // with a granted credit.
            UnityPlayer.UnitySendMessage(m_unityObjectName, method, String.valueOf(hashcode) + suffix);
        }
    }

    @Override
    public float getVolumeForExpandedDAPAd(DAPController controller)
    {
        // Every expanded DAP ad is given volume 0.0.
        return 0.0f;
    }

    @Override
    public void onLoadedDAPIcon(DAPController controller)
    {
        send("OnDAPIconLoaded", "");
    }

    @Override
    public void onDisplayedDAPIcon(DAPController controller)
    {
        send("OnDAPIconDisplayed", "");
    }

    @Override
    public void onClickedDAPIcon(DAPController controller)
    {
        send("OnDAPIconClicked", "");
    }

    @Override
    public void onFailedDAPIcon(DAPController controller)
    {
        send("OnDAPIconFailed", "");
    }

    @Override
    public void onFailedMemoryThreshold(String message, String adSlotName)
    {
        // The message is appended as is, so a null message with hash 12345 sends "12345:null".
        send("OnDAPFailedMemoryThreshold", ":" + message);
    }

    @Override
    public void onLoadedFullScreenAd(DAPController controller)
    {
        send("OnDAPFullScreenAdLoaded", "");
    }

    @Override
    public void onFailedToLoadFullScreenAd(DAPController controller)
    {
        send("OnDAPFullScreenAdFailedToLoad", "");
    }

    @Override
    public void onDisplayedFullScreenAd(DAPController controller)
    {
        send("OnDAPFullScreenAdDisplayed", "");
    }

    @Override
    public void onFailedToDisplayFullScreenAd(DAPController controller)
    {
        send("OnDAPFullScreenAdFailedToDisplay", "");
    }

    @Override
    public void onClickedFullScreenAd(DAPController controller)
    {
        send("OnDAPFullScreenAdClicked", "");
    }

    @Override
    public void onDismissedFullScreenAd(DAPController controller, boolean hasGrantedCredit)
    {
        send("OnDAPFullScreenAdDismissed", ":" + hasGrantedCredit);
    }
}
