package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.AdsTrackDelegate;

// Delegate for a unity version of 
// AdsTrack for use with add engine
public class UnityAdsTrackDelegate implements AdsTrackDelegate,UnityNativeInterface {
	
	private static String LOG_TAG =  "UnityAdsTrackDelegate";
	private static final String UNITY_MESSAGE_DELIMITER = ":";
	private static final String DELIMITER_SUBSTITUTE = "-";
	
	// A tracing counter that is not forwarded to the game.
	private static final String ZADE_TRACING_COUNTER ="ZADE_tracing";
	private String mUnityObjectName;

	
	
	public UnityAdsTrackDelegate(String unityObjectName) {
		mUnityObjectName = unityObjectName;
	}
	
	
	/**
	 * Sends eight ':'-joined fields. Counter and value go as given, and the other six are
	 * sanitized. For example, counter "c", value "1", platform "a:b" and the rest null give
	 * "c:1:a-b:::::".
	 */
	@Override
	public void makeTrackCall(String counter, String value, String platform, String impressionType, String eventType, String creativeType, String placement, String adExperiment)
	{
		// Does nothing without a target object name. The tracing counter check below ignores case.
		if(mUnityObjectName == null) 
        {
            return;
        }
		
		//Ignore sending the ZADE_tracing counter since we do not want the game to process it.
		if(counter.equalsIgnoreCase(ZADE_TRACING_COUNTER)) {
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(counter).append(UNITY_MESSAGE_DELIMITER).append(value).append(UNITY_MESSAGE_DELIMITER).append(sanitizeString(platform)).
		   append(UNITY_MESSAGE_DELIMITER).append(sanitizeString(impressionType)).append(UNITY_MESSAGE_DELIMITER).append(sanitizeString(eventType)).
		   append(UNITY_MESSAGE_DELIMITER).append(sanitizeString(creativeType)).append(UNITY_MESSAGE_DELIMITER).append(sanitizeString(placement)).
		   append(UNITY_MESSAGE_DELIMITER).append(sanitizeString(adExperiment));
		   
		UnityHelper.sendMessageInBackground(mUnityObjectName, "OnMakeTrackCall", sb.toString());
	}
	
	// Replaces the message delimiter so a value cannot split the Unity message
	private String sanitizeString(String input)
	{
		// Null becomes an empty string rather than StringBuilder's "null", so the field stays
		// blank.
		if(input == null) 
		{
			return "";
		}
		
		return input.replace(UNITY_MESSAGE_DELIMITER, DELIMITER_SUBSTITUTE);
	}

}
