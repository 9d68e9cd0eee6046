/*
 * Forwards ad-engine events to a Unity object, named at construction, as string messages sent in
 * the background through UnityHelper. Each message is usually two values joined by a colon. A null
 * object name turns every callback into a no-op. Credits are saved under their impression id
 * before being sent.
 */
package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.MeldelixImpressionData;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;

public class UnityAdsDelegate implements AdsDelegate,UnityNativeInterface 
{
    private static String LOG_TAG = "UnityAdsDelegate";
    
    /**
     * Joins the two parts of each message, and is also sent on its own when impression data is
     * missing.
     */
    private final String UNITY_DEFAULT_MESSAGE = ":";
    private String m_unityObjectName;
    
    public UnityAdsDelegate(String unityObjectName)
    { 
        m_unityObjectName = unityObjectName;
    }
    
    @Override
    public void processCredit(IncentivizedCredit credit)
    {
        // A credit with no impression id is dropped, because the id is the key it is saved under.
        if(m_unityObjectName == null || credit.getImpressionId() == null)
        {
            return;
        }

        try
        {
            // Serializing first means a JSONException skips both the save and the send.
            String message = UnityHelper.serializeUnityCredit(credit);
            UnityHelper.saveCredit(credit.getImpressionId(),credit);
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnCreditAvailable", message);
        }
        catch (JSONException e)
        {
            AdLog.e(LOG_TAG, String.format("processCredit(): failed to send credit to Unity, impressionId=%s", credit.getImpressionId()));
        }
    }

    @Override
    public void sessionStartSuccessful(String adNetworkName,
            String sessionMethod)
    {
        if(m_unityObjectName == null) 
        {
            return;
        }
        
        // For example, network "NetA" and method "start" give "NetA:start".
        String message = adNetworkName + UNITY_DEFAULT_MESSAGE + sessionMethod;

        UnityHelper.sendMessageInBackground(m_unityObjectName, "OnSessionStartSuccess", message);
    }

    @Override
    public void sessionStartFailure(String adNetworkName, String errorMessage)
    {
        if(m_unityObjectName == null) 
        {
            return;
        }
        
        String message = adNetworkName + UNITY_DEFAULT_MESSAGE + errorMessage;
        UnityHelper.sendMessageInBackground(m_unityObjectName, "OnSessionStartFailure", message);
    }

    @Override
    public void mediatorSdkInitializationFinished(String adNetworkName, String sdkVersion)
    {
        if(m_unityObjectName == null) 
        {
            return;
        }
        
        String message = adNetworkName + UNITY_DEFAULT_MESSAGE + sdkVersion;
        UnityHelper.sendMessageInBackground(m_unityObjectName, "OnMediatorSdkInitializationFinished", message);
        
    }
    
    @Override
	public void authSessionFetchSuccessful(String encryptedPayload) {
    	if(m_unityObjectName != null) {
    		UnityHelper.sendMessageInBackground(m_unityObjectName, "OnAuthSessionFetchSuccess", encryptedPayload);
    	}
	}

	@Override
	public void authSessionFetchFailure(String errorMessage) {
		if(m_unityObjectName != null) {
			UnityHelper.sendMessageInBackground(m_unityObjectName, "OnAuthSessionFetchFailure", errorMessage);
		}
	}
	
	@Override
	public void didTrackImpression(MeldelixImpressionData impressionData) {
		if(m_unityObjectName != null) {
			String logInformation = "";
			if(impressionData != null) {
				// A null source or null payload appears as the text "null", because of string
				// concatenation.
				logInformation = impressionData.getSource() + ":" + impressionData.getImpressionData();
			} else {
					logInformation = UNITY_DEFAULT_MESSAGE;
				}
		
        UnityHelper.sendMessageInBackground(m_unityObjectName, "OnDidTrackImpression", logInformation);
		}
	}
    
    @Override
	public void didTrackImpressionData(MeldelixImpressionData impressionData) {
		if(m_unityObjectName != null) {
			String unityImpressionData = "";
			if(impressionData == null) {
				unityImpressionData = UNITY_DEFAULT_MESSAGE;
			}
			else
			{ 			
				unityImpressionData = impressionData.toString();
        	}
        UnityHelper.sendMessageInBackground(m_unityObjectName, "OnDidTrackImpressionData", unityImpressionData);
		}
	}
}
