/*
 * Abstract bag of public fields giving an ad slot controller its slot name and type, services,
 * configuration, app and client ids, and ad services keyed by string.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.HashMap;

public abstract class BaseAdSlotControllerParameters {
	public String mSlotName;
	public LineItem.AdSlotType mSlotType;
	public AdRemoteService mRemoteService;
	public AdReportService mReportService;
	public AdConfiguration mConfiguration;
	public String mAppId;
	public int mClientId;
	public ClientConfigOptions mClientConfigurationOptions;
	public HashMap<String, AdService> mAdServiceMap;
}
