/*
 * Relays custom content load and click callbacks to a named Unity object through
 * UnityPlayer.UnitySendMessage. Unlike the ad delegates, it tags each message with this delegate's
 * own hashCode rather than an ad object's. That hash is followed by the callback's arguments,
 * joined with '|'. Messages are sent only when the object name is non-null.
 */
package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;
import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;

import java.util.List;

public class UnityCustomContentDelegate implements CustomContentDelegate
{
    private String m_unityObjectName;

    public UnityCustomContentDelegate(String unityObjectName)
    {
        m_unityObjectName = unityObjectName;
    }
    
    @Override
    public void onFailedHandleClick(String slotName, long lineItemId, String uri, String message)
    {
        if(m_unityObjectName != null)
        {
            int hashcode = hashCode();
            // Payload fields in order are hash, slot, line item id, uri and message, e.g.
            // "123|top|42|/path|error". A null string argument appears as the text null.
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnFailedHandleClick", String.valueOf(hashcode) + "|" + slotName + "|" + lineItemId + "|" + uri + "|" + message);
        }
    }

    @Override
    public void onFailedLoadCustomContent(String adSlotName, String errorMessage)
    {
        if(m_unityObjectName != null)
        {
            int hashcode = hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnCustomContentFailedToLoad", String.valueOf(hashcode) + "|" + adSlotName + "|" + errorMessage);
        }
    }

    @Override
    public void onHandledClick(String slotName, long lineItemId, String uri)
    {
        if(m_unityObjectName != null)
        {
            int hashcode = hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnHandledClick", String.valueOf(hashcode) + "|" + slotName + "|" + lineItemId + "|" + uri);
        }
    }

    @Override
    public void onLoadedCustomContent(List<CustomContent> content, String slotName)
    {
        if(m_unityObjectName != null)
        {
            int hashcode = hashCode();
            // The last field is the string returned by
            // UnityHelper.addToCustomContentHashMapAndReturnMessage for the loaded list, so
            // reading it on the Unity side depends on that helper's format.
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnCustomContentLoaded", String.valueOf(hashcode) + "|" + slotName + "|" + UnityHelper.addToCustomContentHashMapAndReturnMessage(content));
        }
    }
}
